/*
 * Registration: the launcher loads the mod as Fabric Loader would, and every mixin the config
 * lists would apply to the game's own methods.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class StartTest {
    @Test
    void theLauncherLoadsTheModItsKeysAndHudLayers(@TempDir Path dir) {
        try (Game g = new Game(dir, "--username", "Alex")) {
            String log = g.main.startLog();
            assertTrue(log.contains("loaded mod lyricshud 1.1.0"), log);
            assertTrue(log.contains("mixin config lyricshud.mixins.json: 3 client mixins"), log);
            assertTrue(log.contains("client entry point dev.gabe.lyricshud.LyricsHudClient done"), log);
            assertTrue(log.contains("key mapping \"Open Lyrics HUD editor\" in \"Lyrics HUD\": ;"), log);
            assertFalse(log.contains("\"key."), "a key mapping or its category has no English name:\n" + log);
            assertEquals(List.of("minecraft:hotbar", "lyricshud:art_slot", "minecraft:info_bar", "minecraft:experience_level",
                    "minecraft:chat", "lyricshud:overlay"),
                    HudElementRegistry.layers().stream().map(l -> l.id().toString()).toList());
            // The first-run hint shows once the player is in the world, and the config lands in run/config.
            assertTrue(g.texts().contains("Lyrics HUD: press ; to customise"), g.texts().toString());
            assertTrue(dir.resolve("run/config").toFile().isDirectory());
        }
    }

    @Test
    void everyListedMixinInjectsIntoAMethodItsTargetHas() throws Exception {
        JsonElement config = JsonParser.parseReader(new InputStreamReader(resource("lyricshud.mixins.json"), StandardCharsets.UTF_8));
        String pkg = config.getAsJsonObject().get("package").getAsString();
        int handlers = 0;
        for (JsonElement name : config.getAsJsonObject().getAsJsonArray("client")) {
            Class<?> mixin = Class.forName(pkg + "." + name.getAsString());
            Class<?> target = target(mixin);
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null) continue;
                handlers++;
                String m = inject.method()[0];
                Method hooked = Arrays.stream(target.getDeclaredMethods())
                        .filter(t -> m.equals(t.getName() + Type.getMethodDescriptor(t))).findFirst().orElse(null);
                assertNotNull(hooked, target.getSimpleName() + " has no " + m);
                Class<?>[] p = handler.getParameterTypes();
                assertEquals(List.of(hooked.getParameterTypes()), List.of(p).subList(0, p.length - 1), handler.getName());
                assertEquals(hooked.getReturnType() == void.class ? CallbackInfo.class : CallbackInfoReturnable.class,
                        p[p.length - 1], handler.getName());
            }
        }
        assertEquals(5, handlers);
    }

    /** The class a mixin's @Mixin names (the annotation is kept in the class file only). */
    private static Class<?> target(Class<?> mixin) throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(resource(mixin.getName().replace('.', '/') + ".class")).accept(node, 0);
        for (AnnotationNode a : node.invisibleAnnotations) {
            if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                return Class.forName(((Type) ((List<?>) a.values.get(1)).get(0)).getClassName());
            }
        }
        throw new AssertionError(mixin + " has no @Mixin");
    }

    private static InputStream resource(String name) {
        return StartTest.class.getClassLoader().getResourceAsStream(name);
    }
}
