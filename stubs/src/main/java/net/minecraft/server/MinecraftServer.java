// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements Executor, CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager(this);
    private final Commands commands = new Commands();
    private final Thread serverThread = Thread.currentThread();
    private int blockingCount;
    private int tickCount;
    /**
     * Holds one registry, so other keys make m_175515_ throw; Minecraft's access holds all loaded
     * registries.
     */
    private final Map<ResourceKey<?>, net.minecraft.core.Registry<?>> registries = Map.of(
            net.minecraft.core.registries.Registries.f_256952_, new net.minecraft.core.MappedRegistry<>(net.minecraft.core.registries.Registries.f_256952_));
    private final net.minecraft.core.RegistryAccess registryAccess = new net.minecraft.core.RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> net.minecraft.core.Registry<E> m_175515_(ResourceKey<? extends net.minecraft.core.Registry<? extends E>> key) {
            net.minecraft.core.Registry<?> r = registries.get(key);
            if (r == null) throw new IllegalStateException("Missing registry: " + key);
            return (net.minecraft.core.Registry<E>) r;
        }
    };

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return levels;
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public StructureTemplateManager m_236738_() {
        return structureTemplateManager;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    public int m_129921_() {
        return tickCount;
    }

    /**
     * Counts the tick, runs queued tasks and ticks levels; Minecraft's server tick does far more.
     */
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        tickCount++;
        runAllTasks();
        for (ServerLevel level : levels.values()) level.m_8793_(hasTimeLeft);
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() != serverThread || blockingCount > 0) pendingRunnables.add(task);
        else task.run();
    }

    private void runAllTasks() {
        for (Runnable task; (task = pendingRunnables.poll()) != null; ) {
            blockingCount++;
            try {
                task.run();
            } finally {
                blockingCount--;
            }
        }
    }

    public net.minecraft.core.RegistryAccess m_206579_() {
        return registryAccess;
    }

    /**
     * Every op gets level 4 here; Minecraft uses the level stored in the op entry.
     */
    public int m_129944_(com.mojang.authlib.GameProfile profile) {
        return playerList.m_11303_(profile) ? 4 : 0;
    }

    public Commands m_129892_() {
        return commands;
    }

    public CommandSourceStack m_129893_() {
        // Uses the first registered level and the origin; Minecraft uses the overworld and its
        // spawn point.
        ServerLevel level = levels.isEmpty() ? null : levels.values().iterator().next();
        return new CommandSourceStack(this, Vec3.f_82478_, level, 4, null);
    }

    /**
     * Prints to standard output; Minecraft logs it.
     */
    @Override
    public void m_213846_(Component message) {
        System.out.println(message.getString());
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }
}
