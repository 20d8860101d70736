/*
 * Decides, per OverlayKind, whether a screen is on that kind's whitelist. compileFor reads the
 * kind's two config lists, turning group tags into ScreenGroup values and class-name entries into
 * exact names or patterns where '*' is a wildcard. The whitelist is rebuilt on every has or
 * allowFor call, with nothing cached, so a changed config value is seen on the next call. has()
 * accepts only AbstractContainerScreen instances that match any listed group, exact name or
 * pattern; allowFor and its wrappers only ask whether a group is listed and look at no screen.
 */
package com.misator.heavybullet.client.overlay;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ChestMenu;

public final class OverlayRegistry {

    private OverlayRegistry() {}

    public enum ScreenGroup {
        INVENTORY("#inventory"),
        CREATIVE("#creative"),
        CURIOS("#curios"),
        SOPHISTICATED("#sophisticated"),
        THERMAL("#thermal"),
        CRUSTY("#crusty"),
        CHESTMENU("#chestmenu"),
        SBP_BACKPACK("#sbp_backpack"),
        ;

        public final String tag;

        ScreenGroup(String tag) {
            this.tag = tag;
        }

        /**
         * Trims the input and compares case-insensitively, including the leading '#', so " #Curios
         * " finds CURIOS; null or unknown tags give empty and are dropped by compileFor.
         */
        public static Optional<ScreenGroup> fromTag(String s) {
            if (s == null)
                return Optional.empty();
            for (ScreenGroup g : values()) {
                if (g.tag.equalsIgnoreCase(s.trim())) {
                    return Optional.of(g);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * The whitelist built by compileFor; the LinkedHashSet keeps each exact name once even if the
     * config lists it twice.
     */
    private static final class Compiled {
        final EnumSet<ScreenGroup> groups = EnumSet.noneOf(ScreenGroup.class);
        final Set<String> exactFqcns = new LinkedHashSet<>();
        final List<Pattern> patterns = new ArrayList<>();
    }

    private static final String CURIOS_SCREEN_1 = "top.theillusivec4.curios.client.gui.CuriosScreen";
    private static final String CURIOS_SCREEN_2 = "top.theillusivec4.curios.client.gui.CuriosScreenV2";
    private static final String SBP_BACKPACK_SCREEN = "net.p3pp3rf1y.sophisticatedbackpacks.client.gui.BackpackScreen";

    /** Compile the group and class-name config lists for a given OverlayKind into a Compiled whitelist. */
    private static Compiled compileFor(OverlayKind kind) {
        Compiled c = new Compiled();
        List<? extends String> groupsRaw;
        List<? extends String> extraRaw;
        switch (kind) {
            case YBT_TABS -> {
                groupsRaw = ModConfigHandler.COMMON.registryYbtTabsGroups.get();
                extraRaw = ModConfigHandler.COMMON.registryYbtTabsExtraFqcns.get();
            }
            case RESTRICTED_BUTTONS -> {
                groupsRaw = ModConfigHandler.COMMON.registryRestrictedButtonsGroups.get();
                extraRaw = ModConfigHandler.COMMON.registryRestrictedButtonsExtraFqcns.get();
            }
            case RESTRICTED_ICONS -> {
                groupsRaw = ModConfigHandler.COMMON.registryRestrictedIconsGroups.get();
                extraRaw = ModConfigHandler.COMMON.registryRestrictedIconsExtraFqcns.get();
            }
            case PROTECTED_FRAMES -> {
                groupsRaw = ModConfigHandler.COMMON.registryProtectedFramesGroups.get();
                extraRaw = ModConfigHandler.COMMON.registryProtectedFramesExtraFqcns.get();
            }
            case TRASHSLOT_LAYOUT -> {
                groupsRaw = ModConfigHandler.COMMON.registryTrashSlotLayoutGroups.get();
                extraRaw = ModConfigHandler.COMMON.registryTrashSlotLayoutExtraFqcns.get();
            }
            // Unreachable for the current constants, but it leaves both lists assigned on every
            // path so the code below can read them.
            default -> {
                groupsRaw = List.of();
                extraRaw = List.of();
            }
        }
        if (groupsRaw != null) {
            for (Object o : groupsRaw) {
                // Non-String entries are skipped rather than failing the whole list.
                if (o instanceof String s) {
                    ScreenGroup.fromTag(s).ifPresent(c.groups::add);
                }
            }
        }
        if (extraRaw != null) {
            for (Object o : extraRaw) {
                if (o instanceof String s) {
                    String v = s.trim();
                    if (v.isEmpty())
                        continue;
                    if (v.contains("*")) {
                        // Each '*' leaves the quoted literal and matches any run of characters
                        String regex = "^" + Pattern.quote(v).replace("*", "\\E.*\\Q") + "$";
                        c.patterns.add(Pattern.compile(regex));
                    } else {
                        c.exactFqcns.add(v);
                    }
                }
            }
        }
        return c;
    }

    /** True iff the current screen currently matches the given kind's whitelist. */
    public static boolean has(Screen screen, OverlayKind kind) {
        // Any screen that is not a container screen is rejected before the config is read, which
        // also keeps the cast in the CHESTMENU case valid.
        if (!(screen instanceof AbstractContainerScreen)) {
            return false;
        }
        Compiled c = compileFor(kind);
        // An empty whitelist means the overlay applies to no screen.
        if (c.groups.isEmpty() && c.exactFqcns.isEmpty() && c.patterns.isEmpty()) {
            return false;
        }
        String cn = screen.getClass().getName();
        // Groups are checked before exact names and patterns; the first match returns true.
        for (ScreenGroup g : c.groups) {
            if (matchesGroup(screen, g))
                return true;
        }
        if (c.exactFqcns.contains(cn))
            return true;
        for (Pattern p : c.patterns) {
            if (p.matcher(cn).matches())
                return true;
        }
        return false;
    }

    /** Per-kind group whitelist check. */
    public static boolean allowFor(OverlayKind kind, ScreenGroup group) {
        Compiled c = compileFor(kind);
        return c.groups.contains(group);
    }

    public static boolean allowCuriosFor(OverlayKind kind) {
        return allowFor(kind, ScreenGroup.CURIOS);
    }

    /**
     * Accepts either tag, since a backpack screen also falls under the broader SOPHISTICATED class
     * prefix.
     */
    public static boolean allowSophisticatedFor(OverlayKind kind) {
        return allowFor(kind, ScreenGroup.SOPHISTICATED)
                || allowFor(kind, ScreenGroup.SBP_BACKPACK);
    }

    public static boolean allowThermalFor(OverlayKind kind) {
        return allowFor(kind, ScreenGroup.THERMAL);
    }

    public static boolean allowCrustyFor(OverlayKind kind) {
        return allowFor(kind, ScreenGroup.CRUSTY);
    }

    private static boolean matchesGroup(Screen screen, ScreenGroup g) {
        String cn = screen.getClass().getName();
        switch (g) {
            case INVENTORY:
                return cn.equals("net.minecraft.client.gui.screens.inventory.InventoryScreen");
            case CREATIVE:
                return cn.equals("net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen");
            case CURIOS:
                // Known Curios screen classes match by name; any other screen matches only if it
                // implements the Curios screen interface.
                if (cn.equals(CURIOS_SCREEN_1) || cn.equals(CURIOS_SCREEN_2)) {
                    return true;
                }
                try {
                    ClassLoader cl = screen.getClass().getClassLoader();
                    // The interface is looked up through the screen's own class loader without
                    // being initialised; if it cannot be found, the catch below returns false
                    // instead of failing.
                    Class<?> iface = Class.forName("top.theillusivec4.curios.api.client.ICuriosScreen", false, cl);
                    return iface.isInstance(screen);
                } catch (Throwable ignored) {
                    return false;
                }
            case SOPHISTICATED:
                // A prefix check, so any class whose name begins with this string matches,
                // including the backpack screen.
                return cn.startsWith("net.p3pp3rf1y.sophisticated");
            case SBP_BACKPACK:
                return cn.equals(SBP_BACKPACK_SCREEN);
            case THERMAL:
                // Matches any class under cofh.core.client.gui, and Thermal classes only when
                // their name contains .client.gui.
                return "cofh.core.client.gui.ContainerScreenCoFH".equals(cn)
                        || cn.startsWith("cofh.core.client.gui.")
                        || (cn.startsWith("cofh.thermal.") && cn.contains(".client.gui."));
            case CRUSTY:
                return cn.startsWith("net.mcreator.crustychunks.client.gui.");
            case CHESTMENU:
                try {
                    // Matches on the type of the object returned by m_6262_ rather than on the
                    // screen class, so any screen over a ChestMenu qualifies; any error counts as
                    // no match.
                    Object menu = ((AbstractContainerScreen<?>) screen).m_6262_();
                    return menu instanceof ChestMenu;
                } catch (Throwable ignored) {
                    return false;
                }
            default:
                return false;
        }
    }
}
