// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Delivers in-process: a packet is encoded into a buffer, decoded and handled at once. Towards the
// server it carries the sending player; towards clients it is handled only for the player whose
// client runs in this process (clientPlayer), and encoded only for the others.
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
    // Not in Forge: the player whose client runs in this process (set by the stand-in host or a test).
    public static ServerPlayer clientPlayer;
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
                                      Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate message index " + index + " on channel " + name);
        Message<MSG> m = new Message<>(index, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, m);
        byClass.put(messageType, m);
    }

    public <MSG> void sendToServer(MSG message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, clientPlayer);
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        if (target.direction == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        for (ServerPlayer p : target.players.get()) deliver(message, NetworkDirection.PLAY_TO_CLIENT, p);
    }

    public <MSG> void sendTo(MSG message, Connection connection, NetworkDirection direction) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Forge writes straight to the given connection; here only a server player whose
        // connection matches receives it, so a connection with no such player gets nothing.
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        for (ServerPlayer p : players) {
            if (p.f_8906_ != null && p.f_8906_.f_9742_ == connection) deliver(message, direction, p);
        }
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG message, NetworkDirection direction, ServerPlayer player) {
        Message<MSG> m = (Message<MSG>) byClass.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(m.index);
        m.encoder.accept(message, new FriendlyByteBuf(raw));
        if (m.direction.isPresent() && m.direction.get() != direction) {
            LOGGER.error("Dropped {} on channel {}: it is registered for {}, not {}", message.getClass().getName(), name, m.direction.get(), direction);
            return;
        }
        boolean toClient = direction == NetworkDirection.PLAY_TO_CLIENT;
        if (toClient && (player == null || player != clientPlayer)) return;
        Message<MSG> in = (Message<MSG>) byIndex.get((int) raw.readUnsignedByte());
        MSG decoded = in.decoder.apply(new FriendlyByteBuf(raw));
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, toClient ? null : player);
        boolean wasClient = EffectiveSide.CLIENT_THREAD.get();
        EffectiveSide.CLIENT_THREAD.set(toClient);
        try {
            // The handler runs at once on the sending thread, with EffectiveSide set to the
            // receiving side; Forge calls it on the receiver's network thread.
            in.handler.accept(decoded, () -> ctx);
        } finally {
            EffectiveSide.CLIENT_THREAD.set(wasClient);
        }
    }

    private static final class Message<MSG> {
        final int index;
        final BiConsumer<MSG, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, MSG> decoder;
        final BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler;
        final Optional<NetworkDirection> direction;

        Message(int index, BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
                BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
            this.direction = direction;
            this.index = index;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
        }
    }
}
