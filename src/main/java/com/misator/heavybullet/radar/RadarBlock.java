/*
 * Runs the radar: a block whose block entity ticks on the server, a network channel, and the
 * server-side logic that builds each player's radar picture. Each tick, a radar block entity
 * re-registers its UUID, dimension and position in RADAR_REGISTRY, and marks its ship as emitting
 * while the radar is powered and in ACTIVE mode. updateAllRadars walks every player and calls
 * sendShipScanUpdate. That method finds the player's radar through the UUID stored on a carried
 * interface item, adds own and allied ships from dockyard data, runs accumulator-based detection
 * for other ships and players, and sends one ShipMarkersPacket. All shared state lives in static
 * maps keyed by player UUID, ship id or radar UUID, so lookups only succeed after the ticker has
 * registered the radar.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.HeavyBulletMod;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.backpack.dockyard.DockyardSavedData;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.config.sync.S2CConfigSyncPacket;
import com.misator.heavybullet.item.RadarInterfaceItem;
import com.misator.heavybullet.shipregistry.ShipRegistryService;
import com.misator.heavybullet.slewingdrive.SlewingDriveAttachment;
import com.misator.heavybullet.teams.TeamSavedData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.ServerShipTransformProvider;
import org.valkyrienskies.core.internal.ships.VsiQueryableShipData;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Every placed block gets a RadarBlockEntity, while all radar bookkeeping sits in static maps
 * shared by all instances and all viewers; these plain HashMaps hold nothing beyond the running
 * JVM.
 */
public class RadarBlock extends Block implements EntityBlock {
    private static final Logger logger = LoggerFactory.getLogger(RadarBlock.class);
    /**
     * The one boolean in this block's state. The ticker reads it to decide listening gain, and
     * sendShipScanUpdate and updateAllRadars read it to decide advanced detection.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    /**
     * Player UUID to the position last passed to addActiveRadar; putting a new position replaces
     * the old one, so each player has at most one entry.
     */
    private static final Map<UUID, BlockPos> ACTIVE_RADARS = new HashMap<>();
    /**
     * Per-viewer detection accumulators for ships. They are created lazily in sendShipScanUpdate
     * and dropped whenever the viewer loses interface energy or advanced detection, so detection
     * then restarts from zero.
     */
    private static final Map<UUID, RadarScanTracker> ENEMY_SCAN_TRACKERS = new HashMap<>();
    /**
     * Viewer UUID to ship id to the last sampled position and time, read and written only by
     * calcVelocity. Keying by viewer means two players scanning the same ship each measure their
     * own interval.
     */
    private static final Map<UUID, Map<Long, ShipPosTime>> SHIP_LAST_POSITIONS = new HashMap<>();
    /**
     * Per-viewer detection accumulators for other players, with the same lifetime rules as
     * ENEMY_SCAN_TRACKERS.
     */
    private static final Map<UUID, RadarPlayerScanTracker> PLAYER_SCAN_TRACKERS = new HashMap<>();

    // Ships which currently have a POWERED radar in ACTIVE mode (used for listening gain)
    private static final Map<Long, Long> ACTIVE_SHIPS_WITH_ACTIVE_RADAR = new HashMap<>();
    /**
     * Stale timestamps are purged at the start of each sendShipScanUpdate. The ticker refreshes a
     * ship's entry while its radar stays powered and ACTIVE, so a ship stops counting as emitting
     * roughly this long after that stops.
     */
    private static final long ACTIVE_RADAR_TIMEOUT_MS = 1200L; // expire entries if not seen in 1.2s

    // Global radar registry by RadarUUID (dimension + pos + live BE weak ref)
    private static final Map<UUID, RadarRegistryEntry> RADAR_REGISTRY = new HashMap<>();

