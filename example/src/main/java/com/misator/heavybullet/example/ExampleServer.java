package com.misator.heavybullet.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;

/**
 * Starts the mod as a dedicated server (with --client, also the client side's set-up) in the
 * working directory, ticks 20 times a second and runs each line typed at the console as a command
 * of the console (op level 4). It stops on "stop" or at the end of its input.
 */
public final class ExampleServer {
    private static final String END = "\0end";

    public static void main(String[] args) throws Exception {
        boolean client = args.length > 0 && args[0].equals("--client");
        StandInHost host = new StandInHost(client ? Dist.CLIENT : Dist.DEDICATED_SERVER, Path.of("."));
        host.loadMod("com.misator.heavybullet.HeavyBulletMod");
        MinecraftServer server = host.startServer();
        System.out.println("Started heavybullet (" + host.side + "); type a command, or stop");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        }, "console");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (line.equals(END) || (line = line.trim()).equals("stop")) break;
                if (!line.isEmpty()) server.m_129892_().m_230957_(server.m_129893_(), line.startsWith("/") ? line.substring(1) : line);
                continue;
            }
            host.tick();
            next += 50_000_000L;
        }
        host.stopServer();
        System.out.println("Stopped");
    }
}
