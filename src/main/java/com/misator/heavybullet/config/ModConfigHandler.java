/*
 * Declares the mod's shared configuration as one Forge config spec. The static block creates a
 * ForgeConfigSpec.Builder, and the Common constructor registers every option on it. build() then
 * freezes the builder into COMMON_SPEC. Each public final field of Common is a typed handle (int,
 * double, boolean or string list) whose key, default, allowed range and file comment are fixed
 * here, while the live value comes from the loaded config file. The constructor groups keys into
 * sections with push/pop pairs, so a key's full path is its enclosing section names plus its own
 * name. Readers reach a setting as ModConfigHandler.COMMON.<field> and call get() on it.
 */
package com.misator.heavybullet.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

/**
 * Holds no instance state. Both public members are static and are assigned once, in the static
 * initializer, so they exist as soon as the class is initialized, before any config file has been
 * read.
 */
public class ModConfigHandler {

    /**
     * The finished specification that lists every key, default, range and comment defined by
     * Common. Forge needs this object at registration to create, load and correct the config file.
     * Until that load happens, the handles in COMMON are not backed by file contents.
     */
    public static final ForgeConfigSpec COMMON_SPEC;
    /**
     * Typed handles into COMMON_SPEC. They are defined on the same builder that later produces
     * COMMON_SPEC, so each handle belongs to that spec and reads its value through it.
     */
    public static final Common COMMON;

    static {
        // Starts from a fresh builder whose section stack is empty, so the first push in the
        // Common constructor opens a top-level section.
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Common must be constructed before build(). A key has to be defined on the builder before
        // the spec is built, or it would be absent from COMMON_SPEC.
        COMMON = new Common(builder);
        // Produces the spec from everything defined so far. Nothing is defined on this builder
        // after this line, so the set of keys is fixed at this point.
        COMMON_SPEC = builder.build();
    }

    // Define config variables
    public static class Common {

        public final ForgeConfigSpec.IntValue teamsTeamSize;
        public final IntValue maxEnergy;
        public final IntValue energyPerTick;
        public final IntValue blockDockyardPackTime;
        public final IntValue radarBlockMaxEnergy;
        public final IntValue radarBlockPassiveEnergyPerTick;
        public final IntValue radarBlockActiveEnergyPerTick;
        public final IntValue radarBlockMinMassPassive;
        public final IntValue radarBlockMinMassActive;
        public final IntValue radarPassiveEnergyPerTick;
        public final IntValue radarActiveEnergyPerTick;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue radarScanSpeed;
        public final ForgeConfigSpec.DoubleValue radarScanSpeedListening;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue radarBaseScanTime;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue radarBaseVisibleTime;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue radarMaxRange;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue radarDetectionDecayRateMin;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue radarDetectionDecayRateMax;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue radarGlobalNoticeabilityMultiplier;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue radarPassiveDecayMultiplier;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue radarNoticeabilityMassMin;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue radarNoticeabilityMassMax;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue radarNoticeabilityMassMultiplier;
        public final ForgeConfigSpec.BooleanValue showArrowsForFriendly;
        public final ForgeConfigSpec.BooleanValue reloadShadersOnFirstWeaponEquip;
        public final ForgeConfigSpec.BooleanValue pointBlankAimingMixinsEnabled;

        public final ForgeConfigSpec.IntValue gyroStabilizerMaxEnergy;
        public final ForgeConfigSpec.DoubleValue gyroStabilizerBaseEnergyPerTick;
        public final ForgeConfigSpec.DoubleValue gyroStabilizerMaxEnergyPerTick;
        public final ForgeConfigSpec.DoubleValue gyroStabilizerMassThreshold;
        public final ForgeConfigSpec.DoubleValue gyroStabilizerStabilizerPerMass;
        public final ForgeConfigSpec.DoubleValue gyroStabilizerEffectExponent;

        public final ForgeConfigSpec.BooleanValue playerBindingPickupCooldownEnabled;
        public final ForgeConfigSpec.IntValue playerBindingPickupCooldownSeconds;

        public final ForgeConfigSpec.IntValue dockyardSlotCooldownSeconds;
        public final ForgeConfigSpec.BooleanValue dockyardAllowItemMode;

        /**
         * String lists are declared as ConfigValue<List<? extends String>> because that is the
         * type defineList returns. get() yields the list as loaded and corrected from the file,
         * not the List.of default shown in the constructor.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> protectedSlotsDefaults;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> restrictedSlotsDefaults;

        // SophisticatedBackpacks slot expansion
        public final ForgeConfigSpec.IntValue sbpUpgradeSlotsBonus;
        // Clear energy/tank data when removing upgrade
        public final ForgeConfigSpec.BooleanValue sbpResetBatteryNbtOnRemove;
        public final ForgeConfigSpec.BooleanValue sbpResetTankNbtOnRemove;
        // Drop internal items for selected upgrades when removed
        public final ForgeConfigSpec.BooleanValue sbpDropUpgradeItemsOnGuiClose;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> sbpDropUpgradeItemsList;

        public final ForgeConfigSpec.ConfigValue<List<? extends String>> pbScannerIgnoredBlocks;
        public final ForgeConfigSpec.IntValue pbGlobalBlocksPerSecond;

        // ShipRepairer: energy-driven repair station
        public final ForgeConfigSpec.IntValue shipRepairerEnergyCapacity;
        public final ForgeConfigSpec.IntValue shipRepairerRepairEnergyPerTick;
        public final ForgeConfigSpec.IntValue shipRepairerRepairTickInterval;
        public final ForgeConfigSpec.IntValue shipRepairerCooldownSeconds;
        public final ForgeConfigSpec.IntValue shipRepairerStallTimeoutSeconds;

        public final ForgeConfigSpec.DoubleValue pbShipLockSeconds;
        public final ForgeConfigSpec.IntValue pbMissileLifetimeSeconds;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> pbBulletBreakableBlocks;

        public final ForgeConfigSpec.DoubleValue parcoolMinRollFallBlocks;
        public final ForgeConfigSpec.DoubleValue parcoolChargeJumpMaxVerticalBoost;
        public final ForgeConfigSpec.BooleanValue parcoolBlockActionsWhileGliding;
        public final ForgeConfigSpec.BooleanValue parcoolBlockActionsWhileSitting;
        public final ForgeConfigSpec.BooleanValue parcoolVs2CompatEnabled;
        public final ForgeConfigSpec.BooleanValue parcoolBlockWallActionsWhileOnGround;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> parcoolGroundGateActionClasses;

        public final ForgeConfigSpec.IntValue parcoolGliderStaminaPerTickDefault;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> parcoolGliderStaminaPerTickOverrides;

        public final ForgeConfigSpec.IntValue parcoolMeleeStaminaBaseCost;
        public final ForgeConfigSpec.DoubleValue parcoolMeleeStaminaDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue parcoolMeleeStaminaCooldownTicksMultiplier;

        // SlewingDrive
        public final ForgeConfigSpec.DoubleValue slewingDriveMaxSpinDegPerSec;
        public final ForgeConfigSpec.IntValue slewingDriveIdleAutoDisassembleSeconds;
        /**
         * Fallback-таймаут (сек) на случай, когда "идеальное" условие разборки не выполняется.
         */
        public final ForgeConfigSpec.IntValue slewingDriveDisassemblyFallbackSeconds;
        public final ForgeConfigSpec.IntValue slewingDriveAssemblyMaxBlocks;
        public final net.minecraftforge.common.ForgeConfigSpec.IntValue slewingDriveMaxChainDepth;
        public final net.minecraftforge.common.ForgeConfigSpec.IntValue slewingDriveMaxActiveChildrenPerParent;
        public final net.minecraftforge.common.ForgeConfigSpec.IntValue slewingDriveMaxChildrenPerChild;
        public final net.minecraftforge.common.ForgeConfigSpec.IntValue slewingDriveActivationCooldownSeconds;
        public final net.minecraftforge.common.ForgeConfigSpec.IntValue slewingDriveEnergyCapacity;
        // Сколько RF/IF списывает Slewing Drive за 1 тик, пока она реально крутит (не просто "включена" и стоит)
        public final net.minecraftforge.common.ForgeConfigSpec.IntValue slewingDriveActiveEnergyPerTick;
        // После ломания Slewing Drive: сколько секунд нельзя собирать новую
        public final net.minecraftforge.common.ForgeConfigSpec.IntValue slewingDriveReactivationCooldownSeconds;

        // Torque model scaling (physics)
        public final ForgeConfigSpec.IntValue slewingDriveSpinTorqueScale;
        public final ForgeConfigSpec.IntValue slewingDriveAxisFrictionScale;
        // Soft cap for AXIS motor acceleration
        public final ForgeConfigSpec.DoubleValue slewingDriveMaxMotorAngAccel;
        // Authoritative manual-seat block ids (registry names) allowed to aim Slewing Drive
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> slewingDriveManualSeatBlockIds;
        public final ForgeConfigSpec.IntValue slewingDriveAxisHoldTorqueScale;

        // HOLD mode conditions (physics/torque)
        public final ForgeConfigSpec.DoubleValue slewingDriveHoldEnableOmega;
        public final ForgeConfigSpec.DoubleValue slewingDriveHoldDampKd;

        public final ForgeConfigSpec.DoubleValue slewingDriveHoldBurnAngAccel;

        public final ForgeConfigSpec.BooleanValue slewingDriveAllowWorldAssemble;

        public final ForgeConfigSpec.BooleanValue ybtPlayerTabActiveOnCurios;

        public final ForgeConfigSpec.BooleanValue starterKitEnabled;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> starterKit;

        public final ForgeConfigSpec.BooleanValue randomRespawnEnabled;
        public final ForgeConfigSpec.IntValue randomRespawnMinDistance;
        public final ForgeConfigSpec.IntValue randomRespawnMaxDistance;
        public final ForgeConfigSpec.IntValue randomRespawnMaxTries;
        public final ForgeConfigSpec.IntValue randomRespawnTriesRadius;
        public final ForgeConfigSpec.IntValue randomRespawnAnchorRadius;
        public final ForgeConfigSpec.IntValue randomRespawnForceDelayTicks;
        public final ForgeConfigSpec.IntValue randomRespawnRespawnCooldownSeconds;

