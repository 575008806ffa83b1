#!/usr/bin/env bash
# Starts one target in its game stand-in: stubs/start.sh 001|003|004 [launcher arguments]
# Builds the target, the Windows media session stand-in and the web certificate when missing,
# starts stubs/web in the background when it is not running, then runs the launcher, which reads
# typed commands on standard input. The working folder is the caller's: config goes to run/config.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
case "${1:-}" in
  001|001_lyricshud) target=001_lyricshud ;;
  003|003_lyricshud) target=003_lyricshud ;;
  004|004_lyricshud) target=004_lyricshud ;;
  *) echo "usage: stubs/start.sh 001|003|004 [launcher arguments]" >&2; exit 2 ;;
esac
shift
export JAVA_HOME=${JAVA_HOME_25:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n1)}
java="$JAVA_HOME/bin/java"

(cd "$root" && mvn -q -B -pl "$target" -am install -DskipTests \
  && mvn -q -B -pl "$target" dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt) </dev/null >&2

flags=()
make -s -C "$root/stubs/combase" </dev/null >&2 # the Windows media session stand-in, built when missing or changed
flags+=("-Djna.library.path=$root/stubs/combase/build" "-Dos.name=Linux (Windows media session stand-in)")
export LYRICSHUD_MEDIA=${LYRICSHUD_MEDIA:-$PWD/run/media.txt}

# The web stand-in (lyric sites, iTunes, friends relay), started in the background when nothing
# answers on 127.0.0.1:443 and left running; it makes its hosts file and certificate when missing.
web="$root/stubs/web"
relay_port=${LYRICSHUD_RELAY_PORT:-8477}
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
  (cd "$root" && mvn -q -B -pl stubs/web -am install -DskipTests && mvn -q -B -pl stubs/web \
    dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt) </dev/null >&2
  mkdir -p "$web/build"
  nohup "$java" -cp "$web/target/classes:$(cat "$web/target/classpath.txt")" dev.gabe.lyricshud.web.WebStandIn \
    --data "$web/data" --dir "$web/build" --relay-port "$relay_port" </dev/null >"$web/build/web.log" 2>&1 &
  for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.1; done
fi
flags+=("-Djdk.net.hosts.file=$web/build/hosts.txt" "-Djavax.net.ssl.trustStore=$web/build/trust.p12"
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
  "-Dlyricshud.relay=ws://127.0.0.1:$relay_port" "-Dlyricshud.devKey=${LYRICSHUD_DEV_KEY:-local-dev}")

mkdir -p run/config
exec "$java" "${flags[@]}" -cp "$root/$target/target/classes:$(cat "$root/$target/target/classpath.txt")" \
  net.minecraft.client.main.Main "$@"
