// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(s -> List.of(s.get()), NetworkDirection.PLAY_TO_CLIENT);
    // Tracking is taken as being in the same level as the entity.
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(s -> {
        List<ServerPlayer> out = new ArrayList<>();
        // Every player in the entity's level is listed here, even one far away. Forge sends only
        // to players whose loaded chunks track the entity, plus the entity itself when it is a
        // player.
        for (Player p : s.get().m_9236_().m_6907_()) {
            if (p instanceof ServerPlayer sp) out.add(sp);
        }
        return out;
    }, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(s -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129880_(s.get());
        return level == null ? List.of() : new ArrayList<>(level.m_6907_());
    }, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(s -> List.of(), NetworkDirection.PLAY_TO_SERVER);

    private final Function<Supplier<T>, List<ServerPlayer>> targets;
    private final NetworkDirection direction;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> targets, NetworkDirection direction) {
        this.targets = targets;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> targets.apply(input), direction);
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> targets.apply(() -> null), direction);
    }

    public static class PacketTarget {
        // Not in Forge: the players the packet goes to (empty towards the server) and its direction.
        public final Supplier<List<ServerPlayer>> players;
        public final NetworkDirection direction;

        PacketTarget(Supplier<List<ServerPlayer>> players, NetworkDirection direction) {
            this.players = players;
            this.direction = direction;
        }
    }
}
