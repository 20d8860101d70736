package com.misator.heavybullet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/** Starts the mod and a server in a fresh game directory, as the example does; once per test class (one JVM each). */
public final class TestHost {
    /** The result of the last {@link #command}. */
    public static int result;

    private TestHost() {}

    public static StandInHost start(Dist side) throws Exception {
        StandInHost host = new StandInHost(side, Files.createTempDirectory("heavybullet"));
        host.loadMod("com.misator.heavybullet.HeavyBulletMod");
        host.startServer();
        return host;
    }

    /** Registers other mods' deferred registers as their own mod buses do at start: blocks, then items and entity types. */
    public static void registerOtherMods(DeferredRegister<?>... registers) {
        EventBus bus = new EventBus(IModBusEvent.class);
        for (DeferredRegister<?> r : registers) r.register(bus);
        for (ResourceKey<? extends Registry<?>> key : List.of(ForgeRegistries.Keys.BLOCKS, ForgeRegistries.Keys.ITEMS, ForgeRegistries.Keys.ENTITY_TYPES)) {
            bus.post(new RegisterEvent(key));
        }
    }

    /** Runs a command as typed by the source and returns its feedback: the console's printed lines or the player's chat. */
    public static String command(MinecraftServer server, CommandSourceStack src, String cmd) {
        ServerPlayer p = src.m_230896_();
        if (p == null) {
            PrintStream old = System.out;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
            try {
                result = server.m_129892_().m_230957_(src, cmd);
            } finally {
                System.setOut(old);
            }
            return buf.toString(StandardCharsets.UTF_8);
        }
        int from = p.f_8906_.sent.size();
        result = server.m_129892_().m_230957_(src, cmd);
        StringBuilder out = new StringBuilder();
        for (Packet<?> pk : p.f_8906_.sent.subList(from, p.f_8906_.sent.size()))
            if (pk instanceof ClientboundSystemChatPacket c) out.append(c.content().getString()).append('\n');
        return out.toString();
    }
}
