/*
 * Registers the /heavybullet biomes list command tree and answers each variant by reading the
 * biome registry of the sender's level. Every handler collects the matching registry ids, sorts
 * them, sends a header with the count and then one "- id" line per biome, and returns the count as
 * the command result. The variants differ only in the filter: none, membership in one of three
 * biome tags, or an exact namespace match.
 */
package com.misator.heavybullet.command;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@net.minecraftforge.fml.common.Mod.EventBusSubscriber
public final class BiomesListCommand {

    private BiomesListCommand() {}

    // Be tolerant: if a tag is not present in dynamic registry, the command will simply return 0 results.
    private static final TagKey<Biome> TAG_OVERWORLD = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "is_overworld"));
    private static final TagKey<Biome> TAG_NETHER    = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "is_nether"));
    private static final TagKey<Biome> TAG_END       = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("minecraft", "is_end"));

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Builds heavybullet > biomes > list. The bare list node runs listAll. The overworld,
        // nether and end nodes pass a tag and the label used in the header. bynamespace needs one
        // word argument. No requires check is set on this branch, so any command source may run
        // it. The same root literal is also registered by other classes under heavybullet.
        event.getDispatcher().register(
            Commands.m_82127_("heavybullet")
                .then(Commands.m_82127_("biomes")
                    .then(Commands.m_82127_("list")
                        .executes(ctx -> listAll(ctx.getSource()))
                        .then(Commands.m_82127_("overworld")
                            .executes(ctx -> listByTag(ctx.getSource(), TAG_OVERWORLD, "Overworld"))
                        )
                        .then(Commands.m_82127_("nether")
                            .executes(ctx -> listByTag(ctx.getSource(), TAG_NETHER, "Nether"))
                        )
                        .then(Commands.m_82127_("end")
                            .executes(ctx -> listByTag(ctx.getSource(), TAG_END, "End"))
                        )
                        .then(Commands.m_82127_("bynamespace")
                            .then(Commands.m_82129_("namespace", StringArgumentType.word())
                                .executes(ctx -> listByNamespace(ctx.getSource(), StringArgumentType.getString(ctx, "namespace")))
                            )
                        )
                    )
                )
        );
    }

    private static int listAll(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        Registry<Biome> reg = level.m_9598_().m_175515_(Registries.f_256952_);
        List<ResourceLocation> ids = new ArrayList<>();
        for (ResourceKey<Biome> key : reg.m_214010_()) {
            ids.add(key.m_135782_());
        }
        // Sorts by namespace and then by path, so ids from one namespace stay together. For
        // example, minecraft:badlands comes before minecraft:desert.
        ids.sort(Comparator.comparing(ResourceLocation::m_135827_).thenComparing(ResourceLocation::m_135815_));
        // The header is always sent first, so an empty registry still produces a header with count
        // 0.
        src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Biomes registered (" + ids.size() + "):"), false);
        for (ResourceLocation id : ids) {
            src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("- " + id), false);
        }
        return ids.size();
    }

    private static int listByTag(CommandSourceStack src, TagKey<Biome> tag, String label) {
        ServerLevel level = src.m_81372_();
        Registry<Biome> reg = level.m_9598_().m_175515_(Registries.f_256952_);
        List<ResourceLocation> ids = new ArrayList<>();
        for (ResourceKey<Biome> key : reg.m_214010_()) {
            try {
                // Fetches each biome's holder and tests whether it is in the tag. An exception for
                // one key is swallowed, so that biome is skipped and the listing carries on.
                if (reg.m_246971_(key).m_203656_(tag)) {
                    ids.add(key.m_135782_());
                }
            } catch (Throwable ignored) {
                // tag may not be bound; ignore and continue
            }
        }
        ids.sort(Comparator.comparing(ResourceLocation::m_135827_).thenComparing(ResourceLocation::m_135815_));
        src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(label + " biomes (" + ids.size() + "):"), false);
        for (ResourceLocation id : ids) {
            src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("- " + id), false);
        }
        return ids.size();
    }

    private static int listByNamespace(CommandSourceStack src, String nsRaw) {
        // Normalises the argument. Null becomes empty, surrounding spaces are dropped, and case is
        // folded with the root locale, so " Minecraft " becomes "minecraft".
        String ns = nsRaw == null ? "" : nsRaw.trim().toLowerCase(java.util.Locale.ROOT);
        // An empty namespace sends the usage text as an error and returns 0 without reading the
        // registry.
        if (ns.isEmpty()) {
            src.m_81352_(net.minecraft.network.chat.Component.m_237113_("Usage: /heavybullet biomes list bynamespace <namespace>"));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        Registry<Biome> reg = level.m_9598_().m_175515_(Registries.f_256952_);
        List<ResourceLocation> ids = new ArrayList<>();
        for (ResourceKey<Biome> key : reg.m_214010_()) {
            ResourceLocation id = key.m_135782_();
            // The registry namespace is lowercased as well, so the comparison ignores case on both
            // sides.
            if (id != null && ns.equals(id.m_135827_().toLowerCase(java.util.Locale.ROOT))) {
                ids.add(id);
            }
        }
        // Every kept id has the same namespace, so sorting by path alone gives alphabetical order.
        ids.sort(Comparator.comparing(ResourceLocation::m_135815_));
        src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Biomes in namespace '" + ns + "' (" + ids.size() + "):"), false);
        for (ResourceLocation id : ids) {
            src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("- " + id), false);
        }
        return ids.size();
    }
}
