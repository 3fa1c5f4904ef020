/*
 * Checks that every mixin in the two configs finds its targets. Each mixin class is read as bytes
 * with ASM, and its smoothterrain$-prefixed members and the classes named in its @Mixin annotation
 * are collected. Each target is then loaded through the test class loader, under the launcher
 * agent, and searched for those members. Agent failures are asserted before the collected
 * problems, and problems from all mixins go into one message.
 */
package de.zalnerex.smoothterrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Member;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.launch.MixinAgent;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** Runs under the stand-in launcher's agent (see Surefire's argLine) with the client side. */
class MixinTargetsTest {
    private static final String[] CONFIGS = {"smoothterrain.mixins.json", "smoothterrain.sodium.mixins.json"};

    @Test
    void everyMixinApplies() throws Exception {
        var problems = new ArrayList<String>();
        for (String config : CONFIGS) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(resource(config), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            String pkg = json.get("package").getAsString();
            // Only the "mixins" and "client" arrays are read, and a config may lack either one.
            for (String section : List.of("mixins", "client")) {
                if (!json.has(section)) {
                    continue;
                }
                for (JsonElement mixin : json.getAsJsonArray(section)) {
                    // Names in the arrays are relative to the config's "package" value.
                    check(pkg + "." + mixin.getAsString(), problems);
                }
            }
        }
        // The agent's own errors (a failed required injection among them) come first.
        assertEquals(List.of(), MixinAgent.failures());
        // Problems are collected over every mixin before this assert, so one run lists every
        // missing member.
        assertTrue(problems.isEmpty(), String.join("\n", problems));
    }

    /** Loads the mixin's targets; each must carry every smoothterrain$ member of the mixin. */
    private static void check(String mixinName, List<String> problems) throws Exception {
        // Mixin classes must not be loaded, so they are read as bytes.
        var node = new ClassNode();
        // SKIP_CODE drops method bodies; names and annotations are all the check needs.
        new ClassReader(resource(mixinName.replace('.', '/') + ".class")).accept(node, ClassReader.SKIP_CODE);
        // Shadowed members such as renderContext carry no prefix, so only members the mixin itself
        // adds are checked.
        var merged = Stream.concat(node.methods.stream().map(m -> m.name), node.fields.stream().map(f -> f.name))
                .filter(name -> name.startsWith("smoothterrain$"))
                .toList();
        for (String target : targets(node)) {
            // Passing false loads the class without running its static initializers.
            Class<?> type = Class.forName(target, false, MixinTargetsTest.class.getClassLoader());
            var members = Stream.concat(Stream.of(type.getDeclaredMethods()), Stream.of(type.getDeclaredFields()))
                    .map(Member::getName)
                    .toList();
            for (String name : merged) {
                // Handlers get a prefix such as handler$zza000$.
                if (members.stream().noneMatch(m -> m.equals(name) || m.endsWith("$" + name))) {
                    problems.add(mixinName + ": " + name + " missing on " + target);
                }
            }
        }
    }

    private static List<String> targets(ClassNode node) {
        var targets = new ArrayList<String>();
        // @Mixin is read from invisibleAnnotations, where ASM keeps annotations not retained at
        // run time.
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                continue;
            }
            // ASM stores annotation values as alternating name and value entries, so i steps by
            // two and i + 1 holds the value.
            for (int i = 0; i < annotation.values.size(); i += 2) {
                // value = classes, targets = names; remap is skipped.
                if (!(annotation.values.get(i + 1) instanceof List<?> values)) {
                    // Only list values count, so a boolean such as remap = false is passed over.
                    continue;
                }
                for (Object value : values) {
                    if (value instanceof Type type) {
                        targets.add(type.getClassName());
                    } else if (value instanceof String name) {
                        // String targets may use slashes, which become dots for Class.forName.
                        targets.add(name.replace('/', '.'));
                    }
                }
            }
        }
        return targets;
    }

    private static InputStream resource(String name) {
        InputStream in = MixinTargetsTest.class.getClassLoader().getResourceAsStream(name);
        // Fails with the resource name rather than with a later NullPointerException.
        assertTrue(in != null, "missing resource " + name);
        return in;
    }
}
