/*
 * Stand-in for the servers the mod reaches over the network: the lyric sites, iTunes and its
 * artwork host, and the friends relay, all served on one loopback address from the catalogue in
 * the data folder. Before serving it makes, when missing, the files a client needs to reach it
 * under the real host names: a hosts file for -Djdk.net.hosts.file mapping them to the address,
 * and a self-signed certificate for them made by keytool, with a trust store holding only that
 * certificate for -Djavax.net.ssl.trustStore.
 *
 * Usage: WebStandIn [--bind 127.0.0.1] [--https-port 443] [--relay-port 8477] [--data data] [--dir build]
 */
package dev.gabe.lyricshud.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Starts the sites and the relay. */
public final class WebStandIn {
    /** The password of the key store and the trust store; keytool wants one. */
    private static final String STORE_PASSWORD = "changeit";
    private static final String HOSTS_FILE = "hosts.txt";
    private static final String KEY_STORE = "web.p12";
    private static final String TRUST_STORE = "trust.p12";

    private WebStandIn() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        String bind = opt.getOrDefault("bind", "127.0.0.1");
        Relay relay = start(Catalogue.load(Path.of(opt.getOrDefault("data", "data"))), bind,
                Integer.parseInt(opt.getOrDefault("https-port", "443")), Integer.parseInt(opt.getOrDefault("relay-port", "8477")),
                Path.of(opt.getOrDefault("dir", "build")));
        System.out.println("web stand-in: https://" + bind + " for " + String.join(", ", Sites.HOSTS)
                + "; relay ws://" + bind + ":" + relay.port());
    }

    /**
     * Prepares {@code dir} and serves the sites on {@code bind}:{@code httpsPort} and the relay on
     * {@code bind}:{@code relayPort}; gives the relay, whose port may have been picked.
     */
    public static Relay start(Catalogue catalogue, String bind, int httpsPort, int relayPort, Path dir) throws Exception {
        prepare(dir, bind);
        Sites.start(catalogue, bind, httpsPort, tls(dir.resolve(KEY_STORE)));
        return Relay.start(catalogue, bind, relayPort);
    }

    /** Writes the hosts file and makes the certificate, each only when missing. */
    static void prepare(Path dir, String bind) throws IOException, InterruptedException {
        Files.createDirectories(dir);
        Path hosts = dir.resolve(HOSTS_FILE);
        if (!Files.exists(hosts)) {
            Files.writeString(hosts, bind + " " + String.join(" ", Sites.HOSTS) + "\n127.0.0.1 localhost\n");
        }
        if (!Files.exists(dir.resolve(KEY_STORE)) || !Files.exists(dir.resolve(TRUST_STORE))) {
            Files.deleteIfExists(dir.resolve(KEY_STORE));
            Files.deleteIfExists(dir.resolve(TRUST_STORE));
            List<String> san = new ArrayList<>();
            for (String h : Sites.HOSTS) san.add("dns:" + h);
            keytool(dir, "-genkeypair", "-keystore", KEY_STORE, "-alias", "web", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-validity", "3650", "-dname", "CN=Lyrics HUD web stand-in", "-ext", "SAN=" + String.join(",", san));
            keytool(dir, "-exportcert", "-keystore", KEY_STORE, "-alias", "web", "-file", "web.crt");
            keytool(dir, "-importcert", "-noprompt", "-keystore", TRUST_STORE, "-alias", "web", "-file", "web.crt");
            Files.delete(dir.resolve("web.crt"));
        }
    }

    private static void keytool(Path dir, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", STORE_PASSWORD));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out.strip());
    }

    private static SSLContext tls(Path keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
