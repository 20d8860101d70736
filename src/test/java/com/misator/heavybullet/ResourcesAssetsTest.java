/*
 * Checks the mod's assets against its registries and sources: each block state maps to exactly one
 * blockstate variant, model chains resolve to readable textures, items have names and tooltip
 * translations, and each translation key or texture path written as a literal in the main sources
 * exists. A dedicated-server host is started once and en_us.json is parsed into a shared field the
 * tests read. Missing or unreadable resources fail through assertNotNull with their path as the
 * message.
 */
package com.misator.heavybullet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResourcesAssetsTest {
    /**
     * Parsed en_us.json, filled by start before any test runs.
     */
    static JsonObject lang;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start(Dist.DEDICATED_SERVER);
        lang = json("assets/heavybullet/lang/en_us.json");
    }

    private static JsonObject json(String path) throws IOException {
        // Resources come from the test classpath, so a missing file gives a null stream and fails
        // with its path.
        try (InputStream in = ResourcesAssetsTest.class.getClassLoader().getResourceAsStream(path)) {
            assertNotNull(in, path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void texture(String path) throws IOException {
        try (InputStream in = ResourcesAssetsTest.class.getClassLoader().getResourceAsStream("assets/heavybullet/" + path)) {
            assertNotNull(in, path);
            // ImageIO.read returns null for data it cannot decode, so a file that exists but is
            // not an image also fails.
            assertNotNull(ImageIO.read(in), path);
        }
    }

    /** Checks a model of ours, its parents and override models of ours, and every texture of ours they name. */
    private static void model(String id) throws IOException {
        // Ids in other namespaces are skipped; substring(12) strips the 12-character
        // "heavybullet:" prefix, so "heavybullet:item/radar" loads models/item/radar.json.
        if (!id.startsWith("heavybullet:")) return;
        JsonObject m = json("assets/heavybullet/models/" + id.substring(12) + ".json");
        // Parents are followed recursively until a parent outside our namespace or a model with no
        // parent ends the chain.
        if (m.has("parent")) model(m.get("parent").getAsString());
        if (m.has("textures")) {
            for (Map.Entry<String, JsonElement> t : m.getAsJsonObject("textures").entrySet()) {
                String v = t.getValue().getAsString();
                if (v.startsWith("heavybullet:")) texture("textures/" + v.substring(12) + ".png");
            }
        }
        if (m.has("overrides")) {
            // Each override's model is checked the same way, with its own parents and textures.
            for (JsonElement o : m.getAsJsonArray("overrides")) model(o.getAsJsonObject().get("model").getAsString());
        }
    }

    private static Set<String> literals(Pattern p) throws IOException {
        Set<String> found = new TreeSet<>();
        // The path is relative to the working directory, so tests must run from a directory that
        // sits beside src.
        try (Stream<Path> files = Files.walk(Path.of("../src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".java"))::iterator) {
                // Each match adds whichever group matched, group 1 for the first alternative and
                // group 2 otherwise, so both patterns put their capture in one of those two
                // groups.
                Matcher m = p.matcher(Files.readString(f));
                while (m.find()) found.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
        }
        return found;
    }

    private static List<BlockState> states(Block block) {
        // Builds the product of all property values starting from the default state; a block with
        // properties of 2 and 4 values yields 8 states, one with no properties yields just the
        // default state.
        List<BlockState> states = new ArrayList<>(List.of(block.m_49966_()));
        for (Property<?> p : block.m_49966_().m_61147_()) {
            List<BlockState> next = new ArrayList<>();
            for (BlockState s : states) for (Object v : p.m_6908_()) next.add(with(s, p, v));
            states = next;
        }
        return states;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState with(BlockState s, Property p, Object v) {
        // The raw cast lets a value of unknown type be set through a wildcard Property.
        return s.m_61124_(p, (Comparable) v);
    }

    private static boolean matches(String variant, BlockState state, String block) {
        Map<String, String> have = new HashMap<>();
        // Values become lowercased strings so they compare with variant keys, e.g. Boolean true
        // becomes "true".
        for (Property<?> p : state.m_61147_()) have.put(p.m_61708_(), String.valueOf(state.m_61143_(p)).toLowerCase(Locale.ROOT));
        // The empty variant key matches every state.
        if (variant.isEmpty()) return true;
        for (String cond : variant.split(",")) {
            String[] kv = cond.split("=");
            // A variant naming a property the block lacks fails the test instead of simply not
            // matching.
            assertTrue(have.containsKey(kv[0]), block + " has no property " + kv[0]);
            // A key such as "facing=north,open=true" matches only when every condition equals the
            // state's value.
            if (!have.get(kv[0]).equals(kv[1])) return false;
        }
        return true;
    }

    @Test
    void everyBlockHasABlockstateForEachOfItsStatesWithModelsAndTextures() throws IOException {
        int blocks = 0;
        for (ResourceKey<Block> key : BuiltInRegistries.f_256975_.m_214010_()) {
            ResourceLocation id = key.m_135782_();
            if (!id.m_135827_().equals("heavybullet")) continue;
            blocks++;
            Block block = ForgeRegistries.BLOCKS.getValue(id);
            JsonObject variants = json("assets/heavybullet/blockstates/" + id.m_135815_() + ".json").getAsJsonObject("variants");
            for (BlockState state : states(block)) {
                // Exactly one key must match each state: zero leaves a state with no model, two
                // make the keys ambiguous.
                long n = variants.keySet().stream().filter(v -> matches(v, state, id.toString())).count();
                assertEquals(1, n, "variants for " + state);
            }
            for (JsonElement v : variants.entrySet().stream().map(Map.Entry::getValue).toList()) model(v.getAsJsonObject().get("model").getAsString());
        }
        // Pins the block count in our namespace at 10, so adding or removing a block means
        // updating this number.
        assertEquals(10, blocks);
    }

    @Test
    void everyItemHasAModelANameAndItsTooltipKeys() throws IOException {
        int items = 0;
        for (ResourceKey<Item> key : List.copyOf(BuiltInRegistries.f_257033_.m_214010_())) {
            ResourceLocation id = key.m_135782_();
            if (!id.m_135827_().equals("heavybullet")) continue;
            items++;
            // Item models are looked up as heavybullet:item/<path>, so each item needs
            // models/item/<path>.json.
            model("heavybullet:item/" + id.m_135815_());
            ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(id));
            // The string the stack returns here must be present as a key in en_us.json.
            assertTrue(lang.has(stack.m_41778_()), stack.m_41778_());
            List<Component> tooltip = new ArrayList<>();
            // Lines are gathered into the tooltip list with a null level and a TooltipFlag that
            // overrides nothing, so only its default methods answer.
            stack.m_41720_().m_7373_(stack, null, tooltip, new TooltipFlag() {});
            for (Component line : tooltip) {
                // Only translatable lines whose key contains "heavybullet" are checked; literal or
                // vanilla lines pass through.
                if (line.m_214077_() instanceof TranslatableContents t && t.m_237508_().contains("heavybullet")) {
                    assertTrue(lang.has(t.m_237508_()), t.m_237508_());
                }
            }
        }
        // Pins the item count in our namespace at 44.
        assertEquals(44, items);
        assertTrue(lang.has("block.heavybullet.radar") && lang.has("item.heavybullet.ss_the_bee_1.desc"));
        ResourceLocation hook = ModEntities.HOOK_LAUNCHER_HOOK.getId();
        // The hook entity's key is built from its registry id as entity.<namespace>.<path>.
        assertTrue(lang.has("entity." + hook.m_135827_() + "." + hook.m_135815_()));
    }

    @Test
    void everyTranslationKeyLiteralInTheCodeIsInEnUs() throws IOException {
        // The first alternative catches keys with a known prefix such as "gui.heavybullet.x", the
        // second those starting "heavybullet." such as "heavybullet.rr.started"; only whole quoted
        // literals match, so keys built by concatenation are not seen.
        Set<String> keys = literals(Pattern.compile(
                "\"((?:gui|item|block|entity|key|key\\.categories|itemGroup)\\.heavybullet(?:\\.[a-z0-9_]+)*)\"|\"(heavybullet(?:\\.[a-z0-9_]+)+)\""));
        // Known keys must be found, so a pattern that matched nothing could not let the missing
        // check pass with an empty set.
        assertTrue(keys.containsAll(List.of("itemGroup.heavybullet", "key.categories.heavybullet", "key.heavybullet.ping",
                "heavybullet.rr.started", "gui.heavybullet.ship_repairer.status.dockyard_busy")), keys.toString());
        List<String> missing = keys.stream().filter(k -> !lang.has(k)).toList();
        assertTrue(missing.isEmpty(), missing.toString());
    }

    @Test
    void everyTexturePathTheCodeNamesExists() throws IOException {
        // Catches both "heavybullet:textures/...png" and ResourceLocation("heavybullet",
        // "textures/...png"); either way the capture is the path under assets/heavybullet/.
        Set<String> paths = literals(Pattern.compile(
                "\"heavybullet:(textures/[^\"]+\\.png)\"|ResourceLocation\\(\\s*\"heavybullet\",\\s*\"(textures/[^\"]+\\.png)\""));
        // As with the keys, known paths must be found so an empty match set cannot pass.
        assertTrue(paths.containsAll(List.of("textures/gui/ping.png", "textures/gui/slot_protected_frame.png",
                "textures/gui/hi_redscope2.png")), paths.toString());
        for (String p : paths) texture(p);
    }
}
