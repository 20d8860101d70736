/*
 * Checks how MarbledFirstAidConfig and MarbledArsenalMaterialConfig parse their
 * semicolon-separated config lines. For first-aid lines the id is trimmed and matched without
 * regard to case, and only the first matching line is used. Its key=value pairs become a map in
 * which a later duplicate key wins and pairs with no key, no '=' or an empty value are dropped.
 * For arsenal lines, an entry with a bad number or with no settings is discarded, and the enabled
 * switch hides every entry.
 */
package com.misator.heavybullet.marbled;

import com.misator.heavybullet.config.ModConfigHandler;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarbledConfigTest {
    @Test
    void firstAidParamsComeFromTheFirstMatchingLine() {
        ModConfigHandler.COMMON.marbledFirstAidOverrides.set(List.of(
                "other:item;heal=1",
                " Marbled:Bandage ;heal=4; time = 2.5 ;bad;=x;heal=6;empty=",
                "marbled:bandage;heal=9"));
        Map<String, String> p = MarbledFirstAidConfig.paramsFor("marbled:BANDAGE");
        assertEquals(Map.of("heal", "6", "time", "2.5"), p);
        assertEquals(6, MarbledFirstAidConfig.i(p, "heal", 0));
        assertEquals(2.5, MarbledFirstAidConfig.d(p, "time", 0));
        assertEquals(3, MarbledFirstAidConfig.i(p, "time", 3));
        assertEquals(7, MarbledFirstAidConfig.i(p, "missing", 7));
        assertTrue(MarbledFirstAidConfig.paramsFor("none:none").isEmpty());
    }

    @Test
    void arsenalOverridesParseAndABadNumberDropsTheEntry() {
        ModConfigHandler.COMMON.marbledArsenalEnabled.set(true);
        // The first iron line fails on durability=x and is dropped, so the third line, matched
        // case-insensitively, is found. The fourth iron line does not replace it, and the unknown
        // key is ignored.
        ModConfigHandler.COMMON.marbledArsenalMaterialOverrides.set(List.of(
                "iron;durability=x",
                "gold",
                "IRON;durability=15;prot=2,5,6,2;toughness=1.5;unknown=3",
                "iron;durability=99",
                "diamond;prot=1,2,3"));
        MarbledArsenalMaterialConfig.Override iron = MarbledArsenalMaterialConfig.find(" Iron ");
        assertEquals(15, iron.durabilityMultiplier);
        assertArrayEquals(new int[] {2, 5, 6, 2}, iron.prot);
        assertEquals(1.5, iron.toughness);
        assertNull(iron.knockback);
        // Diamond gives three protection numbers instead of four, so prot is left null while the
        // entry itself is still found.
        assertNull(MarbledArsenalMaterialConfig.find("diamond").prot);
        assertNull(MarbledArsenalMaterialConfig.find("gold"));
        ModConfigHandler.COMMON.marbledArsenalEnabled.set(false);
        assertNull(MarbledArsenalMaterialConfig.find("iron"));
    }
}
