/*
 * Checks the mixin setup against the compiled classes under target/classes. The first test reads
 * heavybullet.mixins.json and finds every top-level class in the mixin package whose bytes, nested
 * classes included, carry the @Mixin descriptor. It then requires the common and client lists
 * together to name exactly those classes once each, with no common mixin mentioning client
 * packages. The second test parses each mixin with ASM, takes its @Mixin target and resolves every
 * @Accessor, injector method selector and @At target that points into Minecraft against the loaded
 * game classes by reflection, collecting the ones it cannot find.
 */
package com.misator.heavybullet.mixin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MixinConfigTest {
    private static final Path CLASSES = Path.of("target", "classes");
    private static final Path MIXINS = CLASSES.resolve("com/misator/heavybullet/mixin");

    /**
     * Joins the raw bytes of the class file and of each sibling whose name starts with the class
     * name plus '$', so nested and anonymous classes are searched too. ISO-8859-1 maps every byte
     * to one char, so descriptors can be found with String.contains without decoding errors.
     */
    private static String bytes(Path classFile) throws Exception {
        String name = classFile.getFileName().toString().replace(".class", "");
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.list(classFile.getParent())) {
            for (Path p : files.filter(p -> p.getFileName().toString().startsWith(name + "$") || p.equals(classFile)).toList()) {
                all.append(new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
            }
        }
        return all.toString();
    }

    @Test
    void theConfigListsEveryMixinOnceAndClientCodeOnlyInTheClientList() throws Exception {
        JsonObject cfg;
        try (var in = getClass().getResourceAsStream("/heavybullet.mixins.json")) {
            cfg = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals("com.misator.heavybullet.mixin", cfg.get("package").getAsString());
        List<String> common = new ArrayList<>(), client = new ArrayList<>();
        cfg.getAsJsonArray("mixins").forEach(e -> common.add(e.getAsString()));
        cfg.getAsJsonArray("client").forEach(e -> client.add(e.getAsString()));

        Set<String> mixins = new HashSet<>();
        try (Stream<Path> files = Files.walk(MIXINS)) {
            // Only top-level class files are taken here, since '$' marks nested ones; their bytes
            // still come in through bytes().
            for (Path p : files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$")).toList()) {
                if (bytes(p).contains("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    // A path such as sub/MixinX.class relative to the package becomes sub.MixinX,
                    // the form the config lists.
                    mixins.add(MIXINS.relativize(p).toString().replace(".class", "").replace('/', '.'));
                }
            }
        }
        List<String> listed = new ArrayList<>(common);
        listed.addAll(client);
        // Comparing the list size with its set size catches a name given twice, even once in each
        // list, which the set equality below would hide.
        assertEquals(listed.size(), new HashSet<>(listed).size(), "a mixin is listed twice");
        assertEquals(mixins, new HashSet<>(listed));
        // Only common mixins are searched for client package names; client mixins may use them.
        for (String name : common) {
            String code = bytes(MIXINS.resolve(name.replace('.', '/') + ".class"));
            assertFalse(code.contains("net/minecraft/client/") || code.contains("com/mojang/blaze3d/")
                    || code.contains("com/misator/heavybullet/client/"), name + " uses client code but is in the common list");
        }
        assertTrue(client.contains("MixinPlayerCustomDismountKey"));
    }

    // The game is SRG-named and no refmap is made: each Minecraft member a mixin names must be there by that name.
    @Test
    void everyMinecraftMemberAMixinNamesIsOneItsStandInHolds() throws Exception {
        List<String> missing = new ArrayList<>();
        try (Stream<Path> files = Files.walk(MIXINS)) {
            for (Path p : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                ClassNode cn = new ClassNode();
                // SKIP_CODE keeps annotations and method descriptors but drops method bodies,
                // which these checks never read.
                new ClassReader(Files.readAllBytes(p)).accept(cn, ClassReader.SKIP_CODE);
                // Takes the first class in the @Mixin value array, looking at invisible
                // annotations before visible ones; a @Mixin without a value entry leaves target
                // null, and accessors and method selectors are then skipped.
                Object target = annotations(cn.invisibleAnnotations, cn.visibleAnnotations).stream()
                        .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")).map(a -> values(a).get("value"))
                        .filter(v -> v != null).map(v -> ((List<?>) v).get(0)).findFirst().orElse(null);
                for (MethodNode m : cn.methods) {
                    for (AnnotationNode a : annotations(m.invisibleAnnotations, m.visibleAnnotations)) {
                        if (a.desc.equals("Lorg/spongepowered/asm/mixin/gen/Accessor;") && target != null) {
                            // An accessor's field type is its return type for a getter, or the
                            // type of its first argument when it returns void, so the reference
                            // becomes Ltarget;name:desc.
                            Type field = Type.getReturnType(m.desc) == Type.VOID_TYPE ? Type.getArgumentTypes(m.desc)[0] : Type.getReturnType(m.desc);
                            // false: the field must be declared on the target class itself, not
                            // inherited.
                            holds(((Type) target).getDescriptor() + values(a).get("value") + ":" + field.getDescriptor(), false, cn.name, missing);
                        }
                        // Every method annotation is walked; check acts only on annotations from
                        // the mixin injection package.
                        check(a, (Type) target, cn.name, missing);
                    }
                }
            }
        }
        assertEquals(List.of(), missing);
    }

    private static List<AnnotationNode> annotations(List<AnnotationNode> a, List<AnnotationNode> b) {
        List<AnnotationNode> out = new ArrayList<>(a == null ? List.of() : a);
        out.addAll(b == null ? List.of() : b);
        return out;
    }

    private static Map<String, Object> values(AnnotationNode a) {
        Map<String, Object> out = new HashMap<>();
        // ASM stores annotation values as one flat list alternating name and value, and this pairs
        // them up; a null list, when no values were written, gives an empty map.
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) out.put((String) a.values.get(i), a.values.get(i + 1));
        return out;
    }

    // Walks an annotation and the @At/@Slice annotations nested in it.
    private static void check(Object value, Type target, String mixin, List<String> missing) throws Exception {
        // Array values arrive as Lists, so each element is walked in turn.
        if (value instanceof List<?> list) {
            for (Object v : list) check(v, target, mixin, missing);
        } else if (value instanceof AnnotationNode a && a.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")) {
            Map<String, Object> v = values(a);
            // An @At target names its own owner, so it is checked with superclasses allowed.
            if (a.desc.endsWith("/At;") && v.get("target") instanceof String ref) holds(ref, true, mixin, missing);
            // Method selectors are relative to the @Mixin target, so its descriptor is put in
            // front, and the method must be declared on that class.
            if (v.get("method") instanceof List<?> methods && target != null) {
                for (Object sel : methods) holds(target.getDescriptor() + sel, false, mixin, missing);
            }
            // Recursing over every value reaches @At and @Slice annotations held in arrays as well
            // as single ones.
            for (Object nested : v.values()) check(nested, target, mixin, missing);
        }
    }

    // ref is Lowner;name(desc)ret, Lowner;name:desc or Lowner;name (any method of that name). Injectors need
    // the method on the target class itself; an @At target may be inherited.
    private static void holds(String ref, boolean inherited, String mixin, List<String> missing) throws Exception {
        // owner is the text between the leading L and the first ';', and member is the rest;
        // Lnet/minecraft/world/entity/Entity;tick()V gives owner net/minecraft/world/entity/Entity
        // and member tick()V.
        String owner = ref.substring(1, ref.indexOf(';')), member = ref.substring(owner.length() + 2);
        // References outside the Minecraft and Blaze3D packages are not checked.
        if (!owner.startsWith("net/minecraft/") && !owner.startsWith("com/mojang/blaze3d/")) return;
        // Loads without running static initialisers; with inherited set the loop climbs
        // superclasses until null, otherwise only the named class is checked. A class that cannot
        // be loaded throws and fails the test.
        for (Class<?> c = Class.forName(owner.replace('/', '.'), false, MixinConfigTest.class.getClassLoader()); c != null; c = inherited ? c.getSuperclass() : null) {
            List<String> members = new ArrayList<>();
            // Builds name+descriptor strings in the same form ASM uses, such as tick()V for
            // methods and name:desc for fields.
            for (Method m : c.getDeclaredMethods()) members.add(m.getName() + Type.getMethodDescriptor(m));
            for (Constructor<?> k : c.getDeclaredConstructors()) members.add("<init>" + Type.getConstructorDescriptor(k));
            for (Field f : c.getDeclaredFields()) members.add(f.getName() + ":" + Type.getDescriptor(f.getType()));
            // A member without '(' is either a bare method name, matched by prefix against any
            // overload, or a name:desc field, which can only match exactly.
            if (members.stream().anyMatch(m -> m.equals(member) || !member.contains("(") && m.startsWith(member + "("))) return;
        }
        // Reached only when no class checked holds the member.
        missing.add(mixin + " -> " + ref);
    }
}
