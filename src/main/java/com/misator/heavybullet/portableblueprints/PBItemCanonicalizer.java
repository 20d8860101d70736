package com.misator.heavybullet.portableblueprints;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Canonicalization for Portable Blueprints "requirements" built from structure NBT palette.
 *
 * Goal:
 * - If a placed block points to a colored variant of an existing base block (e.g. a colored "*_vertical_slice"),
 *   the PB requirement should show the base block item (e.g. "crusty_chunks:aluminum_vertical_slice").
 *
 * This class is intentionally defensive: if mapping can't be resolved, it returns the original item.
 */
public final class PBItemCanonicalizer {

    private static final String NAMESPACE = "crusty_chunks";

    /**
     * NOTE: This list is intentionally explicit (no catch-alls).
     */
    private static final Set<String> BASES = Set.of(
            "aluminum_plating",
            "aluminum_slab",
            "aluminum_stairs",
            "aluminum_trapdoor",
            "aluminum_side_panel",
            "aluminum_vertical_slice",
            "aluminum_slice",
            "aluminum_layer"
    );

    private static final Set<String> COLORS = Set.of(
            "black",
            "blue",
            "brown",
            "cyan",
            "dark_gray",
            "gray",
            "green",
            "light_blue",
            "light_gray",
            "lime",
            "magenta",
            "orange",
            "pink",
            "purple",
            "red",
            "white",
            "yellow"
    );

    private PBItemCanonicalizer() {
    }

    /**
     * Removes a color suffix ("base_color") or color prefix ("color_base") when the rest is a known base.
     */
    public static String canonicalPath(String namespace, String path) {
        // Only this namespace is rewritten; any other namespace, a null path or an empty path
        // comes back unchanged.
        if (!NAMESPACE.equals(namespace) || path == null || path.isEmpty()) return path;

        // exact base
        if (BASES.contains(path)) return path;

        // suffix form: base_color
        int idxLastUnderscore = path.lastIndexOf('_');
        // The underscore needs text on both sides, so "aluminum_slab_red" splits into base
        // "aluminum_slab" and color "red", while a trailing underscore is skipped.
        if (idxLastUnderscore > 0 && idxLastUnderscore < path.length() - 1) {
            for (String possibleColor : COLORS) {
                if (!path.endsWith("_" + possibleColor)) continue;
                String possibleBase = path.substring(0, path.length() - possibleColor.length() - 1);
                if (BASES.contains(possibleBase)) {
                    return possibleBase;
                }
            }
        }

        // prefix form: color_base
        int idxFirstUnderscore = path.indexOf('_');
        // The prefix form splits after a known color, so "red_aluminum_slab" gives color "red"
        // and base "aluminum_slab".
        if (idxFirstUnderscore > 0 && idxFirstUnderscore < path.length() - 1) {
            for (String possibleColor : COLORS) {
                if (!path.startsWith(possibleColor + "_")) continue;
                String possibleBase = path.substring(possibleColor.length() + 1);
                if (BASES.contains(possibleBase)) {
                    return possibleBase;
                }
            }
        }

        return path;
    }

    /**
     * Returns the same instance when the path is already canonical, so callers can compare with
     * equals to detect a change.
     */
    public static ResourceLocation canonicalId(ResourceLocation original) {
        if (original == null) return null;
        String canonPath = canonicalPath(original.m_135827_(), original.m_135815_());
        if (canonPath.equals(original.m_135815_())) return original;
        return new ResourceLocation(original.m_135827_(), canonPath);
    }

    /**
     * Canonical item for a placed block (palette entry). If canonicalization isn't possible, returns block item.
     */
    public static Item canonicalItemForBlock(Block block) {
        // A null block gives null; every other failure falls back to the block's own item, never
        // to null.
        if (block == null) return null;

        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
        // An unregistered block has no id to canonicalize.
        if (key == null) return block.m_5456_();

        ResourceLocation canon = canonicalId(key);
        if (canon == null || canon.equals(key)) {
            return block.m_5456_();
        }

        // The canonical path may name no registered block; in that case the placed block's item is
        // kept.
        Block base = ForgeRegistries.BLOCKS.getValue(canon);
        if (base == null) return block.m_5456_();

        Item baseItem = base.m_5456_();
        // Avoid AIR item
        if (baseItem == null || baseItem == Items.f_41852_) return block.m_5456_();

        return baseItem;
    }

    /**
     * Canonicalize an already-resolved item (for requirement maps). Only works for our namespace.
     */
    public static Item canonicalizeItem(Item original) {
        if (original == null) return null;

        ResourceLocation itemKey = ForgeRegistries.ITEMS.getKey(original);
        if (itemKey == null) return original;

        // Foreign items leave here before any string work or registry lookup.
        if (!NAMESPACE.equals(itemKey.m_135827_())) return original;

        String canonPath = canonicalPath(itemKey.m_135827_(), itemKey.m_135815_());
        if (canonPath.equals(itemKey.m_135815_())) return original;

        // The item id is used as a block id, and the base item is taken from that block, so an
        // item with no block of the same id stays unchanged.
        Block baseBlock = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(itemKey.m_135827_(), canonPath));
        if (baseBlock == null) return original;

        Item base = baseBlock.m_5456_();
        if (base == null || base == Items.f_41852_) return original;

        return base;
    }
}
