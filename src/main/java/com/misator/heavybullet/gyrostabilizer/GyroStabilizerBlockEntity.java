/*
 * Stores energy for a gyro stabilizer block, offers it as the Forge energy capability, and runs a
 * two-stage activation each tick together with GyroStabilizerManager. In serverTick the block
 * works out a mass-based drain as if it were the ship's only gyro. If the checks pass, it
 * registers its position with the manager and sets isRegisteredThisTick. At the end of the server
 * tick the manager calls onGyroCountUpdate with the number of registered gyros on that ship. The
 * block then recomputes the drain with that count, pays it, and registers for force only if it
 * could pay. The POWERED block state mirrors the outcome and drives the rotor animation.
 */
package com.misator.heavybullet.gyrostabilizer;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public class GyroStabilizerBlockEntity extends BlockEntity implements ICapabilityProvider, IEnergyStorage {
    /**
     * Stored energy, kept in NBT under ENERGY_KEY; receiveEnergy caps it at the configured
     * maximum, but loading and setEnergy do not.
     */
    private int energy;
    private static final String ENERGY_KEY = "Energy";
    /**
     * Hands out this block entity itself; reviveCaps must build a new one because an invalidated
     * LazyOptional stays empty.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> this);

    // Cache for mass check to avoid expensive VS2 calls every tick
    private double cachedShipMass = 0;
    /**
     * Wall-clock millisecond time of the last mass refresh; starting at 0 makes the first
     * getShipMass call always query the ship.
     */
    private long lastMassCheck = 0;
    /**
     * Compared against System.currentTimeMillis, so the cache lifetime does not depend on the tick
     * rate.
     */
    private static final long MASS_CACHE_TIME = 1000; // Check mass every 1 second, not every tick!

    // Потребление после пересчета количества гиростабов корабля
    private int currentActiveGyros = 1;
    /**
     * Set by serverTick, then read and cleared by onGyroCountUpdate, so a block that failed the
     * serverTick checks in this tick is forced unpowered.
     */
    private boolean isRegisteredThisTick = false; // Флаг регистрации в текущем тике

    public GyroStabilizerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.GYRO_STABILIZER_BLOCK_ENTITY.get(), pos, state);
        this.energy = 0;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.energy = tag.m_128451_(ENERGY_KEY);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(ENERGY_KEY, this.energy);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> this);
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // The energy capability is offered on every side, including a null side; other
        // capabilities go to the base class.
        if (cap == ForgeCapabilities.ENERGY) {
            return energyCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        int maxEnergy = ModConfigHandler.COMMON.gyroStabilizerMaxEnergy.get();
        // Takes at most the room left below the configured maximum, e.g. max 10000, energy 9900,
        // maxReceive 500 gives 100; max(0, …) stops a negative result when stored energy is
        // already over a lowered maximum.
        int toReceive = Math.max(0, Math.min(maxReceive, maxEnergy - energy));
        if (!simulate && toReceive > 0) {
            energy += toReceive;
            m_6596_();
        }
        return toReceive;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        // Never takes more than is stored: with energy 30 and maxExtract 100 it returns 30 and
        // leaves 0.
        int toExtract = Math.min(maxExtract, energy);
        if (!simulate && toExtract > 0) {
            energy -= toExtract;
            m_6596_();
        }
        return toExtract;
    }

    @Override
    public int getEnergyStored() {
        return energy;
    }

    @Override
    public int getMaxEnergyStored() {
        return ModConfigHandler.COMMON.gyroStabilizerMaxEnergy.get();
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    public int getEnergy() {
        return energy;
    }

    public void setEnergy(int energy) {
        // Stored as given, with no clamp to zero or to the configured maximum.
        this.energy = energy;
        m_6596_();
    }

    /**
     * Оптимизированный метод с кэшированием массы корабля
     */
    public double getShipMass() {
        long now = System.currentTimeMillis();
        // Inside the window the cached value is returned even if the block has since left or
        // joined a ship.
        if (now - lastMassCheck < MASS_CACHE_TIME) {
            return cachedShipMass;
        }

        // Обновляем кэш массы
        lastMassCheck = now;
        // Reset before the lookup, so a block off any ship, or a ship without inertia data, caches
        // mass 0.
        cachedShipMass = 0.0;

        if (m_58904_() instanceof ServerLevel serverLevel) {
            LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(serverLevel, m_58899_());
            if (ship != null && ship.getInertiaData() != null) {
                cachedShipMass = ship.getInertiaData().getMass();
            }
        }

        return cachedShipMass;
    }

    /**
     * Оптимизированный тиковый обработчик для энергетического потребления и состояния
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, GyroStabilizerBlockEntity be) {
        if (level.f_46443_) {
            return;
        }

        if (!(level instanceof ServerLevel serverLevel)) return;

        LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(serverLevel, pos);

        // 1. Энергопотребление
        double mass = be.getShipMass();
        double baseEnergy = ModConfigHandler.COMMON.gyroStabilizerBaseEnergyPerTick.get();
        double maxEnergy = ModConfigHandler.COMMON.gyroStabilizerMaxEnergyPerTick.get();
        double massThreshold = ModConfigHandler.COMMON.gyroStabilizerMassThreshold.get();
        double stabilizerPerMass = ModConfigHandler.COMMON.gyroStabilizerStabilizerPerMass.get();
        double effectExponent = ModConfigHandler.COMMON.gyroStabilizerEffectExponent.get();

        double energyPerTick;
        // Below the threshold the drain rises linearly from base to max; with base 10, max 100,
        // threshold 1000 and mass 500, f is 0.5 and the drain is 55.
        if (mass <= massThreshold) {
            double f = Math.max(0.0, Math.min(1.0, mass / massThreshold));
            energyPerTick = baseEnergy + (maxEnergy - baseEnergy) * f;
        } else {
            // Above the threshold the cost grows with the gyros the mass calls for, assuming this
            // block is the only one; with stabilizerPerMass 500, mass 2000 and exponent 1,
            // neededGyros is 3, effectScale is 1/3 and the drain is 300.
            double neededGyros = (mass - massThreshold) / stabilizerPerMass + 1.0;
            double effectScale = Math.min(1.0, Math.pow(1.0 / neededGyros, effectExponent));
            // The floor keeps the division finite when the power drives the scale to zero.
            if (effectScale < 1e-6) effectScale = 1e-6;
            energyPerTick = maxEnergy / effectScale;
        }

        // Rounded up, so 54.2 becomes a drain of 55.
        int drain = (int) Math.ceil(energyPerTick);

        // 2. Отслеживание состояния (POWERED)
        boolean shouldBePowered = false;

        // Требования:
        // - Корабль существует
        // - Блок получает редстоун-сигнал
        // - Достаточно энергии для предстоящего потребления
        if (ship != null && level.m_276867_(pos) && be.energy >= drain) {
            // Only a pre-check against the single-gyro cost; no energy is taken here, and payment
            // happens in onGyroCountUpdate.
            shouldBePowered = true;
            be.isRegisteredThisTick = true; // Помечаем, что зарегистрировались
            // Регистрация гиростаба в менеджере
            GyroStabilizerManager.getInstance().registerActiveGyro(ship, pos);
        } else {
            be.isRegisteredThisTick = false;
        }

        // Оптимизация изменения состояния блока
        BlockState st = level.m_8055_(pos);
        // Writes only when POWERED exists and differs, avoiding a block update every tick; flag 2
        // updates clients without notifying neighbours.
        if (st.m_61138_(GyroStabilizerBlock.POWERED) && st.m_61143_(GyroStabilizerBlock.POWERED) != shouldBePowered) {
            level.m_7731_(pos, st.m_61124_(GyroStabilizerBlock.POWERED, shouldBePowered), 2);
        }
    }

    /**
     * Callback-метод, вызываемый GyroStabilizerManager для обновления потребления
     */
    public void onGyroCountUpdate(int totalActiveGyros, LoadedServerShip ship) {
        // Если мы не зарегистрировались в serverTick, то не должны потреблять энергию и быть активными
        if (!isRegisteredThisTick) {
            setPowered(false); // Убеждаемся, что POWERED=false, если он случайно был true
            return;
        }

        // The count includes every block on this ship that registered in serverTick, including
        // ones that may then fail to pay.
        this.currentActiveGyros = totalActiveGyros;
        double mass = this.getShipMass();

        // Пересчет энергопотребления с учётом числа активных гиростабов
        double baseEnergy = ModConfigHandler.COMMON.gyroStabilizerBaseEnergyPerTick.get();
        double maxEnergy = ModConfigHandler.COMMON.gyroStabilizerMaxEnergyPerTick.get();
        double massThreshold = ModConfigHandler.COMMON.gyroStabilizerMassThreshold.get();
        double stabilizerPerMass = ModConfigHandler.COMMON.gyroStabilizerStabilizerPerMass.get();
        double effectExponent = ModConfigHandler.COMMON.gyroStabilizerEffectExponent.get();

        double energyPerTick;
        if (mass <= massThreshold) {
            double f = Math.max(0.0, Math.min(1.0, mass / massThreshold));
            energyPerTick = baseEnergy + (maxEnergy - baseEnergy) * f;
        } else {
            double neededGyros = (mass - massThreshold) / stabilizerPerMass + 1.0;
            // With the real count the scale becomes count over needed, capped at 1; in the earlier
            // example, three registered gyros each pay just 100, and extra gyros never lower it
            // further.
            double effectScale = Math.min(1.0, Math.pow((double) totalActiveGyros / neededGyros, effectExponent));
            if (effectScale < 1e-6) effectScale = 1e-6;
            energyPerTick = maxEnergy / effectScale;
        }

        int drain = (int) Math.ceil(energyPerTick);

        // If the recomputed drain is more than is stored, nothing is taken and the block gets no
        // force this tick.
        if (this.energy >= drain) {
            this.energy -= drain;
            m_6596_();
            // Регистрируем для получения силы с правильным количеством моторов
            GyroStabilizerManager.getInstance().finalRegisterActiveGyro(ship, m_58899_());
            setPowered(true);
        } else {
            setPowered(false);
        }

        // The block must pass serverTick again next tick to stay active.
        isRegisteredThisTick = false; // Сбрасываем флаг
    }

    private void setPowered(boolean powered) {
        // Acts only on the server with a level attached, and writes only when POWERED exists and
        // differs.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            BlockState state = this.f_58857_.m_8055_(f_58858_);
            if (state.m_61138_(GyroStabilizerBlock.POWERED) && state.m_61143_(GyroStabilizerBlock.POWERED) != powered) {
                this.f_58857_.m_7731_(f_58858_, state.m_61124_(GyroStabilizerBlock.POWERED, powered), 2);
            }
        }
    }

    // Угол поворота ротора для рендерера
    public float getRotationAngleFast(float partialTicks) {
        // Without a level there is no time source, so the rotor rests at 0.
        if (this.f_58857_ == null) return 0f;

        BlockState state = m_58900_();
        boolean powered = state.m_61138_(GyroStabilizerBlock.POWERED) &&
                state.m_61143_(GyroStabilizerBlock.POWERED);

        if (!powered) return 0f;

        // Упрощенный расчет угла (без getShipMass() в рендерере)
        long time = this.f_58857_.m_46467_();
        float speed = 120.0f; // Фиксированная скорость для клиента
        // Advances 120 degrees per tick, one turn every three ticks; time 7 with partialTicks 0.5
        // gives 900 mod 360, which is 180.
        return (float) (((double) time + partialTicks) * speed % 360.0);
    }
}