    /**
     * Both predicates compare the peer's reported version to this string, so a client and server
     * with different values here refuse the channel.
     */
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel NETWORK = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("heavybullet", "radar_network"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    static {
        // Message discriminators come from this counter in registration order, starting at 0. Both
        // sides must therefore register the same five messages in the same order; inserting or
        // moving one shifts the id of every later message.
        int id = 0;
        NETWORK.registerMessage(id++, RadarControlPacket.class,
                RadarControlPacket::encode, RadarControlPacket::decode, RadarControlPacket::handle);
        NETWORK.registerMessage(id++, ShipMarkersPacket.class,
                ShipMarkersPacket::encode, ShipMarkersPacket::decode, ShipMarkersPacket::handle);
        NETWORK.registerMessage(id++, RadarModeValidateC2SPacket.class,
                RadarModeValidateC2SPacket::encode, RadarModeValidateC2SPacket::decode, RadarModeValidateC2SPacket::handle);
        NETWORK.registerMessage(id++, RadarModeValidateS2CPacket.class,
                RadarModeValidateS2CPacket::encode, RadarModeValidateS2CPacket::decode, RadarModeValidateS2CPacket::handle);
        NETWORK.registerMessage(id++, S2CConfigSyncPacket.class,
                S2CConfigSyncPacket::encode, S2CConfigSyncPacket::decode, S2CConfigSyncPacket::handle);
    }

    /**
     * The default state set at the end makes every newly placed radar start with POWERED false.
     */
    public RadarBlock() {
        super(Block.Properties.m_284310_()
                .m_284180_(MapColor.f_283743_)
                .m_60978_(2.0f)
                .m_60955_()
                .m_60971_((state, level, pos) -> false)
                .m_60960_((state, level, pos) -> false)
                .m_60999_());
        this.m_49959_(((BlockState) this.f_49792_.m_61090_()).m_61124_(POWERED, false));
    }

    /**
     * A second call for the same player overwrites the stored position.
     */
    public static void addActiveRadar(UUID playerId, BlockPos pos) {
        ACTIVE_RADARS.put(playerId, pos);
    }

    /**
     * Both tracker maps are cleared along with the position, so the next activation builds
     * detection up from empty accumulators.
     */
    public static void removeActiveRadar(UUID playerId) {
        ACTIVE_RADARS.remove(playerId);
        ENEMY_SCAN_TRACKERS.remove(playerId);
        PLAYER_SCAN_TRACKERS.remove(playerId);
    }

    public static BlockPos getActiveRadar(UUID playerId) {
        return ACTIVE_RADARS.get(playerId);
    }

    /**
     * When the player has no entry, the map returns null and equals yields false; pos itself must
     * not be null.
     */
    public static boolean isActiveRadar(UUID playerId, BlockPos pos) {
        return pos.equals(ACTIVE_RADARS.get(playerId));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering POWERED here is what lets the constructor and the ticker read and set it on
        // this block's states.
        builder.m_61104_(POWERED);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RadarBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker exists only when the level flag f_46443_ is false and the type is the radar's
        // own block entity type; in every other case null is returned and nothing ticks.
        return !level.f_46443_ && type == HeavyBulletMod.RADAR_BLOCK_ENTITY.get()
                ? (BlockEntityTicker<T>) (lvl, pos, st, be) -> {
            if (be instanceof RadarBlockEntity radarBe) {
                // The block entity's own serverTick runs first. If no player controls the radar,
                // the mode stays OFF and the ship below is never marked as emitting.
                radarBe.serverTick();
                ServerPlayer controllingPlayer = radarBe.getControllingPlayer();

                RadarScanMode mode = RadarScanMode.OFF;
                if (controllingPlayer != null) {
                    mode = RadarModePacket.getPlayerRadarMode(controllingPlayer.m_20148_());
                }

                // Null when no ship manages this position, for instance a radar placed in the
                // normal world; such a radar never marks anything.
                ServerShip ship = VSGameUtilsKt.getShipObjectManagingPos((ServerLevel) lvl, pos);

                // Mark ship as "actively listening" if it has a POWERED radar in ACTIVE mode
                if (st.m_61138_(POWERED) && st.m_61143_(POWERED) && mode == RadarScanMode.ACTIVE && ship != null) {
                    ACTIVE_SHIPS_WITH_ACTIVE_RADAR.put(ship.getId(), System.currentTimeMillis());
                }

                // Re-registering on every tick keeps RADAR_REGISTRY pointing at the current
                // dimension, position and block entity. resolveRadarPosByUUID can only find this
                // radar after this has run at least once.
                if (lvl instanceof ServerLevel sl) {
                    registerOrUpdateRadar(sl, pos, radarBe.getRadarUuid(), radarBe);
                }
            }
        }
                : null;
    }

    /**
     * Takes the block centre in ship coordinates, for example (10,64,-3) becomes (10.5,64.5,-2.5),
     * and maps it through the managing ship's ship-to-world transform. Returns null when no ship
     * manages the position, and a null world position turns off advanced detection in the scan
     * methods.
     */
    public static Vec3 getRadarWorldPos(ServerLevel level, BlockPos radarPos) {
        ServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(level, radarPos);
        if (ship != null) {
            Vector3d shipPos = new Vector3d(
                    radarPos.m_123341_() + 0.5,
                    radarPos.m_123342_() + 0.5,
                    radarPos.m_123343_() + 0.5
            );
            Vector3d worldPos = ship.getTransform().getShipToWorld().transformPosition(shipPos, new Vector3d());
            return new Vec3(worldPos.x, worldPos.y, worldPos.z);
        }
        return null;
    }

    /**
     * Main inventory list first, then Curios slots; the first non-empty match wins, otherwise the
     * empty stack constant. The inventory pass matches any RadarInterfaceItem, while the Curios
     * pass requires the registered item exactly.
     */
    private static ItemStack findRadarInterface(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_() instanceof RadarInterfaceItem) {
                return stack;
            }
        }
        var curios = CuriosApi.getCuriosHelper().findCurios(player, ModItems.RADAR_INTERFACE.get());
        for (SlotResult result : curios) {
            ItemStack stack = result.stack();
            if (!stack.m_41619_() && stack.m_41720_() == ModItems.RADAR_INTERFACE.get()) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Same search order as findRadarInterface. It returns true as soon as any one interface holds
     * positive energy, so a drained interface elsewhere does not matter; a null player gives
     * false.
     */
    private static boolean hasRadarInterfaceWithEnergy(ServerPlayer player) {
        if (player == null) return false;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_() instanceof RadarInterfaceItem) {
                if (RadarInterfaceItem.getEnergyStored(stack) > 0) return true;
            }
        }
        var curios = CuriosApi.getCuriosHelper().findCurios(player, ModItems.RADAR_INTERFACE.get());
        for (SlotResult result : curios) {
            ItemStack stack = result.stack();
            if (!stack.m_41619_() && stack.m_41720_() instanceof RadarInterfaceItem) {
                if (RadarInterfaceItem.getEnergyStored(stack) > 0) return true;
            }
        }
        return false;
    }

    // Helper: get bound BlockPos (resolved through the bound radar UUID)
    public static BlockPos getRadarBlockPosFromInterface(ServerPlayer player) {
        UUID rid = getBoundRadarUUIDFromInterface(player);
        if (rid != null) {
            BlockPos p = resolveRadarPosByUUID(player, rid);
            if (p != null) return p;
        }
        return null;
    }

    // Unified UUID getter used by packet validation
    private static UUID getBoundRadarUUIDFromInterface(ServerPlayer player) {
        // Inventory first
        for (ItemStack stack : player.m_150109_().f_35974_) {
            UUID u = readRadarUUIDFromStack(stack);
            if (u != null) return u;
        }
        // Curios
        var curios = CuriosApi.getCuriosHelper().findCurios(player, ModItems.RADAR_INTERFACE.get());
        for (SlotResult result : curios) {
            ItemStack stack = result.stack();
            UUID u = readRadarUUIDFromStack(stack);
            if (u != null) return u;
        }
        return null;
    }

    // Read RadarUUID from stack (supports NBT UUID and string)
    private static UUID readRadarUUIDFromStack(ItemStack stack) {
        // Only the registered interface item is read. The binary UUID entry is tried first and the
        // string entry second, each in its own try, so a malformed value in one still lets the
        // other be read.
        if (stack.m_41619_()) return null;
        if (!(stack.m_41720_() == ModItems.RADAR_INTERFACE.get())) return null;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return null;
        try {
            if (tag.m_128403_("RadarUUID")) {
                return tag.m_128342_("RadarUUID");
            }
        } catch (Throwable ignored) {}
        try {
            if (tag.m_128425_("RadarUUIDStr", 8)) {
                String s = tag.m_128461_("RadarUUIDStr");
                // Text that UUID.fromString rejects throws here, is swallowed, and the method
                // returns null.
                if (s != null && !s.isBlank()) return UUID.fromString(s);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // Write RadarUUID to stack (UUID NBT and string)
    private static void writeRadarUUIDToStack(ItemStack stack, UUID id) {
        // Both forms are written so that either read path in readRadarUUIDFromStack finds the
        // binding. A null or empty stack, or a null id, changes nothing.
        if (stack == null || stack.m_41619_() || id == null) return;
        try {
            CompoundTag tag = stack.m_41784_();
            tag.m_128362_("RadarUUID", id);
            tag.m_128359_("RadarUUIDStr", id.toString());
        } catch (Throwable ignored) {}
    }

    // Try to upgrade existing binding to UUID-based on the radar BE
    private static void tryUpgradeBindingToUUID(ServerPlayer player, RadarBlockEntity be) {
        // Rebinds every interface the player carries, in the inventory and in Curios, to this
        // radar's UUID, not just the first one found. The call on the inventory after the loops
        // follows those edits.
        if (player == null || be == null) return;
        UUID id = be.getRadarUuid();
        if (id == null) return;
        // Update inventory items
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41619_()) continue;
            if (stack.m_41720_() != ModItems.RADAR_INTERFACE.get()) continue;
            writeRadarUUIDToStack(stack, id);
        }
        // Update curios
        var curios = CuriosApi.getCuriosHelper().findCurios(player, ModItems.RADAR_INTERFACE.get());
        for (SlotResult result : curios) {
            ItemStack stack = result.stack();
            if (stack.m_41619_()) continue;
            writeRadarUUIDToStack(stack, id);
        }
        player.m_150109_().m_6596_();
    }

    /**
     * Server-to-client switch for the client radar view: activate at a position, or deactivate.
     * When received in any other direction, the queued work does nothing.
     */
    public static class RadarControlPacket {
        private final boolean activate;
        private final BlockPos radarPos;

        public RadarControlPacket(BlockPos radarPos, boolean activate) {
            this.radarPos = radarPos;
            this.activate = activate;
        }

        /**
         * Wire order is position, then flag, and decode reads them back in that order.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130064_(radarPos);
            buf.writeBoolean(activate);
        }

        public static RadarControlPacket decode(FriendlyByteBuf buf) {
            return new RadarControlPacket(buf.m_130135_(), buf.readBoolean());
        }

        /**
         * The work runs later on the queued thread and any exception from the client call is
         * swallowed. The packet is marked handled right after queueing, before that work has run.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
                    try {
                        if (activate) {
                            RadarClient.activateRadar(radarPos);
                        } else {
                            RadarClient.deactivateRadar();
                        }
                    } catch (Exception ignored) {}
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * One complete marker snapshot for a single viewer: ships, an optional radar world position
     * and detected players. Each receipt passes the whole set to
     * RadarClient.updateShipAndPlayerMarkers.
     */
    public static class ShipMarkersPacket {
        private final List<ShipData> ships;
        private final Vec3 radarWorldPos;
        private final List<PlayerRadarData> players;

        public ShipMarkersPacket(List<ShipData> ships, Vec3 radarWorldPos, List<PlayerRadarData> players) {
            this.ships = ships;
            this.radarWorldPos = radarWorldPos;
            this.players = players;
        }

        public ShipMarkersPacket(List<ShipData> ships, Vec3 radarWorldPos) {
            this(ships, radarWorldPos, Collections.emptyList());
        }

        /**
         * Per ship: id, x, y, z, mass, a name-present flag with the optional string, the
         * registered flag and velocity. Then come a present flag with three doubles for the radar
         * position, then a player count with uuid, x, y, z and name per player. decode must read
         * exactly this sequence.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.writeInt(ships.size());
            for (ShipData ship : ships) {
                buf.writeLong(ship.id);
                buf.writeDouble(ship.x);
                buf.writeDouble(ship.y);
                buf.writeDouble(ship.z);
                buf.writeDouble(ship.mass);
                // The presence flag lets a null name mean "hide the label" on the client rather
                // than arriving as an empty string.
                buf.writeBoolean(ship.name != null);
                if (ship.name != null) {
                    buf.m_130070_(ship.name);
                }
                buf.writeBoolean(ship.isRegisteredForPlayer);
                buf.writeDouble(ship.velocity);
            }
            if (radarWorldPos != null) {
                buf.writeBoolean(true);
                buf.writeDouble(radarWorldPos.f_82479_);
                buf.writeDouble(radarWorldPos.f_82480_);
                buf.writeDouble(radarWorldPos.f_82481_);
            } else {
                buf.writeBoolean(false);
            }
            // players must not be null; the two-argument constructor supplies an empty list for
            // callers that have no players.
            buf.writeInt(players.size());
            for (PlayerRadarData p : players) {
                buf.m_130077_(p.uuid);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.m_130070_(p.name);
            }
        }

        public static ShipMarkersPacket decode(FriendlyByteBuf buf) {
            int size = buf.readInt();
            List<ShipData> ships = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                long id = buf.readLong();
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();
                double mass = buf.readDouble();
                String name = buf.readBoolean() ? buf.m_130277_() : null;
                boolean isRegisteredForPlayer = buf.readBoolean();
                double velocity = buf.readDouble();
                ships.add(new ShipData(id, x, y, z, mass, name, isRegisteredForPlayer, velocity));
            }
            // The three doubles are read in x, y, z order as the constructor arguments, matching
            // the order encode wrote them.
            Vec3 radarWorldPos = buf.readBoolean() ? new Vec3(
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble()
            ) : null;
            int playerCount = buf.readInt();
            List<PlayerRadarData> players = new ArrayList<>(playerCount);
            for (int i = 0; i < playerCount; i++) {
                UUID uuid = buf.m_130259_();
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();
                String name = buf.m_130277_();
                players.add(new PlayerRadarData(uuid, x, y, z, name));
            }
            return new ShipMarkersPacket(ships, radarWorldPos, players);
        }

        /**
         * Only acts when the packet arrived server-to-client; exceptions from the client update
         * are swallowed.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
                    try {
                        RadarClient.updateShipAndPlayerMarkers(ships, radarWorldPos, players);
                    } catch (Exception ignored) {}
                }
            });
            ctx.get().setPacketHandled(true);
        }

        public List<PlayerRadarData> getPlayers() {
            return players;
        }
    }

    // Client -> Server: request validation of desired radar mode
    public static class RadarModeValidateC2SPacket {
        private final RadarScanMode desired;

        public RadarModeValidateC2SPacket(RadarScanMode desired) {
            // Null becomes OFF, so encode always has an ordinal to write.
            this.desired = desired == null ? RadarScanMode.OFF : desired;
        }

        public static void encode(RadarModeValidateC2SPacket pkt, FriendlyByteBuf buf) {
            // The mode travels as the ordinal of RadarScanMode, so reordering that enum's
            // constants changes what every sent value means.
            buf.m_130130_(pkt.desired.ordinal());
        }

        public static RadarModeValidateC2SPacket decode(FriendlyByteBuf buf) {
            int ord = buf.m_130242_();
            RadarScanMode[] vals = RadarScanMode.values();
            // Out-of-range ordinals fall back to index 0 rather than throwing; for example, 7 with
            // three constants becomes values()[0].
            if (ord < 0 || ord >= vals.length) ord = 0;
            return new RadarModeValidateC2SPacket(vals[ord]);
        }

        /**
         * Only a request for ACTIVE is checked. For any other mode, allowed stays true and the
         * reply reports 0.0 mass.
         */
        public static void handle(RadarModeValidateC2SPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> {
                if (c.getDirection() != NetworkDirection.PLAY_TO_SERVER) return;
                ServerPlayer sp = c.getSender();
                if (sp == null) return;

                boolean allowed = true;
                int minActive = ModConfigHandler.COMMON.radarBlockMinMassActive.get();
                double curMass = 0.0;
                BlockPos radarPos = null;
                RadarBlockEntity rbe = null;

                // ACTIVE needs the bound radar to resolve in the player's current dimension, to
                // pass the m_46749_ check, and to sit on a ship with mass at least the configured
                // minimum. Example: minimum 5000 and ship mass 4200 give allowed false, and the
                // reply carries 5000 and 4200 for the client to show. A radar on no ship measures
                // 0.0 and fails any positive minimum.
                if (pkt.desired == RadarScanMode.ACTIVE) {
                    // Resolve the bound radar by UUID
                    UUID rid = getBoundRadarUUIDFromInterface(sp);
                    if (rid != null) {
                        radarPos = resolveRadarPosByUUID(sp, rid);
                    }
                    if (radarPos == null || !sp.m_9236_().m_46749_(radarPos)) {
                        allowed = false;
                    } else {
                        if (sp.m_9236_() instanceof ServerLevel slevel) {
                            curMass = queryShipMassAt(slevel, radarPos);
                        } else {
                            curMass = 0.0;
                        }
                        allowed = curMass >= minActive;
                        var be = sp.m_9236_().m_7702_(radarPos);
                        if (be instanceof RadarBlockEntity rrbe) {
                            rbe = rrbe;
                        }
                    }
                }

                // Upgrade binding to UUID if a radar block entity was found
                if (rbe != null) {
                    // Runs whenever the ACTIVE check found a radar block entity, even if the mass
                    // check failed, rebinding all carried interfaces to that radar's UUID.
                    tryUpgradeBindingToUUID(sp, rbe);
                }

                // A reply is always sent, rejected or not, and it echoes the requested mode so the
                // client can tell which request it answers.
                NETWORK.sendTo(
                        new RadarModeValidateS2CPacket(pkt.desired, allowed, minActive, curMass),
                        sp.f_8906_.f_9742_,
                        NetworkDirection.PLAY_TO_CLIENT
                );
            });
            c.setPacketHandled(true);
        }
    }

    // Server -> Client: validation reply
    public static class RadarModeValidateS2CPacket {
        private final RadarScanMode desired;
        private final boolean allowed;
        private final int minActiveMass;
        private final double currentMass;

        public RadarModeValidateS2CPacket(RadarScanMode desired, boolean allowed, int minActiveMass, double currentMass) {
            this.desired = desired == null ? RadarScanMode.OFF : desired;
            this.allowed = allowed;
            this.minActiveMass = minActiveMass;
            this.currentMass = currentMass;
        }

        /**
         * Field order is ordinal, allowed, minimum mass, current mass, and decode reads them back
         * in the same order.
         */
        public static void encode(RadarModeValidateS2CPacket pkt, FriendlyByteBuf buf) {
            buf.m_130130_(pkt.desired.ordinal());
            buf.writeBoolean(pkt.allowed);
            buf.m_130130_(pkt.minActiveMass);
            buf.writeDouble(pkt.currentMass);
        }

        public static RadarModeValidateS2CPacket decode(FriendlyByteBuf buf) {
            int ord = buf.m_130242_();
            boolean allowed = buf.readBoolean();
            int min = buf.m_130242_();
            double cur = buf.readDouble();
            RadarScanMode[] vals = RadarScanMode.values();
            // Clamps a bad ordinal to index 0, the same way RadarModeValidateC2SPacket.decode
            // does.
            if (ord < 0 || ord >= vals.length) ord = 0;
            return new RadarModeValidateS2CPacket(vals[ord], allowed, min, cur);
        }

        public static void handle(RadarModeValidateS2CPacket pkt, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> {
                if (c.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
                try {
                    // The listener receives the mode as its ordinal, not as the enum, along with
                    // the flag and both mass values.
                    PlatformEventListener.onModeValidationReply(pkt.desired.ordinal(), pkt.allowed, pkt.minActiveMass, pkt.currentMass);
                } catch (Throwable ignored) {}
            });
            c.setPacketHandled(true);
        }
    }

    /**
     * Builds and sends one marker snapshot for a viewer. Levels that are not ship-world providers
     * get no packet, and any exception inside ends the update silently without sending. The order
     * matters: friendly ships go into shipById before the enemy pass, so a ship already shown as
     * friendly is never scored as an enemy.
     */
    public static void sendShipScanUpdate(ServerPlayer player, ServerLevel level) {
        if (!(level instanceof IShipObjectWorldServerProvider shipProvider)) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            // Cleanup stale actives
            ACTIVE_SHIPS_WITH_ACTIVE_RADAR.entrySet().removeIf(e -> (now - e.getValue()) > ACTIVE_RADAR_TIMEOUT_MS);

            VsiServerShipWorld shipWorld = shipProvider.getShipObjectWorld();
            if (shipWorld == null) {
                return;
            }
            VsiQueryableShipData<ServerShip> ships = shipWorld.getAllShips();

            // The trackers persist between calls and hold the accumulators, which is what lets
            // detection build up over repeated scans.
            RadarScanTracker scanTracker = ENEMY_SCAN_TRACKERS.computeIfAbsent(player.m_20148_(), k -> new RadarScanTracker());
            RadarPlayerScanTracker playerTracker = PLAYER_SCAN_TRACKERS.computeIfAbsent(player.m_20148_(), k -> new RadarPlayerScanTracker());

            Map<Long, ShipData> shipById = new HashMap<>(); // final data per ship (we also do noticeability on enemy ships in-place)
            List<PlayerRadarData> detectedPlayers = new ArrayList<>();
            BlockPos radarPos = getRadarBlockPosFromInterface(player);
            // A world position exists only when the radar passes the m_46749_ check and sits on a
            // ship; see getRadarWorldPos.
            Vec3 radarWorldPos = radarPos != null && level.m_46749_(radarPos) ? getRadarWorldPos(level, radarPos) : null;
            boolean radarPowered = false;
            if (radarPos != null && level.m_46749_(radarPos)) {
                BlockState state = level.m_8055_(radarPos);
                // The block at the resolved position must still be a RadarBlock. A stored position
                // left behind after the radar was removed therefore reads as unpowered instead of
                // failing.
                radarPowered = state.m_60734_() instanceof RadarBlock && state.m_61143_(RadarBlock.POWERED);
            }
            boolean interfaceHasEnergy = hasRadarInterfaceWithEnergy(player);
            RadarScanMode radarMode = RadarModePacket.getPlayerRadarMode(player.m_20148_());
            // Advanced detection needs all four: interface energy, a powered radar, a world
            // position (so the radar is on a ship) and a mode other than OFF. Without it, only own
            // and allied ships are sent, and without labels.
            boolean advancedDetection = interfaceHasEnergy && radarPowered && radarWorldPos != null && radarMode != RadarScanMode.OFF;

            // With no energy both trackers are wiped, so detection restarts from zero when energy
            // returns. The packet still carries the radar position but no ships or players.
            if (!interfaceHasEnergy) {
                scanTracker.clear();
                playerTracker.clear();
                ENEMY_SCAN_TRACKERS.remove(player.m_20148_());
                PLAYER_SCAN_TRACKERS.remove(player.m_20148_());
                NETWORK.sendTo(new ShipMarkersPacket(Collections.emptyList(), radarWorldPos, Collections.emptyList()),
                        player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
                return;
            }

            // -------------------------
            // Friendly ships from dockyard registry
            // -------------------------
            Map<Long, UUID> ownersById = buildOwnersByShipId(level);
            Map<Long, String> namesById = buildRegisteredNamesByShipId(level);

            // Build teammates set (excluding self) and merge teammate ally ids from their online positions
            Set<UUID> teammateUUIDs = new HashSet<>();
            // team.slots holds plain objects. Entries that are not UUIDs are skipped and the
            // viewer is left out, so a team of one yields no teammates.
            TeamSavedData.Team team = TeamSavedData.get(level).getTeamByPlayer(player.m_20148_());
            if (team != null) {
                for (Object obj : team.slots) {
                    if (obj instanceof UUID) {
                        UUID uuid = (UUID) obj;
                        if (!uuid.equals(player.m_20148_())) {
                            teammateUUIDs.add(uuid);
                        }
                    }
                }
            }
            // A ship counts as an ally when it manages the block position of an online teammate.
            // Only teammates in this level's player list are considered, so a teammate in another
            // dimension adds nothing here.
            Set<Long> allyShipIds = new HashSet<>();
            if (!teammateUUIDs.isEmpty()) {
                for (ServerPlayer p : level.m_6907_()) {
                    if (teammateUUIDs.contains(p.m_20148_())) {
                        ServerShip s = VSGameUtilsKt.getShipObjectManagingPos(level, p.m_20183_());
                        if (s != null) {
                            allyShipIds.add(s.getId());
                        }
                    }
                }
            }

            // Emit friendly ships owned by current player with velocity; skip pseudo ships with an active drive;
            // names are shown only with advanced detection
            long nowMs = System.currentTimeMillis();
            // Own ships appear only with a non-empty registered name. An owned ship without one is
            // left out of shipById here and, unless an ally claims it, falls through to the enemy
            // pass below.
            for (Map.Entry<Long, UUID> e : ownersById.entrySet()) {
                long shipId = e.getKey();
                UUID owner = e.getValue();
                if (!owner.equals(player.m_20148_())) continue;

                String regName = namesById.get(shipId);
                if (regName == null || regName.isEmpty()) continue;

                // Find corresponding ServerShip instance
                ServerShip shipObj = null;
                // Each owned entry does a linear search over all loaded ships; an id with no
                // loaded ship is skipped.
                for (ServerShip ss : ships) {
                    if (ss.getId() == shipId) { shipObj = ss; break; }
                }
                if (shipObj == null) continue;
                // Ships whose transform comes from a slewing drive are left out of every list in
                // this method.
                if (isPseudoWithActiveDrive(shipObj)) continue;

                Vector3dc shipPos = shipObj.getTransform().getPositionInWorld();
                double sx = shipPos.x();
                double sy = shipPos.y();
                double sz = shipPos.z();
                double mass = shipObj.getInertiaData().getMass();

                // Each player keeps their own last positions, so the sample interval is the time
                // since this player's previous scan, and each ship must be sampled at most once
                // per call.
                double velocity = calcVelocity(player.m_20148_(), shipId, sx, sy, sz, nowMs);

                // Labels are sent only with advanced detection; otherwise the marker goes out
                // nameless through the presence flag.
                String labelName = advancedDetection ? regName : null;
                shipById.put(shipId, new ShipData(shipId, sx, sy, sz, mass, labelName, true, velocity));
            }

            // Emit teammates' registered ships
            if (!teammateUUIDs.isEmpty()) {
                // Same filters as for own ships: a registered name, a loaded ship and no slewing
                // drive. Teammates' ships are flagged as registered for the viewer just like the
                // viewer's own.
                for (UUID mateUUID : teammateUUIDs) {
                    for (Map.Entry<Long, UUID> e : ownersById.entrySet()) {
                        long shipId = e.getKey();
                        UUID owner = e.getValue();
                        if (!mateUUID.equals(owner)) continue;

                        String regName = namesById.get(shipId);
                        if (regName == null || regName.isEmpty()) continue;

                        ServerShip shipObj = null;
                        for (ServerShip ss : ships) {
                            if (ss.getId() == shipId) { shipObj = ss; break; }
                        }
                        if (shipObj == null) continue;
                        if (isPseudoWithActiveDrive(shipObj)) continue;

                        Vector3dc shipPos = shipObj.getTransform().getPositionInWorld();
                        double sx = shipPos.x();
                        double sy = shipPos.y();
                        double sz = shipPos.z();
                        double mass = shipObj.getInertiaData().getMass();

                        double velocity = calcVelocity(player.m_20148_(), shipId, sx, sy, sz, nowMs);

                        String labelNameAlly = advancedDetection ? regName : null;
                        shipById.put(shipId, new ShipData(shipId, sx, sy, sz, mass, labelNameAlly, true, velocity));
                    }
                }
            }

            // Emit ally ships found online
            if (!allyShipIds.isEmpty()) {
                for (ServerShip shipObj : ships) {
                    long shipId = shipObj.getId();
                    if (allyShipIds.contains(shipId) && !shipById.containsKey(shipId)) {
                        if (isPseudoWithActiveDrive(shipObj)) continue;
                        Vector3dc shipPos = shipObj.getTransform().getPositionInWorld();
                        double sx = shipPos.x();
                        double sy = shipPos.y();
                        double sz = shipPos.z();
                        double mass = shipObj.getInertiaData().getMass();

                        double velocity = calcVelocity(player.m_20148_(), shipId, sx, sy, sz, nowMs);

                        String labelName = advancedDetection ? namesById.getOrDefault(shipId, null) : null;
                        shipById.put(shipId, new ShipData(shipId, sx, sy, sz, mass, labelName, true, velocity));
                    }
                }
            }

            // -------------------------
            // ENEMY ships noticeability logic
            // -------------------------
            if (advancedDetection) {
                // Config values
                double radarPower = 1.0;
                double scanSpeed = ModConfigHandler.COMMON.radarScanSpeed.get();
                double scanSpeedListening = ModConfigHandler.COMMON.radarScanSpeedListening.get();
                double baseTime = ModConfigHandler.COMMON.radarBaseScanTime.get();
                double maxRange = ModConfigHandler.COMMON.radarMaxRange.get();
                double deltaSeconds = 0.5;
                double decayMin = ModConfigHandler.COMMON.radarDetectionDecayRateMin.get();
                double decayMax = ModConfigHandler.COMMON.radarDetectionDecayRateMax.get();
                double minNoticeability = 0.1;
                double maxNoticeability = 2.0;
                double globalNoticeabilityMultiplier = ModConfigHandler.COMMON.radarGlobalNoticeabilityMultiplier.get();
                double massMin = ModConfigHandler.COMMON.radarNoticeabilityMassMin.get();
                double massMax = ModConfigHandler.COMMON.radarNoticeabilityMassMax.get();
                double massMultiplierMax = ModConfigHandler.COMMON.radarNoticeabilityMassMultiplier.get();
                double passiveDecayMultiplier = ModConfigHandler.COMMON.radarPassiveDecayMultiplier.get();

                boolean isActiveMode = radarMode == RadarScanMode.ACTIVE;
                boolean isPassiveMode = radarMode == RadarScanMode.PASSIVE;

                for (ServerShip ship : ships) {
                    long id = ship.getId();
                    // Id 0 is skipped, as are ships already placed as friendly.
                    if (id == 0 || shipById.containsKey(id)) continue;

                    // Hide/erase markers for ships with active slewing drive
                    if (isPseudoWithActiveDrive(ship)) {
                        // Dropping the record wipes accumulated detection, so once the drive stops
                        // the ship has to build up from zero again.
                        try { scanTracker.remove(id); } catch (Throwable ignored) {}
                        continue;
                    }

                    Vector3dc shipPos = ship.getTransform().getPositionInWorld();
                    double sx = shipPos.x();
                    double sy = shipPos.y();
                    double sz = shipPos.z();
                    double mass = ship.getInertiaData().getMass();

                    // Velocity is sampled before the range check, so even out-of-range ships keep
                    // updating this viewer's position cache.
                    double velocity = calcVelocity(player.m_20148_(), id, sx, sy, sz, nowMs);

                    RadarScanTracker.ScanRecord rec = scanTracker.getOrCreate(id);

                    // Mass multiplier (linear interpolation)
                    double massMultiplier = 1.0;
                    // Example with massMin 1000, massMax 5000 and a multiplier of 3: mass 3000
                    // gives interp 0.5 and 2.0, while mass 8000 is capped at interp 1.0 and gives
                    // 3.0. Mass at or below massMin keeps 1.0. If massMax is not above massMin,
                    // any mass over massMin gets the full multiplier.
                    if (mass > massMin) {
                        double interp = (massMax > massMin) ? Math.min(1.0, (mass - massMin) / (massMax - massMin)) : 1.0;
                        massMultiplier = 1.0 + interp * (massMultiplierMax - 1.0);
                    }

                    // Velocity multiplier:
                    // 0-1 m/s: x1.0
                    // 1-20 m/s: x1.0..x1.2 (linear)
                    // 20-50 m/s: x1.2..x2.0 (linear)
                    // 50+ m/s: x2.0 (cap)
                    double velocityMultiplier;
                    // Example: 35 m/s gives k 0.5 and a multiplier of 1.6; 10 m/s gives k ≈ 0.474
                    // and ≈ 1.095. The bands meet at their edges, so the curve has no jumps.
                    if (velocity >= 50.0) {
                        velocityMultiplier = 2.0;
                    } else if (velocity >= 20.0) {
                        double k = (velocity - 20.0) / 30.0; // 0..1 for 20..50
                        velocityMultiplier = 1.2 + k * (2.0 - 1.2); // 1.2 -> 2.0
                    } else if (velocity >= 1.0) {
                        double k = (velocity - 1.0) / 19.0; // 0..1 for 1..20
                        velocityMultiplier = 1.0 + k * (1.2 - 1.0); // 1.0 -> 1.2
                    } else {
                        velocityMultiplier = 1.0; // no effect under 1 m/s
                    }

                    // The record's base value is scaled by the global, mass and velocity factors,
                    // then clamped. Example: base 1.0, global 1.0, mass 2.0 and velocity 1.6 give
                    // 3.2, clamped to 2.0.
                    double noticeability = rec.noticeability * globalNoticeabilityMultiplier * massMultiplier * velocityMultiplier;
                    if (noticeability < minNoticeability) noticeability = minNoticeability;
                    if (noticeability > maxNoticeability) noticeability = maxNoticeability;

                    // Straight-line distance from the radar. Under advancedDetection the radar
                    // position is never null, so the MAX_VALUE branch only guards.
                    double distance = radarWorldPos == null ? Double.MAX_VALUE :
                            Math.sqrt(Math.pow(sx - radarWorldPos.f_82479_, 2) +
                                    Math.pow(sy - radarWorldPos.f_82480_, 2) +
                                    Math.pow(sz - radarWorldPos.f_82481_, 2));
                    // Leaving range drops the record, so detection starts over if the ship comes
                    // back.
                    if (distance > maxRange) {
                        scanTracker.remove(id);
                        continue;
                    }

                    // Decay falls linearly as noticeability rises: 0.1 gives decayMax and 2.0
                    // gives decayMin. Example: decayMin 0.05, decayMax 0.25 and noticeability 1.05
                    // give a fraction of 0.5 and a decay of 0.15. Only the lower bound is clamped.
                    double decayRate = decayMax - (noticeability - minNoticeability) / (maxNoticeability - minNoticeability) * (decayMax - decayMin);
                    if (decayRate < decayMin) decayRate = decayMin;

                    // Non-active modes use the passive decay multiplier
                    if (!isActiveMode) {
                        // PASSIVE, and any other mode that is not ACTIVE, scales decay by the
                        // configured passive factor.
                        decayRate *= passiveDecayMultiplier;
                    }

                    if (isActiveMode) {
                        // ACTIVE: use scanSpeed; gain more if this enemy ship has its own ACTIVE radar (consistent leak/awareness)
                        double scanSpeedTotal = scanSpeed;
                        if (ACTIVE_SHIPS_WITH_ACTIVE_RADAR.containsKey(id)) {
                            scanSpeedTotal += scanSpeedListening;
                        }
                        // Example: noticeability 1.0, distance 200, total speed 100 and baseTime 2
                        // give 1/(2+2) = 0.25 per second. Against a decay of 0.15, each call adds
                        // 0.05, so from zero the ship shows on the 21st call (1.05 > 1.0). A
                        // listening bonus raises the speed and shrinks the distance term.
                        double scanRate = (noticeability * radarPower) / (distance / scanSpeedTotal + baseTime);
                        if (scanRate > decayRate) {
                            // The accumulator stays within 0 to 2 while the threshold is 1.0. A
                            // fully built-up ship therefore stays shown for a while after
                            // conditions worsen: at a net loss of 0.05 per call, dropping from 2.0
                            // to 1.0 takes 20 calls.
                            rec.accumulator = Math.min(2.0, rec.accumulator + (scanRate - decayRate) * deltaSeconds);
                        } else {
                            rec.accumulator = Math.max(0.0, rec.accumulator - (decayRate - scanRate) * deltaSeconds);
                        }
                        rec.isDetected = rec.accumulator > 1.0;
                        if (rec.isDetected) {
                            // Detected ships carry the fixed label "ENEMY" and the flag false,
                            // which sets them apart from friendly markers.
                            shipById.put(id, new ShipData(id, sx, sy, sz, mass, "ENEMY", false, velocity));
                        }
                    } else if (isPassiveMode) {
                        // Passive: gain only if the TARGET is actively scanning (has powered ACTIVE radar)
                        boolean enemyRadarActive = ACTIVE_SHIPS_WITH_ACTIVE_RADAR.containsKey(id);
                        double scanRateListening = 0.0;
                        if (enemyRadarActive) {
                            scanRateListening = (noticeability * radarPower) / (distance / scanSpeedListening + baseTime);
                            if (scanRateListening > decayRate) {
                                rec.accumulator = Math.min(2.0, rec.accumulator + (scanRateListening - decayRate) * deltaSeconds);
                            } else {
                                rec.accumulator = Math.max(0.0, rec.accumulator - (decayRate - scanRateListening) * deltaSeconds);
                            }
                        } else {
                            // no leak and no own emission -> decays
                            rec.accumulator = Math.max(0.0, rec.accumulator - decayRate * deltaSeconds);
                        }
                        rec.isDetected = rec.accumulator > 1.0;
                        if (rec.isDetected) {
                            // In passive mode, keep coordinates/mass/velocity but label as ENEMY (no name)
                            shipById.put(id, new ShipData(id, sx, sy, sz, mass, "ENEMY", false, velocity));
                        }
                    } else {
                        // OFF or others (should not be reached due to advancedDetection gate)
                        rec.accumulator = Math.max(0.0, rec.accumulator - decayRate * deltaSeconds);
                        rec.isDetected = false;
                    }
                }

                // -------------------------
                // ENEMY players logic
                // -------------------------
                for (ServerPlayer other : level.m_6907_()) {
                    if (other == player || other.m_5833_() || !other.m_6084_()) continue;
                    RadarPlayerScanTracker.PlayerScanRecord rec = playerTracker.getOrCreate(other.m_20148_());
                    double px = other.m_20185_();
                    double py = other.m_20186_();
                    double pz = other.m_20189_();
                    double distance = radarWorldPos == null ? Double.MAX_VALUE :
                            Math.sqrt(Math.pow(px - radarWorldPos.f_82479_, 2) +
                                    Math.pow(py - radarWorldPos.f_82480_, 2) +
                                    Math.pow(pz - radarWorldPos.f_82481_, 2));
                    if (distance > maxRange) {
                        playerTracker.remove(other.m_20148_());
                        continue;
                    }
                    // Players have no noticeability, so the rate is radarPower alone over the
                    // distance term; decay always starts from decayMax. Example: distance 100,
                    // scanSpeed 100 and baseTime 2 give 1/3 ≈ 0.333 per second.
                    double scanRate = radarPower / (distance / scanSpeed + baseTime);
                    double decayRate = ModConfigHandler.COMMON.radarDetectionDecayRateMax.get();
                    if (!isActiveMode) {
                        decayRate *= ModConfigHandler.COMMON.radarPassiveDecayMultiplier.get();
                    }
                    if (isActiveMode) {
                        if (scanRate > decayRate) {
                            rec.accumulator = Math.min(2.0, rec.accumulator + (scanRate - decayRate) * deltaSeconds);
                        } else {
                            rec.accumulator = Math.max(0.0, rec.accumulator - (decayRate - scanRate) * deltaSeconds);
                        }
                        rec.isDetected = rec.accumulator > 1.0;
                        if (rec.isDetected) {
                            detectedPlayers.add(new PlayerRadarData(
                                    other.m_20148_(),
                                    other.m_20185_(),
                                    other.m_20186_(),
                                    other.m_20189_(),
                                    other.m_36316_().getName()
                            ));
                        }
                    } else {
                        rec.accumulator = Math.max(0.0, rec.accumulator - decayRate * deltaSeconds);
                        rec.isDetected = rec.accumulator > 1.0;
                        if (rec.isDetected) {
                            detectedPlayers.add(new PlayerRadarData(
                                    other.m_20148_(),
                                    other.m_20185_(),
                                    other.m_20186_(),
                                    other.m_20189_(),
                                    other.m_36316_().getName()
                            ));
                        }
                    }
                }
            } else {
                // Losing advanced detection resets both trackers; friendly markers are still sent
                // below without names.
                scanTracker.clear();
                playerTracker.clear();
                ENEMY_SCAN_TRACKERS.remove(player.m_20148_());
                PLAYER_SCAN_TRACKERS.remove(player.m_20148_());
            }

            // Sends a copy of the collected ships, in HashMap iteration order, together with the
            // detected players.
            NETWORK.sendTo(
                    new ShipMarkersPacket(new ArrayList<>(shipById.values()), radarWorldPos, detectedPlayers),
                    player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT
            );
        } catch (Exception ignored) {}
    }

    /**
     * Walks every level and every player in it. Players with no interface energy get an empty
     * packet and lose their trackers right here; everyone else goes through sendShipScanUpdate,
     * which works out the radar state again itself.
     */
    public static void updateAllRadars() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerLevel level : server.m_129785_()) {
            // The predicate accepts every player in the level.
            for (ServerPlayer player : level.m_8795_(p -> true)) {
                boolean interfaceHasEnergy = hasRadarInterfaceWithEnergy(player);
                BlockPos radarPos = getRadarBlockPosFromInterface(player);
                Vec3 radarWorldPos = radarPos != null && level.m_46749_(radarPos) ? getRadarWorldPos(level, radarPos) : null;
                boolean radarPowered = false;
                if (radarPos != null && level.m_46749_(radarPos)) {
                    BlockState state = level.m_8055_(radarPos);
                    radarPowered = state.m_60734_() instanceof RadarBlock && state.m_61143_(RadarBlock.POWERED);
                }
                RadarScanMode radarMode = RadarModePacket.getPlayerRadarMode(player.m_20148_());
                boolean advancedDetection = interfaceHasEnergy && radarPowered && radarWorldPos != null && radarMode != RadarScanMode.OFF;

                if (!interfaceHasEnergy) {
                    NETWORK.sendTo(new ShipMarkersPacket(Collections.emptyList(), radarWorldPos, Collections.emptyList()),
                            player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
                    ENEMY_SCAN_TRACKERS.remove(player.m_20148_());
                    PLAYER_SCAN_TRACKERS.remove(player.m_20148_());
                } else {
                    sendShipScanUpdate(player, level);
                }
            }
        }
    }

    // Helper to compute velocity and update last-position cache
    private static double calcVelocity(UUID viewer, long shipId, double sx, double sy, double sz, long nowMs) {
        Map<Long, ShipPosTime> lastPositions = SHIP_LAST_POSITIONS.computeIfAbsent(viewer, k -> new HashMap<>());
        double velocity = 0.0;
        ShipPosTime last = lastPositions.get(shipId);
        if (last != null) {
            double dxv = sx - last.x;
            double dyv = sy - last.y;
            double dzv = sz - last.z;
            double dtv = (nowMs - last.timeMs) / 1000.0;
            if (dtv > 0.0) {
                velocity = Math.sqrt(dxv * dxv + dyv * dyv + dzv * dzv) / dtv;
            }
        }
        lastPositions.put(shipId, new ShipPosTime(sx, sy, sz, nowMs));
        return velocity;
    }

    /**
     * One immutable marker. A null name tells the client to hide the label; isRegisteredForPlayer
     * is true for own and allied ships and false for detected enemies.
     */
    public static class ShipData {
        public final long id;
        public final double x, y, z;
        public final double mass;
        public final String name; // null if should not be shown
        public final boolean isRegisteredForPlayer;
        public final double velocity;

        public ShipData(long id, double x, double y, double z, double mass, String name, boolean isRegisteredForPlayer, double velocity) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.mass = mass;
            this.name = name;
            this.isRegisteredForPlayer = isRegisteredForPlayer;
            this.velocity = velocity;
        }

        @Override
        public String toString() {
            return String.format("ShipData{id=%d, x=%.2f, y=%.2f, z=%.2f, mass=%.2f, name='%s', registered=%s, velocity=%.2f}",
                    id, x, y, z, mass, name, isRegisteredForPlayer, velocity);
        }
    }

    /**
     * One detected player: UUID, world position and profile name, as sent in ShipMarkersPacket.
     */
    public static class PlayerRadarData {
        public final UUID uuid;
        public final double x, y, z;
        public final String name;

        public PlayerRadarData(UUID uuid, double x, double y, double z, String name) {
            this.uuid = uuid;
            this.x = x;
            this.y = y;
            this.z = z;
            this.name = name;
        }
    }

    /**
     * One position sample for calcVelocity, with its time in milliseconds.
     */
    private static class ShipPosTime {
        public final double x, y, z;
        public final long timeMs;

        public ShipPosTime(double x, double y, double z, long timeMs) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.timeMs = timeMs;
        }
    }

    /**
     * Keys that are not UUIDs are skipped, and a resolved id of 0 counts as an empty slot. If two
     * owners' slots resolve to the same ship, the owner visited later in HashMap order wins.
     */
    private static Map<Long, UUID> buildOwnersByShipId(ServerLevel level) {
        Map<Long, UUID> map = new HashMap<>();
        Map all = DockyardSavedData.get(level).getAllDockyardsView();
        for (Object ownerObj : all.keySet()) {
            if (!(ownerObj instanceof UUID)) continue;
            UUID owner = (UUID) ownerObj;
            for (int i = 0; i < 2; i++) {
                long id = ShipRegistryService.resolveShipIdForSlot(level, owner, i);
                if (id != 0L) map.put(id, owner);
            }
        }
        return map;
    }

    private static Map<Long, String> buildRegisteredNamesByShipId(ServerLevel level) {
        Map<Long, String> map = new HashMap<>();
        Map all = DockyardSavedData.get(level).getAllDockyardsView();
        for (Object ownerObj : all.keySet()) {
            if (!(ownerObj instanceof UUID)) continue;
            UUID owner = (UUID) ownerObj;
            for (int i = 0; i < 2; i++) {
                String rn = ShipRegistryService.getSlotRegisteredName(level, owner, i);
                // Blank names and the placeholder "SET SHIP NAME", in any case, count as
                // unregistered. Such ships get no name here, and the own-ship and teammate loops
                // then skip them.
                if (rn == null || rn.isBlank() || "SET SHIP NAME".equalsIgnoreCase(rn)) continue;
                long id = ShipRegistryService.resolveShipIdForSlot(level, owner, i);
                if (id != 0L) map.put(id, rn);
            }
        }
        return map;
    }

    // Global registry helpers
    public static void registerOrUpdateRadar(ServerLevel level, BlockPos pos, UUID id, RadarBlockEntity be) {
        if (id == null) return;
        RADAR_REGISTRY.put(id, new RadarRegistryEntry(level.m_46472_().m_135782_(), pos.m_7949_(), be));
    }

    /**
     * Removes the registry entry for a UUID, if any; a null UUID does nothing.
     */
    public static void unregisterRadar(UUID id) {
        if (id == null) return;
        RADAR_REGISTRY.remove(id);
    }

    /**
     * Null when the UUID is unknown or registered in a different dimension than the player. If the
     * block entity is still referenced and its m_58901_ check is false, its own position is used;
     * otherwise the position stored at registration is.
     */
    private static BlockPos resolveRadarPosByUUID(ServerPlayer player, UUID id) {
        RadarRegistryEntry e = RADAR_REGISTRY.get(id);
        if (e == null) return null;
        // Check dimension
        if (!player.m_284548_().m_46472_().m_135782_().equals(e.dimension)) return null;
        RadarBlockEntity be = e.beRef.get();
        if (be != null && !be.m_58901_()) {
            BlockPos bePos = be.m_58899_();
            if (bePos != null) return bePos;
        }
        return e.pos;
    }

    /**
     * Entry value for RADAR_REGISTRY: dimension id, stored position and a weak reference to the
     * live block entity.
     */
    private static class RadarRegistryEntry {
        final ResourceLocation dimension;
        final BlockPos pos;
        final WeakReference<RadarBlockEntity> beRef;

        RadarRegistryEntry(ResourceLocation dim, BlockPos pos, RadarBlockEntity be) {
            this.dimension = dim;
            this.pos = pos;
            this.beRef = new WeakReference<>(be);
        }
    }

    // Query VS ship mass at the given block position on server
    private static double queryShipMassAt(ServerLevel level, BlockPos radarPos) {
        try {
            ServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(level, radarPos);
            if (ship == null || ship.getInertiaData() == null) return 0.0;
            return ship.getInertiaData().getMass();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    // Helper: detect pseudo-ship driven by a slewing drive transform provider
    private static boolean isPseudoWithActiveDrive(ServerShip ship) {
        try {
            ServerShipTransformProvider tp = ship.getTransformProvider();
            return (tp instanceof SlewingDriveAttachment);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