        // CryptidVX in HeavyBullet: DayTime-gated spawn
        public final ForgeConfigSpec.BooleanValue cryptidGuardEnabled;
        public final ForgeConfigSpec.IntValue cryptidNoSpawnAfterDayTime;
        public final ForgeConfigSpec.IntValue cryptidAllowSpawnAfterEveningTime;
        public final ForgeConfigSpec.BooleanValue cryptidGuardDebugLogs;

        public final ForgeConfigSpec.BooleanValue manGuardEnabled;
        public final ForgeConfigSpec.IntValue manStalkerSustainedLoSTicks15;
        public final ForgeConfigSpec.IntValue manHangSustainedLoSTicks15;
        public final ForgeConfigSpec.BooleanValue manDisableTimerAggro;
        public final ForgeConfigSpec.DoubleValue manStage2ApproachSpeed;
        public final ForgeConfigSpec.DoubleValue manStage2StopDistance;
        public final ForgeConfigSpec.IntValue manStage2NoLookDespawnMinutes;
        public final ForgeConfigSpec.DoubleValue manHideMinDistance;
        public final ForgeConfigSpec.DoubleValue manFarDespawnDistance;
        public final ForgeConfigSpec.DoubleValue manHideRunSpeed;
        public final ForgeConfigSpec.BooleanValue manHangOverrideEnabled;

        public final ForgeConfigSpec.BooleanValue manDebugLogs;
        public final ForgeConfigSpec.BooleanValue disablePotionParticles;


        public final ForgeConfigSpec.ConfigValue<List<? extends String>> backSlotRenderMappings;

        // Registry/overlay configuration: which `#groups` enable each feature
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> registryYbtTabsGroups;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> registryYbtTabsExtraFqcns;

        public final ForgeConfigSpec.ConfigValue<List<? extends String>> registryRestrictedButtonsGroups;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> registryRestrictedButtonsExtraFqcns;

        public final ForgeConfigSpec.ConfigValue<List<? extends String>> registryRestrictedIconsGroups;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> registryRestrictedIconsExtraFqcns;

        public final ForgeConfigSpec.ConfigValue<List<? extends String>> registryProtectedFramesGroups;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> registryProtectedFramesExtraFqcns;

        public final ForgeConfigSpec.ConfigValue<List<? extends String>> registryTrashSlotLayoutGroups;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> registryTrashSlotLayoutExtraFqcns;

        // NamelessTrinketsTweaks
        public final ForgeConfigSpec.IntValue creeperSenseCooldownSeconds;
        public final ForgeConfigSpec.DoubleValue tickTrinketPlayerDamagePercentage;
        public final ForgeConfigSpec.DoubleValue whatMagnetPullStrength;
        /**
         * Multiplier for ParCool max stamina while Nameless:speed_force is equipped.
         * Value 1.5 means +50% stamina.
         */
        public final ForgeConfigSpec.DoubleValue speedForceParcoolMaxStaminaMultiplier;
        /**
         * Multiplier for ParCool stamina recovery while Nameless:speed_force is equipped.
         * Value 1.25 means +25% recovery speed.
         */
        public final ForgeConfigSpec.DoubleValue speedForceParcoolStaminaRecoveryMultiplier;

        public final ForgeConfigSpec.BooleanValue sandwormSpawnExclusionEnabled;
        public final ForgeConfigSpec.IntValue sandwormSpawnExclusionRadius;
        public final ForgeConfigSpec.BooleanValue sandwormBoostDesertSpawn;
        public final ForgeConfigSpec.BooleanValue sandwormForceFillEnabled;
        public final ForgeConfigSpec.IntValue sandwormForceFillDelaySeconds;
        public final ForgeConfigSpec.DoubleValue sandwormForceFillChanceStage1;
        public final ForgeConfigSpec.DoubleValue sandwormForceFillChanceStage2;

        // Superior Shields augments loot injection (chest loot tables)
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> superiorShieldAugmentLootEntries;
        public final ForgeConfigSpec.BooleanValue superiorShieldAugmentLootEnabled;

        public final net.minecraftforge.common.ForgeConfigSpec.BooleanValue marbledMeleesEnabled;
        public final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> marbledMeleesOverrides;
        
        public final net.minecraftforge.common.ForgeConfigSpec.BooleanValue marbledArsenalEnabled;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue marbledArsenalArmorMultiplier;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue marbledArsenalToughnessMultiplier;
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue marbledArsenalKnockbackResMultiplier;
        public final net.minecraftforge.common.ForgeConfigSpec.ConfigValue<List<? extends String>> marbledArsenalMaterialOverrides;
        
        public final ForgeConfigSpec.BooleanValue marbledFirstAidEnabled;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> marbledFirstAidOverrides;

        // HookLauncher
        public final ForgeConfigSpec.IntValue hookLauncherMaxEnergy;
        public final ForgeConfigSpec.IntValue hookLauncherEnergyOnLaunch;
        public final ForgeConfigSpec.IntValue hookLauncherEnergyPerTickUse;
        public final ForgeConfigSpec.IntValue hookLauncherStaminaPullPerTickUse;
        public final ForgeConfigSpec.IntValue hookLauncherStaminaHoldPerTickUse;
        public final ForgeConfigSpec.BooleanValue hookLauncherDebug;
        public final ForgeConfigSpec.BooleanValue hookLauncherDebugVs2Raycast;
        public final ForgeConfigSpec.DoubleValue hookLauncherMaxRange;
        public final ForgeConfigSpec.DoubleValue hookLauncherForwardSpeed;
        public final ForgeConfigSpec.DoubleValue hookLauncherRetractSpeed;
        public final ForgeConfigSpec.DoubleValue hookLauncherPullSpeed;
        public final ForgeConfigSpec.DoubleValue hookLauncherHoldDistance;
        public final IntValue hookLauncherRetractFailsafeTicks;

        // Hook entity render scale
        public final ForgeConfigSpec.IntValue hookLauncherHookEntityScale;

        public final ForgeConfigSpec.DoubleValue hookLauncherChainCuriosStartOffsetX;
        public final ForgeConfigSpec.DoubleValue hookLauncherChainCuriosStartOffsetY;
        public final ForgeConfigSpec.DoubleValue hookLauncherChainCuriosStartOffsetZ;

        // Back-slot render offset (applied in HookLauncherOnPlayerLayer).
        public final ForgeConfigSpec.DoubleValue hookLauncherBackSlotOffsetX;
        public final ForgeConfigSpec.DoubleValue hookLauncherBackSlotOffsetY;
        public final ForgeConfigSpec.DoubleValue hookLauncherBackSlotOffsetZ;

        // Back-slot render rotation (degrees) (applied in HookLauncherOnPlayerLayer). Also used by chain start.
        public final ForgeConfigSpec.DoubleValue hookLauncherBackSlotRotXDeg;
        public final ForgeConfigSpec.DoubleValue hookLauncherBackSlotRotYDeg;
        public final ForgeConfigSpec.DoubleValue hookLauncherBackSlotRotZDeg;

        // Extra scaling for augment strength (read from augment baseMod)
        public final ForgeConfigSpec.DoubleValue hookLauncherAugmentPullSpeedMultiplierPerLevel;
        public final ForgeConfigSpec.DoubleValue hookLauncherAugmentMaxRangeMultiplierPerLevel;
        public final ForgeConfigSpec.DoubleValue hookLauncherAugmentForwardSpeedMultiplierPerLevel;
        public final ForgeConfigSpec.DoubleValue hookLauncherAugmentRetractSpeedMultiplierPerLevel;
        public final ForgeConfigSpec.DoubleValue hookLauncherAugmentMaxEnergyMultiplierPerLevel;
        public final ForgeConfigSpec.DoubleValue hookLauncherAugmentCooldownMultiplierPerLevel;

        // Upgrade scaling for MaxLength upgrade
        public final ForgeConfigSpec.DoubleValue hookLauncherMaxLengthUpgradeMaxRangeMultiplierPerLevel;
        public final ForgeConfigSpec.DoubleValue hookLauncherMaxLengthUpgradeForwardSpeedMultiplierPerLevel;

        // Upgrade scaling for Handles Ergonomics upgrade
        public final ForgeConfigSpec.IntValue hookLauncherHandlesErgonomicsEnergyPerTickUseReductionPerLevel;
        public final ForgeConfigSpec.IntValue hookLauncherHandlesErgonomicsStaminaPullPerTickUseReductionPerLevel;
        public final ForgeConfigSpec.IntValue hookLauncherHandlesErgonomicsStaminaHoldPerTickUseReductionPerLevel;

        public final ForgeConfigSpec.DoubleValue hookLauncherCooldownSeconds;
        public final ForgeConfigSpec.DoubleValue hookLauncherBackSlotScale;

        public final ForgeConfigSpec.BooleanValue vsAllowResetFailedAttachmentDeserializeGuard;

        // ShipWatch
        public final ForgeConfigSpec.BooleanValue shipWatchEnabled;
        public final ForgeConfigSpec.IntValue shipWatchScanIntervalTicks;
        public final ForgeConfigSpec.BooleanValue shipWatchDeleteBarrierOnlyEnabled;
        public final ForgeConfigSpec.BooleanValue shipWatchDeleteBelowEnabled;
        public final ForgeConfigSpec.IntValue shipWatchDeleteBelowY;
        public final ForgeConfigSpec.BooleanValue shipWatchDeleteAboveEnabled;
        public final ForgeConfigSpec.IntValue shipWatchDeleteAboveY;
        public final ForgeConfigSpec.BooleanValue shipWatchDeleteUnregisteredOnStartEnabled;

