/*
 * Checks that canonicalPath folds colour-variant item paths of the crusty_chunks namespace to
 * their base path. The colour may be a suffix or a prefix, including two-word colours. Unknown
 * colours, unknown bases and other namespaces are returned unchanged.
 */
package com.misator.heavybullet.portableblueprints;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PBItemCanonicalizerTest {
    @Test
    void colourVariantsOfKnownCrustyChunksBasesFoldToTheBaseAndEverythingElseStays() {
        assertEquals("aluminum_slab", PBItemCanonicalizer.canonicalPath("crusty_chunks", "aluminum_slab_red"));
        assertEquals("aluminum_vertical_slice", PBItemCanonicalizer.canonicalPath("crusty_chunks", "blue_aluminum_vertical_slice"));
        assertEquals("aluminum_slab", PBItemCanonicalizer.canonicalPath("crusty_chunks", "aluminum_slab_light_blue"));
        assertEquals("aluminum_vertical_slice", PBItemCanonicalizer.canonicalPath("crusty_chunks", "dark_gray_aluminum_vertical_slice"));
        // A base path with no colour comes back as it is.
        assertEquals("aluminum_layer", PBItemCanonicalizer.canonicalPath("crusty_chunks", "aluminum_layer"));
        // teal is not folded, so only colours the canonicalizer knows are stripped.
        assertEquals("aluminum_slab_teal", PBItemCanonicalizer.canonicalPath("crusty_chunks", "aluminum_slab_teal"));
        // steel_slab is not a known base, so its variant stays.
        assertEquals("steel_slab_red", PBItemCanonicalizer.canonicalPath("crusty_chunks", "steel_slab_red"));
        // The same path under another namespace is not touched.
        assertEquals("aluminum_slab_red", PBItemCanonicalizer.canonicalPath("minecraft", "aluminum_slab_red"));
    }
}
