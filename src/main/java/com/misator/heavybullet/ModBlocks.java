/*
 * Declares the mod's blocks, block entity types and menu types as lazy RegistryObjects in the
 * "heavybullet" namespace. Each machine block (radar, gyro stabilizer, ship repairer, auto hoist,
 * slewing drive, timed barrier) is paired with a block entity type. That type's supplier fetches
 * the block through get(), so blocks must be registered before block entity types are built, which
 * Forge's registry order provides. Each rotor is a bare Block with no block entity, built from the
 * same property chain as the other rotors apart from its MapColor. Only the ship repairer and the
 * auto hoist also get a menu type.
 */
package com.misator.heavybullet;

import com.misator.heavybullet.autohoist.AutoHoistBlock;
import com.misator.heavybullet.autohoist.AutoHoistBlockEntity;
import com.misator.heavybullet.autohoist.AutoHoistMenu;
import com.misator.heavybullet.blocks.TimedBarrierBlock;
import com.misator.heavybullet.blocks.blockentity.TimedBarrierBlockEntity;
import com.misator.heavybullet.gyrostabilizer.GyroStabilizerBlock;
import com.misator.heavybullet.gyrostabilizer.GyroStabilizerBlockEntity;
import com.misator.heavybullet.radar.RadarBlock;
import com.misator.heavybullet.radar.RadarBlockEntity;
import com.misator.heavybullet.shiprepairer.ShipRepairerBlock;
import com.misator.heavybullet.shiprepairer.ShipRepairerBlockEntity;
import com.misator.heavybullet.shiprepairer.ShipRepairerMenu;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlock;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlockEntity;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {
    private ModBlocks() {} // Prevent instantiation

    /**
     * All three registers use the "heavybullet" namespace, so a name such as "radar" becomes the
     * id heavybullet:radar. Nothing is created until a register is attached to the mod event bus
     * and its registry event fires.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "heavybullet");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "heavybullet");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "heavybullet");

    // Register the Radar block
    public static final RegistryObject<Block> RADAR = BLOCKS.register("radar", RadarBlock::new);

    // Register the BlockEntityType for Radar
    public static final RegistryObject<BlockEntityType<RadarBlockEntity>> RADAR_BLOCK_ENTITY = BLOCK_ENTITIES.register("radar_block_entity", () ->
            BlockEntityType.Builder.m_155273_(RadarBlockEntity::new, RADAR.get()).m_58966_(null));
    
    /**
     * A plain Block, not a custom class, so it has no block entity and no behaviour beyond these
     * properties. Both lambdas ignore state, getter and pos and return false for every position.
     */
    public static final RegistryObject<Block> RADARBLOCK_ROTOR = BLOCKS.register("radarblock_rotor", () ->    
            new Block(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283743_)
                    .m_60978_(1.0f)
                    .m_60955_()
                    .m_60971_((state, getter, pos) -> false)
                    .m_60960_((state, getter, pos) -> false)
                    ));
    
    /**
     * Static fields initialise in textual order, so BLOCKS must stay declared above this line. The
     * qualified ModBlocks.BLOCKS form would still compile if moved above that declaration, but it
     * would then read null at class load.
     */
    public static final RegistryObject<Block> GYRO_STABILIZER = ModBlocks.BLOCKS.register("gyro_stabilizer", GyroStabilizerBlock::new);
    /**
     * GYRO_STABILIZER.get() sits inside the supplier because the RegistryObject is empty until
     * blocks are registered. Calling it directly in the field initialiser would fail.
     */
    public static final RegistryObject<BlockEntityType<GyroStabilizerBlockEntity>> GYRO_STABILIZER_BLOCK_ENTITY = ModBlocks.BLOCK_ENTITIES
            .register("gyro_stabilizer_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(GyroStabilizerBlockEntity::new, ModBlocks.GYRO_STABILIZER.get()).m_58966_(null));

    /**
     * Same property chain as RADARBLOCK_ROTOR; only the MapColor constant differs.
     */
    public static final RegistryObject<Block> GYROSTABILIZER_ROTOR = ModBlocks.BLOCKS.register("gyrostabilizer_rotor", () ->
            new Block(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283750_)
                    .m_60978_(1.0f)
                    .m_60955_()
                    .m_60971_((state, getter, pos) -> false)
                    .m_60960_((state, getter, pos) -> false)));
    
    public static final RegistryObject<Block> SHIP_REPAIRER = ModBlocks.BLOCKS.register("ship_repairer", ShipRepairerBlock::new);
    
    /**
     * Bound to SHIP_REPAIRER alone, so this block entity type is valid only on that block.
     */
    public static final RegistryObject<BlockEntityType<ShipRepairerBlockEntity>> SHIP_REPAIRER_BLOCK_ENTITY = ModBlocks.BLOCK_ENTITIES
            .register("ship_repairer_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(ShipRepairerBlockEntity::new, ModBlocks.SHIP_REPAIRER.get()).m_58966_(null));
    
    /**
     * IForgeMenuType.create makes a menu type whose client-side factory receives the buffer the
     * server sends when opening the screen. The factory hands that buffer, the window id and the
     * player inventory to ShipRepairerMenu.
     */
    public static final RegistryObject<MenuType<ShipRepairerMenu>> SHIP_REPAIRER_MENU = ModBlocks.MENUS
            .register("ship_repairer_menu", () ->
                    IForgeMenuType.create((windowId, inv, buf) -> new ShipRepairerMenu(windowId, inv, buf)));
    
    /**
     * Same properties as RADARBLOCK_ROTOR, including the same MapColor constant.
     */
    public static final RegistryObject<Block> SHIP_REPAIRER_ROTOR = ModBlocks.BLOCKS.register("ship_repairer_rotor", () -> 
            new Block(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283743_)
            .m_60978_(1.0F)
            .m_60955_()
            .m_60971_((state, getter, pos) -> false)
            .m_60960_((state, getter, pos) -> false)
            ));
    
    public static final RegistryObject<Block> AUTO_HOIST = ModBlocks.BLOCKS.register("auto_hoist", AutoHoistBlock::new);
    
    /**
     * Follows the same lazy pattern: the block is looked up only when this supplier runs.
     */
    public static final RegistryObject<BlockEntityType<AutoHoistBlockEntity>> AUTO_HOIST_BLOCK_ENTITY = ModBlocks.BLOCK_ENTITIES
            .register("auto_hoist_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(AutoHoistBlockEntity::new, ModBlocks.AUTO_HOIST.get()).m_58966_(null));
    
    /**
     * As with SHIP_REPAIRER_MENU, the extra data from the server reaches AutoHoistMenu's
     * constructor through buf.
     */
    public static final RegistryObject<MenuType<AutoHoistMenu>> AUTO_HOIST_MENU = ModBlocks.MENUS
            .register("auto_hoist_menu", () ->
                    IForgeMenuType.create((windowId, inv, buf) -> new AutoHoistMenu(windowId, inv, buf)));
    
    public static final RegistryObject<Block> SLEWING_DRIVE = ModBlocks.BLOCKS.register("slewing_drive", SlewingDriveBlock::new);
    
    public static final RegistryObject<BlockEntityType<SlewingDriveBlockEntity>> SLEWING_DRIVE_BLOCK_ENTITY = ModBlocks.BLOCK_ENTITIES
            .register("slewing_drive_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(SlewingDriveBlockEntity::new, ModBlocks.SLEWING_DRIVE.get()).m_58966_(null));
    
    /**
     * Uses the same MapColor constant as GYROSTABILIZER_ROTOR, so only the registry name tells
     * these two blocks apart.
     */
    public static final RegistryObject<Block> SLEWING_DRIVE_ROTOR = ModBlocks.BLOCKS.register("slewing_drive_rotor", () -> 
            new Block(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283750_)
            .m_60978_(1.0F)
            .m_60955_()
            .m_60971_((state, getter, pos) -> false)
            .m_60960_((state, getter, pos) -> false)
            ));
    
    /**
     * Unlike the other machine blocks, the barrier gets its properties from the chain built here
     * and passed to TimedBarrierBlock's constructor. PushReaction.BLOCK stops pistons from moving
     * it.
     */
    public static final RegistryObject<Block> TIMED_BARRIER = BLOCKS.register("timed_barrier", () ->
            new TimedBarrierBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60913_(-1.0F, 3600000.8F)
                    .m_222994_()
                    .m_60955_()
                    // no mob may spawn on the barrier
                    .m_60922_((state, level, pos, type) -> false)
                    .m_246721_()
                    .m_278166_(PushReaction.BLOCK)
            ));
    
    /**
     * Last entry; its supplier looks up TIMED_BARRIER from just above once the block registry is
     * populated.
     */
    public static final RegistryObject<BlockEntityType<TimedBarrierBlockEntity>> TIMED_BARRIER_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("timed_barrier_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(TimedBarrierBlockEntity::new, ModBlocks.TIMED_BARRIER.get()).m_58966_(null));
}