        // AutoHoist
        public final ForgeConfigSpec.IntValue autoHoistRedstoneHoldSeconds;

        public final ForgeConfigSpec.BooleanValue vsCollisionDbgEnabled;

        /**
         * Defines every option in file order. The sequence of push, define and pop calls here sets
         * the layout of the generated file. Every field is final, so the language requires each
         * one to be assigned exactly once in this constructor. Adding a field without assigning it
         * here will not compile.
         */
        public Common(ForgeConfigSpec.Builder builder) {
            // push splits its argument on dots only. Section names used later that contain slashes
            // or spaces, such as "Shaders/PointBlank" or "SBP Integration", therefore stay single
            // section names rather than nested paths.
            builder.push("Teams");

            // Worked example: the default of 5 gives slot 0 to the captain and slots 1 to 4 to
            // members or invites. The range 2..8 keeps room for the captain and at least one other
            // slot. A file value such as 12 is out of range and is corrected when the file is
            // loaded.
            teamsTeamSize = builder
                .comment("Team size (slots). Slot 0 is captain, 1..N-1 are members/invites.")
                .defineInRange("teamSize", 5, 2, 8);

            // Each push in this constructor is matched by a pop before the next section opens. A
            // missing pop would nest every later key under the previous section and change its
            // path. Existing files would then no longer match those keys, and the affected
            // settings would fall back to their defaults.
            builder.pop();

            builder.push("Flashlight");

            // The lower bound of 1000 keeps the capacity above zero. The key name maxEnergy is
            // also used in the HookLauncher section, but the paths Flashlight.maxEnergy and
            // HookLauncher.maxEnergy are distinct, so the two values are independent.
            maxEnergy = builder
                    .defineInRange("maxEnergy", 200_000, 1000, Integer.MAX_VALUE);

            // Zero is allowed. With the defaults, a full 200_000 store drained at 100 per tick
            // lasts 2000 ticks, which is 100 seconds at 20 game ticks per second.
            energyPerTick = builder
                    .defineInRange("energyPerTick", 100, 0, Integer.MAX_VALUE);

            builder.pop();

            builder.push("RadarBlock");

            // With the defaults and a 200_000 capacity, the passive draw of 10 per tick empties
            // the store in 20_000 ticks, while the active draw of 100 per tick empties it in 2000
            // ticks. That is ten times faster.
            radarBlockMaxEnergy = builder
                    .defineInRange("radarBlockMaxEnergy", 200_000, 1000, Integer.MAX_VALUE);
            radarBlockPassiveEnergyPerTick = builder
                    .defineInRange("radarBlockPassiveEnergyPerTick", 10, 0, Integer.MAX_VALUE);
            radarBlockActiveEnergyPerTick = builder
                    .defineInRange("radarBlockActiveEnergyPerTick", 100, 0, Integer.MAX_VALUE);
            // Passive and active mass minimums are separate keys, and each is range-checked on its
            // own. The spec does nothing to keep the passive minimum below the active one.
            radarBlockMinMassPassive = builder
                    .defineInRange("radarBlockMinMassPassive", 20_000, 0, Integer.MAX_VALUE);
            radarBlockMinMassActive = builder
                    .defineInRange("radarBlockMinMassActive", 30_000, 0, Integer.MAX_VALUE);

            builder.pop();

            builder.push("Dockyard");

            // The range 1..12_000 keeps the pack time above zero, so a file value of 0 is
            // corrected up to 1.
            blockDockyardPackTime = builder
                    .defineInRange("blockDockyardPackTime", 200, 1, 12_000);

            // Boolean keys use define(name, default). A file value that is not a boolean fails
            // validation and is replaced by the default false.
            dockyardAllowItemMode = builder
                    .define("dockyardAllowItemMode", false);

            builder.pop();

            // RadarInterface has its own per-tick costs, separate from RadarBlock's. Both sections
            // default to 10 passive and 100 active, but changing one section leaves the other
            // untouched.
            builder.push("RadarInterface");

            radarPassiveEnergyPerTick = builder.defineInRange("radarPassiveEnergyPerTick", 10, 0, Integer.MAX_VALUE);
            radarActiveEnergyPerTick  = builder.defineInRange("radarActiveEnergyPerTick", 100, 0, Integer.MAX_VALUE);

            builder.pop();

            builder.push("RadarScan");

            // The scan speed has a floor of 1.0, so it cannot be zero. The listening speed defined
            // next has a floor of 0.0, so only the listening speed can be set to zero.
            radarScanSpeed = builder
                    .defineInRange("radarScanSpeed", 20.0D, 1.0D, 1000.0D);

            radarScanSpeedListening = builder
                    .defineInRange("radarScanSpeedListening", 40.0D, 0.0D, 1000.0D);


            // The base scan time may be 0, but the visible time that follows has a floor of 1.0
            // and an upper bound of 120.0, so it can never be configured to zero.
            radarBaseScanTime = builder
                    .defineInRange("radarBaseScanTime", 1.0D, 0.0D, 60.0D);

            radarBaseVisibleTime = builder
                    .defineInRange("radarBaseVisibleTime", 10.0D, 1.0D, 120.0D);

            radarMaxRange = builder
                    .defineInRange("radarMaxRange", 2000.0D, 10.0D, 10000.0D);
            // The minimum and maximum decay rates are each checked against 0..1 independently.
            // Nothing in the spec stops a file from setting the minimum above the maximum.
            radarDetectionDecayRateMin = builder
                    .defineInRange("radarDetectionDecayRateMin", 0.005D, 0.0D, 1.0D);
            radarDetectionDecayRateMax = builder
                    .defineInRange("radarDetectionDecayRateMax", 0.1D, 0.0D, 1.0D);

            radarGlobalNoticeabilityMultiplier = builder
                    .defineInRange("radarGlobalNoticeabilityMultiplier", 1.0D, 0.01D, 100.0D);
            radarPassiveDecayMultiplier = builder
                    .defineInRange("radarPassiveDecayMultiplier", 4.0D, 1.0D, 100.0D);
            // The mass window defaults to 20_000..300_000, and its two ends have different upper
            // bounds (1_000_000 and 10_000_000). As with the decay rates, the ordering of minimum
            // and maximum is not checked here. The 20_000 default equals
            // radarBlockMinMassPassive's default, but the two are separate keys.
            radarNoticeabilityMassMin = builder
                    .defineInRange("radarNoticeabilityMassMin", 20_000D, 0.0D, 1_000_000D);
            radarNoticeabilityMassMax = builder
                    .defineInRange("radarNoticeabilityMassMax", 300_000D, 0.0D, 10_000_000D);
            radarNoticeabilityMassMultiplier = builder
                    .defineInRange("radarNoticeabilityMassMultiplier", 2.0D, 1.0D, 10.0D);
            // Defined while RadarScan is still open, so its path is
            // RadarScan.showArrowsForFriendly even though it is a boolean display switch.
            showArrowsForFriendly = builder.define("showArrowsForFriendly", false);

            builder.pop();

            // Because push splits only on dots, this opens one top-level section literally named
            // "Shaders/PointBlank", not a PointBlank table nested inside Shaders.
            builder.push("Shaders/PointBlank");

            reloadShadersOnFirstWeaponEquip = builder
                    .define("reloadShadersOnFirstWeaponEquip", true);

            // The text passed to comment() is written into the file directly above this key. Each
            // comment() call applies only to the define that immediately follows it.
            pointBlankAimingMixinsEnabled = builder
                    .comment("If false: disables HeavyBullet PointBlank mixins that adjust aiming zoom and scope overlay (vanilla PointBlank behavior).")
                    .define("pointBlankAimingMixinsEnabled", true);

            builder.pop();

            builder.push("Particles");

            // Defaults to true, so effect particles are off out of the box unless the file sets
            // this to false.
            disablePotionParticles = builder
                    .comment("Disable particles from potion effects and similar effect particles (ambient/entity/spell/instant).")
                    .define("disablePotionParticles", true);

            builder.pop();

            builder.push("GyroStabilizer");

            // The capacity is an int with a floor of 1_000, while the two per-tick costs that
            // follow are doubles in 1..10_000. Fractional per-tick amounts are therefore valid in
            // the file.
            gyroStabilizerMaxEnergy = builder
                    .defineInRange("gyroStabilizerMaxEnergy", 1_000_000, 1_000, Integer.MAX_VALUE);
            gyroStabilizerBaseEnergyPerTick = builder
                    .defineInRange("gyroStabilizerBaseEnergyPerTick", 20.0D, 1.0D, 10_000.0D);
            // The base and maximum per-tick costs are range-checked separately, with defaults of
            // 20 and 200. The spec does not require the maximum to be at least the base.
            gyroStabilizerMaxEnergyPerTick = builder
                    .defineInRange("gyroStabilizerMaxEnergyPerTick", 200.0D, 1.0D, 10_000.0D);
            gyroStabilizerMassThreshold = builder
                    .defineInRange("gyroStabilizerMassThreshold", 300_000.0D, 1.0D, 100_000_000.0D);
            gyroStabilizerStabilizerPerMass = builder
                    .defineInRange("gyroStabilizerStabilizerPerMass", 1_000_000.0D, 1.0D, 100_000_000.0D);
            // The exponent range 1.0..10.0 rules out values below one. The default is 2.5.
            gyroStabilizerEffectExponent = builder
                    .defineInRange("gyroStabilizerEffectExponent", 2.5D, 1.0D, 10.0D);

            builder.pop();

            // A separate top-level section named "Dockyard/Cooldown". dockyardSlotCooldownSeconds
            // does not live under the Dockyard section opened earlier.
            builder.push("Dockyard/Cooldown");

            // Seconds in 1..6000. The upper bound is 100 minutes.
            dockyardSlotCooldownSeconds = builder
                    .defineInRange("dockyardSlotCooldownSeconds", 10, 1, 6000);

            builder.pop();

            builder.push("ProtectedSlots/Defaults");

            // The defaults use three shapes: "curios:<slot>:<index>", "main:<index>" and a bare
            // "offhand". The main indexes listed are 0, 1, 2, 7, 8, 17, 26, 34 and 35. The element
            // validator checks only that each entry is a String, so a malformed entry such as
            // "main:x" still passes the spec.
            protectedSlotsDefaults = builder.defineList(
                    "protectedSlotsDefaults",
                    List.of(
                            "curios:back_weapon:0",
                            "curios:back:0",
                            "curios:radarinterface:0",
                            "curios:spyglass:0",
                            "curios:toolbelt:0",
                            "main:0",
                            "main:1",
                            "main:2",
                            "main:7",
                            "main:8",
                            "main:17",
                            "main:26",
                            "main:34",
                            "main:35",
                            "offhand"
                    ),
                    o -> o instanceof String
            );

            builder.pop();

            builder.push("RestrictedSlots/Defaults");

            // Each entry is "<slot key>|<rule>". The slot key uses the main:N notation from the
            // protected list, and all six slots named here also appear in protectedSlotsDefaults.
            // The spec stores rules such as pointblank:ammo*, edible and meds verbatim, so the
            // wildcard and the words mean whatever the parsing code makes of them.
            restrictedSlotsDefaults = builder.defineList(
                    "restrictedSlotsDefaults",
                    List.of(
                            "main:17|pointblank:ammo*",
                            "main:35|edible",
                            "main:8|edible",
                            "main:7|meds",
                            "main:34|meds",
                            "main:26|pointblank:ammo*"
                    ),
                    o -> o instanceof String
            );

            builder.pop();

            builder.push("StarterKit");

            starterKitEnabled = builder
                    .define("starterKitEnabled", true);

            // Entries are semicolon-separated triples whose leading number matches the main:N
            // indexes used above. For example, "17;pointblank:ammo357;64" lands in slot 17, which
            // restrictedSlotsDefaults ties to pointblank:ammo*, and "8;minecraft:apple;16" matches
            // the "main:8|edible" rule. Slot 3 is filled by the kit but is not in the protected
            // list.
            starterKit = builder.defineList(
                "starterKit",
                List.of(
                    "0;pointblank:rhino;1",
                    "1;sophisticatedbackpacks:backpack;1",
                    "2;heavybullet:playerbinding_upgrade;1",
                        "3;vc_gliders:paraglider_wood;1",

                    "7;marbledsfirstaid:bandaid;8",
                    "8;minecraft:apple;16",

                    "17;pointblank:ammo357;64",
                    "26;pointblank:ammo357;32",

                    "34;marbledsfirstaid:bandages;2",
                    "35;minecraft:bread;4"
                ),
                o -> o instanceof String
            );

            builder.pop();

            builder.push("PlayerBinding");

            playerBindingPickupCooldownEnabled = builder
                    .define("playerBindingPickupCooldownEnabled", true);

            // Seconds in 0..604_800. The upper bound is exactly seven days (7 × 24 × 3600). The
            // default of 600 is ten minutes.
            playerBindingPickupCooldownSeconds = builder
                    .defineInRange("playerBindingPickupCooldownSeconds", 600, 0, 604_800);

            builder.pop();

            builder.push("SBP Integration");

            // Range 0..32, where 0 adds no extra slots. The section name contains a space but is
            // still a single section because push splits only on dots.
            sbpUpgradeSlotsBonus = builder
                    .defineInRange("sbpUpgradeSlotsBonus", 2, 0, 32);

            sbpResetBatteryNbtOnRemove = builder
                    .define("sbpResetBatteryNbtOnRemove", true);

            sbpResetTankNbtOnRemove = builder
                    .define("sbpResetTankNbtOnRemove", true);

            // The two string parts are concatenated into one comment line. The value is a plain
            // boolean that defaults to true.
            sbpDropUpgradeItemsOnGuiClose = builder
                    .comment("If true: when removing an upgrade from SophisticatedCore upgrade slot, drop its internal items "
                        + "(supported: crafting upgrade).")
                    .define("sbpDropUpgradeItemsOnGuiClose", true);

            // The default list holds a single upgrade id. An empty list in the file is still a
            // valid list and passes the element validator.
            sbpDropUpgradeItemsList = builder
                    .comment("List of upgrade item ids to drop internal items from when removed. "
                        + "Default includes crafting upgrade.")
                    .defineList(
                        "sbpDropUpgradeItemsList",
                        List.of("sophisticatedbackpacks:crafting_upgrade"),
                        o -> o instanceof String
                    );

            builder.pop();

            builder.push("PortableBlueprints");

            // Defaults to air, water and lava. Entries are stored as plain strings, and the spec
            // does not check them against any block registry.
            pbScannerIgnoredBlocks = builder
                    .defineList(
                            "pbScannerIgnoredBlocks",
                            List.of(
                                    "minecraft:air",
                                    "minecraft:water",
                                    "minecraft:lava"
                            ),
                            o -> o instanceof String
                    );

            // Range 0..10_000 with a default of 5, so zero is accepted by the spec.
            pbGlobalBlocksPerSecond = builder
                .defineInRange("pbGlobalBlocksPerSecond", 5, 0, 10000);

            builder.pop();

            builder.push("ShipRepairer");

            // With the defaults, a full 200_000 store drained at 80 per tick lasts 2500 ticks,
            // about 125 seconds at 20 ticks per second. The floor of 1_000 keeps the capacity
            // above zero.
            shipRepairerEnergyCapacity = builder
                    .defineInRange("shipRepairerEnergyCapacity", 200_000, 1_000, Integer.MAX_VALUE);

            shipRepairerRepairEnergyPerTick = builder
                    .defineInRange("shipRepairerRepairEnergyPerTick", 80, 0, Integer.MAX_VALUE);

            // Range 1..200, so the interval can never be zero. With the default of 4, one step
            // falls on every fourth tick, which is five per second at 20 ticks per second.
            shipRepairerRepairTickInterval = builder
                    .defineInRange("shipRepairerRepairTickInterval", 4, 1, 200);

            shipRepairerCooldownSeconds = builder
                    .defineInRange("shipRepairerCooldownSeconds", 60, 1, 36_000);

            // Seconds in 5..36_000. The default of 300 is five minutes, and the cap of 36_000 is
            // ten hours, the same cap the cooldown above uses.
            shipRepairerStallTimeoutSeconds = builder
                    .defineInRange("shipRepairerStallTimeoutSeconds", 300, 5, 36_000);

            builder.pop();

            builder.push("PointBlankTweaks");

            // A double, so fractional seconds such as 2.5 are valid. The range is 0..60.
            pbShipLockSeconds = builder
                    .defineInRange("pbShipLockSeconds", 5.0D, 0.0D, 60.0D);

            // Range 0..600 seconds with a default of 0. The spec gives 0 no special meaning of its
            // own.
            pbMissileLifetimeSeconds = builder
                    .defineInRange("pbMissileLifetimeSeconds", 0, 0, 600);

            // Defaults to two balloon block ids. Entries are kept as strings without a registry
            // check.
            pbBulletBreakableBlocks = builder
                    .defineList(
                            "pbBulletBreakableBlocks",
                            List.of(
                                    "vs_tournament:balloon",
                                    "vs_tournament:balloon_unpowered"
                            ),
                            o -> o instanceof String
                    );

            builder.pop();

            builder.push("ParCoolTweaks");

            // A double number of blocks in 0..256, with a default of 5.0.
            parcoolMinRollFallBlocks = builder
                    .defineInRange("parcoolMinRollFallBlocks", 5.0D, 0.0D, 256.0D);

            // The floor of 0.01 keeps the boost above zero, and values above 2.0 are corrected
            // down on load.
            parcoolChargeJumpMaxVerticalBoost = builder
                    .defineInRange("parcoolChargeJumpMaxVerticalBoost", 0.25D, 0.01D, 2.0D);

            parcoolBlockActionsWhileGliding = builder
                    .define("parcoolBlockActionsWhileGliding", true);

            parcoolBlockActionsWhileSitting = builder
                    .define("parcoolBlockActionsWhileSitting", true);

            parcoolVs2CompatEnabled = builder
                    .comment("If true: enables HeavyBullet VS2 compatibility mixins for ParCool WorldUtil (wall/space checks).")
                    .define("parcoolVs2CompatEnabled", true);

            parcoolBlockWallActionsWhileOnGround = builder
                    .define("parcoolBlockWallActionsWhileOnGround", true);

            // Defaults to an empty list. The added comment notes that nested classes use '$', so
            // entries are binary class names in the form Outer$Inner rather than dotted source
            // names.
            parcoolGroundGateActionClasses = builder
                    .comment("Fully qualified ParCool Action class names denied while on the ground (nested classes use '$').")
                    .defineList(
                            "parcoolGroundGateActionClasses",
                            List.of(),
                            o -> o instanceof String
                    );

            // Range 0..100 with a default of 1. The overrides list defined next starts empty, and
            // its entry format is not defined by this spec.
            parcoolGliderStaminaPerTickDefault = builder
                    .defineInRange("parcoolGliderStaminaPerTickDefault", 1, 0, 100);

            parcoolGliderStaminaPerTickOverrides = builder
                    .defineList(
                            "parcoolGliderStaminaPerTickOverrides",
                            List.of(),
                            o -> o instanceof String
                    );

            builder.pop();

            // Opened after ParCoolTweaks is popped, so MeleeStaminaConsumption is a top-level
            // section and its short keys resolve as MeleeStaminaConsumption.baseCost and so on.
            builder.push("MeleeStaminaConsumption");
            parcoolMeleeStaminaBaseCost = builder
                    .comment("Base ParCool stamina cost for every melee attack.")
                    .defineInRange("baseCost", 10, 0, 100000);
            // Worked example following the comments: the total cost is baseCost + damageMultiplier
            // × weaponDamage + cooldownMultiplier × cooldownTicks. With the defaults (10, 0, 0),
            // every attack costs 10. With damageMultiplier 0.5 and a weapon dealing 8, it costs 10
            // + 4 = 14.
            parcoolMeleeStaminaDamageMultiplier = builder
                    .comment("Additional cost: damageMultiplier * weaponDamage. 0 disables this part.")
                    .defineInRange("damageMultiplier", 0.0D, 0.0D, 10000.0D);
            parcoolMeleeStaminaCooldownTicksMultiplier = builder
                    .comment("Additional cost: cooldownMultiplier * cooldownTicks (cooldown length in ticks). 0 disables this part.")
                    .defineInRange("cooldownMultiplier", 0.0D, 0.0D, 10000.0D);
            builder.pop();

            builder.push("SlewingDrive");

            // Degrees per second in 1..360. The default of 45 takes 8 seconds for a full turn, and
            // the cap of 360 is one turn per second.
            slewingDriveMaxSpinDegPerSec = builder
                    .defineInRange("slewingDriveMaxSpinDegPerSec", 45.0D, 1.0D, 360.0D);

            // Seconds in 1..3600 with a default of 30. The fallback timeout defined next has the
            // same range with a default of 5.
            slewingDriveIdleAutoDisassembleSeconds = builder
                    .defineInRange("slewingDriveIdleAutoDisassembleSeconds", 30, 1, 3600);

            slewingDriveDisassemblyFallbackSeconds = builder
                    .defineInRange("slewingDriveDisassemblyFallbackSeconds", 5, 1, 3600);

            slewingDriveAssemblyMaxBlocks = builder
                    .defineInRange("slewingDriveAssemblyMaxBlocks", 250, 1, 10_000);

            // The chain depth has a floor of 1. Both child limits that follow accept 0, with
            // defaults of 3 children per parent and 1 per child.
            slewingDriveMaxChainDepth = builder
                    .defineInRange("slewingDriveMaxChainDepth", 2, 1, 64);

            slewingDriveMaxActiveChildrenPerParent = builder
                    .defineInRange("slewingDriveMaxActiveChildrenPerParent", 3, 0, 64);

            slewingDriveMaxChildrenPerChild = builder
                    .defineInRange("slewingDriveMaxChildrenPerChild", 1, 0, 64);

            slewingDriveActivationCooldownSeconds = builder
                    .defineInRange("slewingDriveActivationCooldownSeconds", 1, 0, 3600);

            // With the defaults, a full 200_000 store drained at 40 per tick while turning lasts
            // 5000 ticks, about 250 seconds at 20 ticks per second.
            slewingDriveEnergyCapacity = builder
                    .defineInRange("slewingDriveEnergyCapacity", 200_000, 1_000, Integer.MAX_VALUE);

            slewingDriveActiveEnergyPerTick = builder
                    .defineInRange("slewingDriveActiveEnergyPerTick", 40, 0, Integer.MAX_VALUE);

            // Seconds in 0..3600 with a default of 5. Setting it to 0 is accepted by the spec.
            slewingDriveReactivationCooldownSeconds = builder
                    .defineInRange("slewingDriveReactivationCooldownSeconds", 5, 0, 3600);

            // java.util.List here is the same type as the imported List. The default holds a
            // single block id.
            slewingDriveManualSeatBlockIds = builder
                    .defineList(
                        "slewingDriveManualSeatBlockIds",
                        java.util.List.of("crusty_chunks:manual_aimer"),
                        o -> o instanceof String
                    );

            // The torque and friction scales are ints in 0..1_000_000_000, with defaults of 10 and
            // 1. The hold torque scale defined later uses the same range.
            slewingDriveSpinTorqueScale = builder
                    .defineInRange("slewingDriveSpinTorqueScale", 10, 0, 1_000_000_000);

            slewingDriveAxisFrictionScale = builder
                    .defineInRange("slewingDriveAxisFrictionScale", 1, 0, 1_000_000_000);

            // A double in 0..1_000_000_000 with a default of 75.0. The range allows 0.
            slewingDriveMaxMotorAngAccel = builder
                    .defineInRange("slewingDriveMaxMotorAngAccel", 75.0D, 0.0D, 1_000_000_000.0D);

            slewingDriveAxisHoldTorqueScale = builder
                    .defineInRange("slewingDriveAxisHoldTorqueScale", 10, 0, 1_000_000_000);

            // Defaults to false. The value is a plain boolean key.
            slewingDriveAllowWorldAssemble = builder
                    .define("slewingDriveAllowWorldAssemble", false);

            // The default of 0.12 rad/s is about 6.9 degrees per second (0.12 × 180 / π). At that
            // turning rate or slower, the HOLD condition in the comment is met.
            slewingDriveHoldEnableOmega = builder
                    .comment("SlewingDrive torque: enable HOLD mode only when abs(omegaAlong) <= this (rad/s).")
                    .defineInRange("slewingDriveHoldEnableOmega", 0.12D, 0.0D, 1_000_000.0D);

            // Worked example of the formula in the comment: with Kd 1.5, omegaAlong 0.1 rad/s and
            // Iaxis 200, tauD = -1.5 × 0.1 × 200 = -30, which opposes the current spin.
            slewingDriveHoldDampKd = builder
                    .comment("SlewingDrive HOLD viscous damping: tauD = -Kd * omegaAlong * Iaxis")
                    .defineInRange("slewingDriveHoldDampKd", 1.5D, 0.0D, 1000.0D);

            // Range 0..1e9 with a default of 0.0. The comment text describes 0 as turning the
            // extra deceleration off.
            slewingDriveHoldBurnAngAccel = builder
                    .comment("SlewingDrive HOLD extra energy-burn angular decel (rad/s^2). Applied only while abs(omegaAlong) > friction deadband and clamped to never overshoot across omega=0 in one tick. 0 = disable (old behavior).")
                    .defineInRange("slewingDriveHoldBurnAngAccel", 0.0D, 0.0D, 1_000_000_000.0D);

            builder.pop();

            builder.push("RandomRespawn");

            // Defaults to true. The distance, tries, radius and timing keys below are each
            // range-checked independently.
            randomRespawnEnabled = builder.define("randomRespawnEnabled", true);
            // The minimum distance (0..4096) and the maximum distance (16..8192) have separate
            // ranges. The spec does not keep the minimum at or below the maximum, so a file could
            // set 4000 and 100.
            randomRespawnMinDistance = builder.defineInRange("randomRespawnMinDistance", 128, 0, 4096);
            randomRespawnMaxDistance = builder.defineInRange("randomRespawnMaxDistance", 256, 16, 8192);
            randomRespawnMaxTries = builder.defineInRange("randomRespawnMaxTries", 400, 1, 1000);
            randomRespawnTriesRadius = builder.defineInRange("randomRespawnTriesRadius", 25, 1, 512);
            randomRespawnAnchorRadius = builder.defineInRange("randomRespawnAnchorRadius", 128, 0, 8192);
            // Ticks in 0..40. The default of 2 is a tenth of a second at 20 ticks per second.
            randomRespawnForceDelayTicks = builder.defineInRange("randomRespawnForceDelayTicks", 2, 0, 40);
            // Seconds in 0..300 with a default of 10.
            randomRespawnRespawnCooldownSeconds = builder.defineInRange("randomRespawnRespawnCooldownSeconds", 10, 0, 300);

            builder.pop();

            builder.push("CryptidVX");

            cryptidGuardEnabled = builder.define("cryptidGuardEnabled", true);
            // Both time keys range over 0..24000, which is the length of one in-game day in ticks.
            // The defaults are 0 and 11000.
            cryptidNoSpawnAfterDayTime = builder.defineInRange("cryptidNoSpawnAfterDayTime", 0, 0, 24000);
            cryptidAllowSpawnAfterEveningTime = builder.defineInRange("cryptidAllowSpawnAfterEveningTime", 11000, 0, 24000);
            cryptidGuardDebugLogs = builder.define("cryptidGuardDebugLogs", false);

            builder.pop();

            builder.push("ManFromTheFog");

            // Defaults to false, unlike the other guard switches in this file.
            manGuardEnabled = builder.define("manGuardEnabled", false);
            // Tick counts in 1..2000 with a default of 20, which is one second at 20 ticks per
            // second. The hang variant below uses the same range and default.
            manStalkerSustainedLoSTicks15 = builder.defineInRange("manStalkerSustainedLoSTicks15", 20, 1, 2000);
            manHangSustainedLoSTicks15 = builder.defineInRange("manHangSustainedLoSTicks15", 20, 1, 2000);
            manHangOverrideEnabled = builder.define("manHangOverrideEnabled", false);
            manDisableTimerAggro = builder.define("manDisableTimerAggro", true);
            manStage2ApproachSpeed = builder.defineInRange("manStage2ApproachSpeed", 0.18D, 0.01D, 2.0D);
            manStage2StopDistance = builder.defineInRange("manStage2StopDistance", 20.0D, 1.0D, 200.0D);
            // Minutes in 1..60. The default of 3 is 3600 ticks at 20 ticks per second.
            manStage2NoLookDespawnMinutes = builder.defineInRange("manStage2NoLookDespawnMinutes", 3, 1, 60);
            // The hide minimum distance (10..500, default 50) and the far despawn distance
            // (50..1000, default 100) have separate ranges. The spec does not require the despawn
            // distance to exceed the hide distance.
            manHideMinDistance = builder.defineInRange("manHideMinDistance", 50.0D, 10.0D, 500.0D);
            manFarDespawnDistance = builder.defineInRange("manFarDespawnDistance", 100.0D, 50.0D, 1000.0D);
            manHideRunSpeed = builder.defineInRange("manHideRunSpeed", 0.22D, 0.05D, 1.0D);
            manDebugLogs = builder
                    .comment("Enable debug/info logs for ALL HeavyBullet Man-related logic and mixins.")
                    .define("manDebugLogs", false);

            builder.pop();

            builder.push("CuriosBackSlotRender");

            // The default entry reads as item id, then '|', then semicolon-separated key=value
            // parts: a context, an offset of three comma-separated numbers, a rotation of three
            // numbers and a scale. The spec stores the whole line as one string.
            backSlotRenderMappings = builder
                    .defineList(
                            "backSlotRenderMappings",
                            List.of(
                                    "pointblank:m9|context=HEAD;offset=-0.3,0.0,-0.44;rot=0,0,180;scale=0.2"
                            ),
                            o -> o instanceof String
                    );

            builder.pop();

            // Opens GUI, and the next push nests OverlayRegistry inside it, so these keys live at
            // GUI.OverlayRegistry.<key>. Two pops are needed after the last registry key to close
            // both.
            builder.push("GUI");

            builder.push("OverlayRegistry");

            ybtPlayerTabActiveOnCurios = builder
                    .comment("Treat Curios screens as 'player inventory' for Yukami PlayerTab highlighting.")
                    .define("ybtPlayerTabActiveOnCurios", true);

            // Defaults to six groups. #creative and #sbp_backpack appear in the allowed list in
            // the comment but are not enabled by default.
            registryYbtTabsGroups = builder
                    .comment("Groups where Yukami tabs overlay is allowed. Allowed: #inventory, #creative, #curios, #sophisticated, #thermal, #crusty, #chestmenu, #sbp_backpack")
                    .defineList(
                            "registryYbtTabsGroups",
                            List.of("#inventory", "#chestmenu", "#curios", "#sophisticated", "#thermal", "#crusty"),
                            o -> o instanceof String
                    );

            registryYbtTabsExtraFqcns = builder
                    .comment("Extra specific screen classes for Yukami tabs overlay.")
                    .defineList(
                            "registryYbtTabsExtraFqcns",
                            List.of(),
                            o -> o instanceof String
                    );

            // The restricted-button defaults include #creative and #sbp_backpack, but not
            // #chestmenu, #sophisticated, #thermal or #crusty.
            registryRestrictedButtonsGroups = builder
                    .comment("Groups where Restricted buttons block is shown.")
                    .defineList(
                            "registryRestrictedButtonsGroups",
                            List.of("#inventory", "#creative", "#curios", "#sbp_backpack"),
                            o -> o instanceof String
                    );

            registryRestrictedButtonsExtraFqcns = builder
                    .comment("Extra specific screen classes for Restricted buttons.")
                    .defineList(
                            "registryRestrictedButtonsExtraFqcns",
                            List.of(),
                            o -> o instanceof String
                    );

            // The icon and frame lists share the same three defaults: #inventory, #curios and
            // #sbp_backpack.
            registryRestrictedIconsGroups = builder
                    .comment("Groups where Restricted slot icons are rendered.")
                    .defineList(
                            "registryRestrictedIconsGroups",
                            List.of("#inventory", "#curios", "#sbp_backpack"),
                            o -> o instanceof String
                    );

            registryRestrictedIconsExtraFqcns = builder
                    .comment("Extra specific screen classes for Restricted icons.")
                    .defineList(
                            "registryRestrictedIconsExtraFqcns",
                            List.of(),
                            o -> o instanceof String
                    );

            registryProtectedFramesGroups = builder
                    .comment("Groups where Protected slot frames are rendered.")
                    .defineList(
                            "registryProtectedFramesGroups",
                            List.of("#inventory", "#curios", "#sbp_backpack"),
                            o -> o instanceof String
                    );

            registryProtectedFramesExtraFqcns = builder
                    .comment("Extra specific screen classes for Protected frames.")
                    .defineList(
                            "registryProtectedFramesExtraFqcns",
                            List.of(),
                            o -> o instanceof String
                    );

            // Defaults to #curios, #sophisticated, #thermal and #crusty. #inventory and #creative
            // are left out.
            registryTrashSlotLayoutGroups = builder
                    .comment("Groups where TrashSlot simple-layout should be enabled.")
                    .defineList(
                            "registryTrashSlotLayoutGroups",
                            List.of("#curios", "#sophisticated", "#thermal", "#crusty"),
                            o -> o instanceof String
                    );

            // Like the other ExtraFqcns lists, the element validator only checks for strings. The
            // spec does not check that entries are class names.
            registryTrashSlotLayoutExtraFqcns = builder
                    .comment("Extra specific screen classes to register TrashSlot simple layout for.")
                    .defineList(
                            "registryTrashSlotLayoutExtraFqcns",
                            List.of("#curios", "#sophisticated", "#thermal", "#crusty"),
                            o -> o instanceof String
                    );

            // Closes OverlayRegistry. The pop that follows closes GUI, so the next push starts a
            // new top-level section.
            builder.pop();

            builder.pop();

            builder.push("NamelessTrinketsTweaks");

            // Seconds in 0..604_800 (seven days) with a default of 300, which is five minutes.
            creeperSenseCooldownSeconds = builder
                    .defineInRange("creeperSenseCooldownSeconds", 300, 0, 604_800);
            whatMagnetPullStrength = builder
                    .defineInRange("whatMagnetPullStrength", 0.25D, 0.0D, 5.0D);
            // A percentage in 0..100 with a default of 5.0.
            tickTrinketPlayerDamagePercentage = builder
                    .defineInRange("tickTrinketPlayerDamagePercentage", 5.0D, 0.0D, 100.0D);

            // Both stamina multipliers have a floor of 0.1, so neither can be set to zero or
            // below, and values above 10.0 are corrected down.
            speedForceParcoolMaxStaminaMultiplier = builder
                .comment("Multiplier for ParCool max stamina while wearing Nameless Trinkets: Speed Force. 1.5 = +50%.")
                .defineInRange("speedForceParcoolMaxStaminaMultiplier", 1.5D, 0.1D, 10.0D);
            speedForceParcoolStaminaRecoveryMultiplier = builder
                .comment("Multiplier for ParCool stamina recovery while wearing Nameless Trinkets: Speed Force. 1.25 = +25%.")
                .defineInRange("speedForceParcoolStaminaRecoveryMultiplier", 1.25D, 0.1D, 10.0D);

            builder.pop();

            builder.push("Sandworm");

            // The short key names give paths such as Sandworm.spawnExclusionEnabled, which differ
            // from the field names. A file using the field names would not match.
            sandwormSpawnExclusionEnabled = builder
                .comment("If true: prevents spawning a new sandworm if another WormChainEntity exists within exclusion radius (wormsign + thumper).")
                .define("spawnExclusionEnabled", true);

            // Blocks in 0..5000 with a default of 300. Zero is accepted by the spec.
            sandwormSpawnExclusionRadius = builder
                .comment("Exclusion radius in blocks for sandworm spawn. Default 300.")
                .defineInRange("spawnExclusionRadius", 300, 0, 5000);

            sandwormBoostDesertSpawn = builder
                .comment("If true: enables TerraBlender desert boost (TBDesertOverlayRegion + TBGreatDesertRegion).")
                .define("boostDesertSpawn", true);

            sandwormForceFillEnabled = builder
                .comment("If true: after stage warnings there is a chance to force-fill wormsign to 100% after delaySeconds.")
                .define("forceFillEnabled", true);

            // Seconds in 1..600, so the delay cannot be zero. The default is 15.
            sandwormForceFillDelaySeconds = builder
                .comment("Delay (seconds) before forced wormsign fill triggers.")
                .defineInRange("forceFillDelaySeconds", 15, 1, 600);

            // Per the comments, the default 0.20 means roughly one warning in five schedules a
            // forced fill after the first stage, rising to three in five with stage two's 0.60.
            // Both are clamped to the 0..1 range of a probability.
            sandwormForceFillChanceStage1 = builder
                .comment("Chance [0..1] to schedule forced fill after FIRST warning (stage1 threshold). Default 0.20.")
                .defineInRange("forceFillChanceStage1", 0.20D, 0.0D, 1.0D);

            sandwormForceFillChanceStage2 = builder
                .comment("Chance [0..1] to schedule forced fill after SECOND warning (stage2 threshold). Default 0.60.")
                .defineInRange("forceFillChanceStage2", 0.60D, 0.0D, 1.0D);

            builder.pop();

            builder.push("SuperiorShieldsAugmentsLoot");

            // The key "enabled" is reused in several sections below. Each full path, such as
            // SuperiorShieldsAugmentsLoot.enabled, is distinct, so the values do not collide.
            superiorShieldAugmentLootEnabled = builder
                    .comment("If true: Superior Shield augments can appear in vanilla chest loot tables (see entries list).")
                    .define("enabled", true);


            // The comment string contains \n, so it spans several lines in the file. In the
            // defaults, tiered augments halve their chance per tier: 0.01, then 0.005, then
            // 0.0025. That is one roll in 100, 200 and 400.
            superiorShieldAugmentLootEntries = builder
                    .comment(
                            "Loot entries format: chance;item_id;loot_table_or_group\n" +
                            "Example: 0.01;heavybullet:ss_fire_nova_1;#chests\n" +
                            "Groups: #chests (vanilla chest loot tables)\n" +
                            "You can also target one table: minecraft:chests/end_city_treasure"
                    )
                    .defineList(
                            "entries",
                            List.of(
                                    "0.01;heavybullet:ss_capacity_1;#chests",
                                    "0.005;heavybullet:ss_capacity_2;#chests",
                                    "0.0025;heavybullet:ss_capacity_3;#chests",

                                    "0.005;heavybullet:ss_raging_1;#chests",

                                    "0.005;heavybullet:ss_amplify_1;#chests",

                                    "0.005;heavybullet:ss_curing_1;#chests",

                                    "0.01;heavybullet:ss_quickened_1;#chests",
                                    "0.005;heavybullet:ss_quickened_2;#chests",
                                    "0.0025;heavybullet:ss_quickened_3;#chests",

                                    "0.01;heavybullet:ss_fire_nova_1;#chests",
                                    "0.005;heavybullet:ss_fire_nova_2;#chests",
                                    "0.0025;heavybullet:ss_fire_nova_3;#chests",

                                    "0.01;heavybullet:ss_frost_nova_1;#chests",
                                    "0.005;heavybullet:ss_frost_nova_2;#chests",
                                    "0.0025;heavybullet:ss_frost_nova_3;#chests",

                                    "0.01;heavybullet:ss_shulking_nova_1;#chests",
                                    "0.005;heavybullet:ss_shulking_nova_2;#chests",
                                    "0.0025;heavybullet:ss_shulking_nova_3;#chests",

                                    "0.008;heavybullet:ss_poison_spikes_1;#chests",
                                    "0.004;heavybullet:ss_poison_spikes_2;#chests",

                                    "0.008;heavybullet:ss_wither_spikes_1;#chests",
                                    "0.004;heavybullet:ss_wither_spikes_2;#chests",

                                    "0.005;heavybullet:ss_flame_of_the_firehawk_1;#chests",
                                    "0.005;heavybullet:ss_the_bee_1;#chests"
                            ),
                            o -> o instanceof String
                    );

            builder.pop();

            builder.push("MarbledsMelees");

            marbledMeleesEnabled = builder
                    .comment("If true: overrides attack damage/speed for marbledsmelees items via ItemAttributeModifierEvent.")
                    .define("enabled", true);

            // Worked example: "marbledsmelees:sledgehammer;9.0;-3.4;0" sets attack damage 9.0 and
            // attack speed -3.4. Its range of 0 means the range is left alone, as the comment
            // says.
            marbledMeleesOverrides = builder
                    .comment("Format: item_id;damage;speed;range (attack damage, attack speed, BetterCombat attackRange). Range=0 means ignore (do not override range).")
                    .defineList(
                            "overrides",
                            List.of(
                                    "marbledsmelees:crowbar;3.0;-2.4;0",
                                    "marbledsmelees:fire_axe;5.0;-3.1;0",
                                    "marbledsmelees:modern_axe;6.0;-3.0;0",
                                    "marbledsmelees:tomahawk;4.0;-2.6;0",
                                    "marbledsmelees:pipe_wrench;2.0;-2.3;0",
                                    "marbledsmelees:sledgehammer;9.0;-3.4;0",
                                    "marbledsmelees:bone_saw;4.0;-2.4;0",
                                    "marbledsmelees:police_baton;2.0;-2.4;0",
                                    "marbledsmelees:machete;5.0;-2.4;0",
                                    "marbledsmelees:stop_sign;7.0;-3.4;0",
                                    "marbledsmelees:katana;5.0;-2.7;0",
                                    "marbledsmelees:tanto;3.0;-2.3;0",
                                    "marbledsmelees:baseball_bat;1.0;-2.4;0",
                                    "marbledsmelees:barbed_baseball_bat;3.0;-2.4;0",
                                    "marbledsmelees:steel_baseball_bat;5.0;-2.7;0"
                            ),
                            o -> o instanceof String
                    );

            builder.pop();

            builder.push("MarbledsArsenal");

            // A single switch for this section. The three multipliers below default to 1.0 in
            // 0..100.
            marbledArsenalEnabled = builder
                    .comment("If true: enables Marbled's Arsenal overrides (attributes + material overrides via mixin).")
                    .define("enabled", true);
            marbledArsenalArmorMultiplier = builder
                    .defineInRange("armorMultiplier", 1.0D, 0.0D, 100.0D);
            marbledArsenalToughnessMultiplier = builder
                    .defineInRange("toughnessMultiplier", 1.0D, 0.0D, 100.0D);
            marbledArsenalKnockbackResMultiplier = builder
                    .defineInRange("knockbackResMultiplier", 1.0D, 0.0D, 100.0D);
            // The comment describes prot as four comma-separated values in H,C,L,B order, as in
            // the example "prot=3,7,5,3". The default is an empty list, so no material is
            // overridden.
            marbledArsenalMaterialOverrides = builder
                    .comment("Per-material overrides for net.marblednull.marbledsarsenal.util.MaArmorMaterials.\n" +
                            "material_key is enum name lowercased: hat, combat_helmet, plate_carrier_light, plate_carrier_heavy, gas_mask, hazmat, ghillie, civil, tactical, military, juggernaut.\n" +
                            "Format: material_key;durability=INT;prot=H,C,L,B;toughness=FLOAT;knockback=FLOAT\n" +
                            "Example: tactical;durability=30;prot=3,7,5,3;toughness=2.0;knockback=0.1")
                    .defineList(
                            "materialOverrides",
                            List.of(),
                            o -> o instanceof String
                    );

            builder.pop();

            builder.push("MarbledsFirstAid");

            marbledFirstAidEnabled = builder
                    .comment("If true: overrides marbledsfirstaid item parameters via mixins.")
                    .define("enabled", true);

            // Each default line is an item id followed by key=value pairs drawn from the keys
            // listed in the comment. For example, bandaid sets heal=4, cooldown=40, useDuration=10
            // and useDistance=5. An entry may omit keys, as pain_pills omits heal.
            marbledFirstAidOverrides = builder
                    .comment("Format: item_id;key=value;key=value;...\n" +
                            "Keys: useDistance, heal, cooldown, useDuration, regenDuration, regenAmp, absorpDuration, absorpAmp\n")
                    .defineList(
                            "overrides",
                            List.of(
                                    "marbledsfirstaid:bandages;heal=12;cooldown=100;useDuration=30;useDistance=5",
                                    "marbledsfirstaid:bandaid;heal=4;cooldown=40;useDuration=10;useDistance=5",
                                    "marbledsfirstaid:first_aid_kit;heal=16;cooldown=400;useDuration=100;useDistance=5",
                                    "marbledsfirstaid:pain_pills;cooldown=100;useDuration=20;regenDuration=300;regenAmp=0;absorpDuration=600;absorpAmp=0;useDistance=5",
                                    "marbledsfirstaid:medical_bag;heal=8;cooldown=240;useDuration=270;regenDuration=1200;regenAmp=0;useDistance=5"
                            ),
                            o -> o instanceof String
                    );

            builder.pop();

            builder.push("HookLauncher");

            // Unlike Flashlight.maxEnergy, the floor here is 0, so a zero capacity is accepted.
            hookLauncherMaxEnergy = builder
                    .comment("Max RF stored in Hook Launcher item.")
                    .defineInRange("maxEnergy", 200_000, 0, Integer.MAX_VALUE);

            // With the defaults, a full 200_000 store covers 400 launches at 500 each, ignoring
            // the per-tick drain defined next.
            hookLauncherEnergyOnLaunch = builder
                    .comment("RF cost to start (must have at least this much to launch).")
                    .defineInRange("energyOnLaunch", 500, 0, Integer.MAX_VALUE);

            // Worked example: a hook active for 60 ticks at the default 5 per tick costs 300 on
            // top of the 500 launch cost, for 800 in total.
            hookLauncherEnergyPerTickUse = builder
                    .comment("RF cost per tick while hook is active (including flying).")
                    .defineInRange("energyPerTickUse", 5, 0, Integer.MAX_VALUE);

            hookLauncherStaminaPullPerTickUse = builder
                    .comment("ParCool stamina per tick while pulling (active movement towards anchor).")
                    .defineInRange("staminaPullPerTickUse", 1, 0, Integer.MAX_VALUE);

            hookLauncherStaminaHoldPerTickUse = builder
                    .comment("ParCool stamina per tick while holding (hanging/latched without pulling).")
                    .defineInRange("staminaHoldPerTickUse", 1, 0, Integer.MAX_VALUE);

            hookLauncherDebug = builder
                    .comment("Enable debug logs for hook launcher.")
                    .define("debug", true);

            hookLauncherDebugVs2Raycast = builder
                    .comment("Enable debug logs for VS2 raycast / ship hit detection.")
                    .define("debugVs2Raycast", true);

            // With the default forward speed of 2.0 blocks per tick, the hook covers the 48-block
            // maximum in 24 ticks. At the retract speed of 1.2, it returns from that distance in
            // 40 ticks, well under the 100-tick retract failsafe.
            hookLauncherMaxRange = builder
                    .comment("Max distance from owner before the hook is forced to retract.")
                    .defineInRange("maxRange", 48.0D, 1.0D, 512.0D);

            hookLauncherForwardSpeed = builder
                    .comment("Hook projectile forward speed (blocks per tick).")
                    .defineInRange("forwardSpeed", 2.0D, 0.05D, 20.0D);

            hookLauncherRetractSpeed = builder
                    .comment("Hook retract speed back to muzzle (blocks per tick).")
                    .defineInRange("retractSpeed", 1.2D, 0.05D, 20.0D);

            // The default 1.111111111 is about 10/9 blocks per tick. At that speed, a 48-block
            // pull takes about 43 ticks.
            hookLauncherPullSpeed = builder
                    .comment("Player pull speed towards anchor (blocks per tick). Tune this to match feel.")
                    .defineInRange("pullSpeed", 1.111111111D, 0.01D, 20.0D);

            // In 0.1..10.0 blocks with a default of 1.75. Distances below it count as held, per
            // the comment.
            hookLauncherHoldDistance = builder
                    .comment("When distance to anchor is below this, player is considered attached/held.")
                    .defineInRange("holdDistance", 1.75D, 0.1D, 10.0D);

            // A double, so fractional seconds are valid. The default of 0.0 applies no cooldown.
            hookLauncherCooldownSeconds = builder
                    .comment("Cooldown after launching (seconds). Applied as a vanilla ItemCooldown on hook_launcher item type.")
                    .defineInRange("cooldownSeconds", 0.0D, 0.0D, 3600.0D);

            // The default of 100 ticks is five seconds. The range 1..1200 caps the timeout at one
            // minute.
            hookLauncherRetractFailsafeTicks = builder
                    .comment("If hook is retracting longer than this, it will be force-despawned and state reset. 20 ticks = 1 second.")
                    .defineInRange("retractFailsafeTicks", 100, 1, 1200);

            // An int in 0..10, so fractional render scales cannot be expressed through this key.
            hookLauncherHookEntityScale = builder
                    .comment("")
                    .defineInRange("hookLauncherHookEntityScale", 1, 0, 10);

            // All three chain offsets are limited to -2..2 and default to -0.3, 0.0 and 0.0.
            hookLauncherChainCuriosStartOffsetX = builder
                    .comment("Chain start offset when launched from Curios (no hand). "
                        + "Local player space: +X is left/right depending on our local convention (we apply yRot).")
                    .defineInRange("chainCuriosStartOffsetX", -0.3D, -2.0D, 2.0D);

            hookLauncherChainCuriosStartOffsetY = builder
                    .comment("Chain start offset Y when launched from Curios (up/down).")
                    .defineInRange("chainCuriosStartOffsetY", 0.0D, -2.0D, 2.0D);

            hookLauncherChainCuriosStartOffsetZ = builder
                    .comment("Chain start offset Z when launched from Curios (forward/back).")
                    .defineInRange("chainCuriosStartOffsetZ", 0.0D, -2.0D, 2.0D);

            // The back-slot offsets are limited to -5..5 blocks. Their defaults are 0.0, 0.35 and
            // 0.18 on X, Y and Z.
            hookLauncherBackSlotOffsetX = builder
                    .comment("HookLauncher back-slot render offset X (blocks). Applied in HookLauncherOnPlayerLayer.")
                    .defineInRange("hookLauncherBackSlotOffsetX", 0.0D, -5.0D, 5.0D);

            hookLauncherBackSlotOffsetY = builder
                    .comment("HookLauncher back-slot render offset Y (blocks). Applied in HookLauncherOnPlayerLayer.")
                    .defineInRange("hookLauncherBackSlotOffsetY", 0.35D, -5.0D, 5.0D);

            hookLauncherBackSlotOffsetZ = builder
                    .comment("HookLauncher back-slot render offset Z (blocks). Applied in HookLauncherOnPlayerLayer.")
                    .defineInRange("hookLauncherBackSlotOffsetZ", 0.18D, -5.0D, 5.0D);

            // The rotations allow -360..360, which is one full turn either way. The defaults are
            // 90, 0 and 180 degrees on X, Y and Z.
            hookLauncherBackSlotRotXDeg = builder
                    .comment("HookLauncher back-slot render rotation X in degrees. Applied in HookLauncherOnPlayerLayer and chain start.")
                    .defineInRange("hookLauncherBackSlotRotXDeg", 90.0D, -360.0D, 360.0D);

            hookLauncherBackSlotRotYDeg = builder
                    .comment("HookLauncher back-slot render rotation Y in degrees. Applied in HookLauncherOnPlayerLayer and chain start.")
                    .defineInRange("hookLauncherBackSlotRotYDeg", 0.0D, -360.0D, 360.0D);

            hookLauncherBackSlotRotZDeg = builder
                    .comment("HookLauncher back-slot render rotation Z in degrees. Applied in HookLauncherOnPlayerLayer and chain start.")
                    .defineInRange("hookLauncherBackSlotRotZDeg", 180.0D, -360.0D, 360.0D);

            // All augment multipliers default to 0.0, which adds no extra scaling. Negative values
            // down to -5.0 are accepted, so a multiplier can also shrink a stat.
            hookLauncherAugmentPullSpeedMultiplierPerLevel = builder
                    .comment("Extra multiplier per augment baseMod level for pullSpeed. Example: 0.2 -> +20% per level above 1.0")
                    .defineInRange("augmentPullSpeedMultiplierPerLevel", 0.0D, -5.0D, 5.0D);

            hookLauncherAugmentMaxRangeMultiplierPerLevel = builder
                    .comment("Extra multiplier per augment baseMod level for maxRange.")
                    .defineInRange("augmentMaxRangeMultiplierPerLevel", 0.0D, -5.0D, 5.0D);

            hookLauncherAugmentForwardSpeedMultiplierPerLevel = builder
                    .comment("Extra multiplier per augment baseMod level for forwardSpeed.")
                    .defineInRange("augmentForwardSpeedMultiplierPerLevel", 0.0D, -5.0D, 5.0D);

            hookLauncherAugmentRetractSpeedMultiplierPerLevel = builder
                    .comment("Extra multiplier per augment baseMod level for retractSpeed.")
                    .defineInRange("augmentRetractSpeedMultiplierPerLevel", 0.0D, -5.0D, 5.0D);

            hookLauncherAugmentMaxEnergyMultiplierPerLevel = builder
                    .comment("Extra multiplier per augment baseMod level for maxEnergy.")
                    .defineInRange("augmentMaxEnergyMultiplierPerLevel", 0.0D, -5.0D, 5.0D);

            hookLauncherAugmentCooldownMultiplierPerLevel = builder
                    .comment("Extra multiplier per augment baseMod level for cooldownSeconds.")
                    .defineInRange("augmentCooldownMultiplierPerLevel", 0.0D, -5.0D, 5.0D);

            // Worked example of mul = 1 + level × k: at level 2 with the default k of 0.25, mul =
            // 1.5, so a 48-block maximum range becomes 72. With the forward-speed k of 0.15, 2.0
            // blocks per tick becomes 2.6.
            hookLauncherMaxLengthUpgradeMaxRangeMultiplierPerLevel = builder
                    .comment("Extra multiplier per Max Length upgrade level for maxRange. Works like Thermal baseMod scaling: mul = 1 + level*k.")
                    .defineInRange("maxLengthUpgradeMaxRangeMultiplierPerLevel", 0.25D, -5.0D, 5.0D);

            hookLauncherMaxLengthUpgradeForwardSpeedMultiplierPerLevel = builder
                    .comment("Extra multiplier per Max Length upgrade level for forwardSpeed. Works like Thermal baseMod scaling: mul = 1 + level*k.")
                    .defineInRange("maxLengthUpgradeForwardSpeedMultiplierPerLevel", 0.15D, -5.0D, 5.0D);

            // Worked example of the flat reduction in the comment: with energyPerTickUse 5 and a
            // reduction of 1 per level, a level-3 upgrade leaves 2 per tick.
            hookLauncherHandlesErgonomicsEnergyPerTickUseReductionPerLevel = builder
                    .comment("Flat reduction of energyPerTickUse per Handles Ergonomics upgrade level.")
                    .defineInRange("handlesErgonomicsEnergyPerTickUseReductionPerLevel", 1, 0, Integer.MAX_VALUE);

            hookLauncherHandlesErgonomicsStaminaPullPerTickUseReductionPerLevel = builder
                    .comment("Flat reduction of staminaPullPerTickUse per Handles Ergonomics upgrade level.")
                    .defineInRange("handlesErgonomicsStaminaPullPerTickUseReductionPerLevel", 1, 0, Integer.MAX_VALUE);

            hookLauncherHandlesErgonomicsStaminaHoldPerTickUseReductionPerLevel = builder
                    .comment("Flat reduction of staminaHoldPerTickUse per Handles Ergonomics upgrade level.")
                    .defineInRange("handlesErgonomicsStaminaHoldPerTickUseReductionPerLevel", 1, 0, Integer.MAX_VALUE);

            // The floor of 0.01 keeps the render scale above zero. The default is 0.55.
            hookLauncherBackSlotScale = builder
                    .comment("HookLauncher back-slot render scale. Applied in HookLauncherOnPlayerLayer.")
                    .defineInRange("hookLauncherBackSlotScale", 0.55D, 0.01D, 10.0D);

            builder.pop();

            builder.push("ValkyrienSkies");

            // Defaults to true. The switch is kept in its own ValkyrienSkies section.
            vsAllowResetFailedAttachmentDeserializeGuard = builder
                    .comment("If true: clears VS attachment 'failed deserialize' guard so attachments can be replaced by a fresh instance (prevents load crash loops).")
                    .define("allowResetFailedAttachmentDeserializeGuard", true);

            builder.pop();

            builder.push("ShipWatch");

            shipWatchEnabled = builder
                .define("enabled", true);

            // Ticks in 1..72000. The default of 200 is ten seconds and the upper bound is one hour
            // at 20 ticks per second.
            shipWatchScanIntervalTicks = builder
                .defineInRange("scanIntervalTicks", 200, 1, 72000);

            shipWatchDeleteBarrierOnlyEnabled = builder
                .define("deleteBarrierOnlyEnabled", true);

            shipWatchDeleteBelowEnabled = builder
                .define("deleteBelowEnabled", true);

            // The below and above thresholds are checked separately against -30000..30000, with
            // defaults of -500 and 1000. The spec does not require the lower threshold to sit
            // under the upper one.
            shipWatchDeleteBelowY = builder
                .defineInRange("deleteBelowY", -500, -30000, 30000);

            shipWatchDeleteAboveEnabled = builder
                .define("deleteAboveEnabled", true);

            shipWatchDeleteAboveY = builder
                .defineInRange("deleteAboveY", 1000, -30000, 30000);

            // Defaults to false, unlike the other ShipWatch switches, which default to true.
            shipWatchDeleteUnregisteredOnStartEnabled = builder
                .define("deleteUnregisteredOnStartEnabled", false);

            builder.pop();

            builder.push("AutoHoist");

            // Range 0..3600, and zero is accepted.
            autoHoistRedstoneHoldSeconds = builder
                    .comment("AutoHoist: время удержания выдвинутой цепи при редстоун-сигнале (секунды). Применяется для onGround режима.")
                    .defineInRange("autoHoistRedstoneHoldSeconds", 30, 0, 3600);

            builder.pop();


            // The section name is lowercase "debug", so the key's path is
            // debug.vsCollisionDbgEnabled.
            builder.push("debug");

            vsCollisionDbgEnabled = builder
                    .comment("Enable HeavyBullet debug logging for VS 'collision box too big' getEntities() calls. Default: false.")
                    .define("vsCollisionDbgEnabled", false);

            // This last pop leaves the builder's section stack empty, so the static block builds
            // the spec with no section still open.
            builder.pop();
        }
    }
}
