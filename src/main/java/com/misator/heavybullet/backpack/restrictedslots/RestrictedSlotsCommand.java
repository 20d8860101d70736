/*
 * Registers the /heavybullet restrictslots command tree and routes each subcommand to a handler
 * that edits or prints the slot restrictions of the command source's level through
 * RestrictedSlotsManager. Before acting, the handlers trim and lowercase the selector and trim the
 * pattern. Empty input gets usage text and a return of 0; otherwise the handler reports the
 * manager's boolean result. Handlers return 1 on success and 0 on failure, and list and help
 * always return 1.
 */
package com.misator.heavybullet.backpack.restrictedslots;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Holds no state; the commands exist only once register has been called with a
 * RegisterCommandsEvent.
 */
public class RestrictedSlotsCommand {
    /**
     * Builds a single literal tree, heavybullet then restrictslots. The requires predicate on
     * restrictslots gates list, add, remove, clear and help alike, since they all hang below it.
     */
    public static void register(RegisterCommandsEvent event) {
        // A single-word argument stops at ':', so add and remove read the rest of the line and
        // split it at the first space: the selector, then the pattern.
        event.getDispatcher().register(
            Commands.m_82127_("heavybullet")
                .then(Commands.m_82127_("restrictslots")
                    .requires(src -> src.m_6761_(2))
                    .then(Commands.m_82127_("list")
                        .executes(ctx -> list(ctx.getSource()))
                    )
                    .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("selector_pattern", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // The input "  main:17   x:ammo*  " trims and splits into main:17
                                // and x:ammo*. The limit of 2 keeps any later spaces inside the
                                // pattern, so "main:3 a b" gives the pattern "a b".
                                String[] sp = StringArgumentType.getString(ctx, "selector_pattern").trim().split("\\s+", 2);
                                // With only a selector given, the pattern becomes empty and add
                                // answers with its usage text.
                                return add(ctx.getSource(), sp[0], sp.length > 1 ? sp[1] : "");
                            })
                        )
                    )
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("selector_pattern", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Parsed exactly like add.
                                String[] sp = StringArgumentType.getString(ctx, "selector_pattern").trim().split("\\s+", 2);
                                return remove(ctx.getSource(), sp[0], sp.length > 1 ? sp[1] : "");
                            })
                        )
                    )
                    .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("selector", StringArgumentType.greedyString())
                            .executes(ctx -> clear(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "selector")
                            ))
                        )
                    )
                    .then(Commands.m_82127_("help")
                        .executes(ctx -> help(ctx.getSource()))
                    )
                )
        );
    }

    private static int list(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        // Only list calls init before reading; add, remove and clear go straight to the manager.
        RestrictedSlotsManager.init(level);
        Map<String, Set<String>> map = RestrictedSlotsManager.getMappings(level);
        // An empty map gets a single notice and still returns 1.
        if (map.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("No restricted slots configured."), false);
            return 1;
        }
        src.m_288197_(() -> Component.m_237113_("Restricted slots:"), false);
        for (var e : map.entrySet()) {
            String pats = String.join(", ", e.getValue());
            // Each selector prints on its own line, for example - main:17 -> [x:ammo*, edible].
            String line = "- " + e.getKey() + " -> [" + pats + "]";
            src.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    private static int add(CommandSourceStack src, String selectorRaw, String patternRaw) {
        ServerLevel level = src.m_81372_();
        // Selectors are lowercased here with the default locale; patterns keep their case.
        String selector = selectorRaw == null ? "" : selectorRaw.trim().toLowerCase();
        String pattern = patternRaw == null ? "" : patternRaw.trim();
        // Both parts are required, and a missing pattern arrives here as the empty string.
        if (selector.isEmpty() || pattern.isEmpty()) {
            src.m_81352_(Component.m_237113_("Usage: /heavybullet restrictslots add <selector> <pattern>"));
            return 0;
        }
        // A false result covers both a duplicate and a rejected selector or pattern, so the reply
        // cannot tell them apart.
        boolean ok = RestrictedSlotsManager.add(level, selector, pattern);
        if (ok) {
            String msg = "Added restriction: " + selector + " -> " + pattern;
            // The success line passes true as the second argument, unlike list and help, which
            // pass false.
            src.m_288197_(() -> Component.m_237113_(msg), true);
            return 1;
        } else {
            src.m_81352_(Component.m_237113_("Already present or invalid selector/pattern."));
            return 0;
        }
    }

    private static int remove(CommandSourceStack src, String selectorRaw, String patternRaw) {
        ServerLevel level = src.m_81372_();
        String selector = selectorRaw == null ? "" : selectorRaw.trim().toLowerCase();
        String pattern = patternRaw == null ? "" : patternRaw.trim();
        // Same checks as add.
        if (selector.isEmpty() || pattern.isEmpty()) {
            src.m_81352_(Component.m_237113_("Usage: /heavybullet restrictslots remove <selector> <pattern>"));
            return 0;
        }
        // Any false result is reported as Not found.
        boolean ok = RestrictedSlotsManager.remove(level, selector, pattern);
        if (ok) {
            String msg = "Removed restriction: " + selector + " -> " + pattern;
            src.m_288197_(() -> Component.m_237113_(msg), true);
            return 1;
        } else {
            src.m_81352_(Component.m_237113_("Not found."));
            return 0;
        }
    }

    private static int clear(CommandSourceStack src, String selectorRaw) {
        ServerLevel level = src.m_81372_();
        // The greedy argument keeps everything after clear, so "main:35 extra" becomes the single
        // selector main:35 extra rather than being cut at the space.
        String selector = selectorRaw == null ? "" : selectorRaw.trim().toLowerCase();
        if (selector.isEmpty()) {
            src.m_81352_(Component.m_237113_("Usage: /heavybullet restrictslots clear <selector>"));
            return 0;
        }
        // False covers both an unknown selector and one the manager rejects.
        boolean ok = RestrictedSlotsManager.clear(level, selector);
        if (ok) {
            String msg = "Cleared all restrictions for selector: " + selector;
            src.m_288197_(() -> Component.m_237113_(msg), true);
            return 1;
        } else {
            src.m_81352_(Component.m_237113_("Nothing to clear or invalid selector."));
            return 0;
        }
    }

    /**
     * Sends fixed text only; it reads no state and always returns 1.
     */
    private static int help(CommandSourceStack src) {
        src.m_288197_(() -> Component.m_237113_("Restricted slots help:"), false);
        src.m_288197_(() -> Component.m_237113_(" - Selector formats: main:<idx>, armor:head|chest|legs|feet, offhand, curios:<slotId>:<idx>"), false);
        src.m_288197_(() -> Component.m_237113_(" - Pattern formats: 'namespace:id', 'namespace:idprefix*', 'edible' (any food), 'meds' (any item from marbledsfirstaid)."), false);
        src.m_288197_(() -> Component.m_237113_("Examples:"), false);
        src.m_288197_(() -> Component.m_237113_(" /heavybullet restrictslots add main:17 pointblank:ammo*"), false);
        src.m_288197_(() -> Component.m_237113_(" /heavybullet restrictslots add main:35 edible"), false);
        src.m_288197_(() -> Component.m_237113_(" /heavybullet restrictslots add main:7 meds"), false);
        src.m_288197_(() -> Component.m_237113_(" /heavybullet restrictslots list"), false);
        src.m_288197_(() -> Component.m_237113_(" /heavybullet restrictslots remove main:17 pointblank:ammo*"), false);
        src.m_288197_(() -> Component.m_237113_(" /heavybullet restrictslots clear main:35"), false);
        return 1;
    }
}
