// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.commands.CommandSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;

/**
 * State lives in plain fields rather than synced entity data, and every partial-tick argument is
 * ignored, where Minecraft interpolates between the previous and current tick.
 */
public abstract class Entity extends CapabilityProvider<Entity> implements CommandSource {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final RandomSource random = RandomSource.m_216327_();
    private Vec3 pos = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private boolean noGravity, silent, invulnerable, invisible, shiftKeyDown, sprinting;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    protected final SynchedEntityData f_19804_;
    public float f_19859_;
    public boolean f_19864_;
    public float f_19789_;
    public boolean f_19794_;
    public int f_19797_;
    public boolean f_19812_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public abstract Packet<ClientGamePacketListener> m_5654_();

    /**
     * Empty here; Minecraft's tick runs the base entity update, such as fire, portals and fluids.
     */
    public void m_8119_() {
    }

    public Level m_9236_() {
        return level;
    }

    public void m_284535_(Level level) {
        this.level = level;
    }

    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel sl ? sl.m_7654_() : null;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public RandomSource m_217043_() {
        return random;
    }

    public String m_20149_() {
        return m_20148_().toString();
    }

    @Override
    public void m_213846_(Component message) {
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    public net.minecraft.commands.CommandSourceStack m_20203_() {
        return new net.minecraft.commands.CommandSourceStack(this, m_20182_(), level instanceof ServerLevel sl ? sl : null, m_8088_(), this);
    }

    protected int m_8088_() {
        return 0;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Vec3 m_20182_() {
        return pos;
    }

    public Vec3 m_20318_(float partialTicks) {
        return pos;
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public double m_20185_() {
        return pos.f_82479_;
    }

    public double m_20186_() {
        return pos.f_82480_;
    }

    public double m_20189_() {
        return pos.f_82481_;
    }

    public void m_6034_(double x, double y, double z) {
        this.pos = new Vec3(x, y, z);
    }

    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 v) {
        this.deltaMovement = v;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public float m_20206_() {
        return type == null ? 1.8F : type.height;
    }

    public float m_20205_() {
        return type == null ? 0.6F : type.width;
    }

    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    public AABB m_20191_() {
        double w = (type == null ? 0.6F : type.width) / 2.0;
        return new AABB(pos.f_82479_ - w, pos.f_82480_, pos.f_82481_ - w, pos.f_82479_ + w, pos.f_82480_ + m_20206_(), pos.f_82481_ + w);
    }

    public Vec3 m_20299_(float partialTicks) {
        return new Vec3(pos.f_82479_, pos.f_82480_ + m_20192_(), pos.f_82481_);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    public Vec3 m_20252_(float partialTicks) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Direction m_6350_() {
        int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return new Direction[]{Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[i];
    }

    // onGround: the block just under the feet is not air.
    public boolean m_20096_() {
        // Minecraft keeps this as a flag set by movement collisions instead of probing the block
        // below.
        return !m_9236_().m_8055_(BlockPos.m_274561_(m_20185_(), m_20186_() - 1.0E-3, m_20189_())).m_60795_();
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_20254_(int seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_20159_() {
        return false;
    }

    public Entity m_20202_() {
        return null;
    }

    /**
     * Returns true for any hit on a live, vulnerable entity, where Minecraft's base hurt returns
     * false; LivingEntity relies on this true to go on.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        return !invulnerable && !m_213877_();
    }

    /**
     * A fresh DamageSources on each call, where Minecraft returns the level's shared one.
     */
    public DamageSources m_269291_() {
        return new DamageSources();
    }

    public Component m_7755_() {
        return Component.m_237113_(type == null ? getClass().getSimpleName() : type.name);
    }

    public boolean m_6084_() {
        return removalReason == null;
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /**
     * A later call overwrites the reason, where Minecraft keeps the first one and notifies the
     * level.
     */
    public void m_142687_(RemovalReason reason) {
        this.removalReason = reason;
    }

    public Level level() {
        return m_9236_();
    }

    public Vec3 position() {
        return m_20182_();
    }

    public double m_20188_() {
        return m_20186_() + m_20192_();
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public double m_20280_(Entity other) {
        return pos.m_82557_(other.pos);
    }

    public double m_20275_(double x, double y, double z) {
        return pos.m_82557_(new Vec3(x, y, z));
    }

    public boolean isShiftKeyDown() {
        return m_6144_();
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
