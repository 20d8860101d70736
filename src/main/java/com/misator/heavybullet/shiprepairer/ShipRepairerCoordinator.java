package com.misator.heavybullet.shiprepairer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Серверный координатор для Dockyard:
 * отмена состояний и закрытие GUI у всех Dockyard, принадлежащих указанному кораблю.
 */
public final class ShipRepairerCoordinator {

    private static final Logger logger = LoggerFactory.getLogger(ShipRepairerCoordinator.class);

    private ShipRepairerCoordinator() {}

    /**
     * Отменить сканирование, ремонт и предпросмотр у всех Dockyard на позициях указанного корабля.
     * Дополнительно закрываем открытые GUI у игроков на этих позициях.
     *
     * @param level       серверный уровень
     * @param shipId      id корабля, чьи позиции надо отменить
     * @param reason      короткая причина (для логов)
     */
    public static void cancelAllForShip(ServerLevel level, long shipId, String reason) {
        // A ship id of 0 is treated as no ship, and nothing is done.
        if (level == null || shipId == 0L) return;
        try {
            Set<BlockPos> positions = ShipRepairerShipRegistry.getPositionsForShip(level, shipId);
            if (positions.isEmpty()) {
                return;
            }

            // 1) Отменяем состояния по каждой позиции
            Set<BlockPos> closed = new HashSet<>();
            // Positions without a ShipRepairerBlockEntity are skipped and not added to closed, so
            // menus open on them stay open.
            for (BlockPos pos : positions) {
                BlockEntity be = level.m_7702_(pos);
                if (be instanceof ShipRepairerBlockEntity sbe) {

                    // Если идёт сканирование — завершаем его с ошибкой
                    if (sbe.isScanning()) {
                        // Scanning and repair are checked on their own, so one block can have both
                        // cancelled in the same pass.
                        sbe.finishScanningFailed("gui.heavybullet.ship_repairer.status.dockyard_busy");
                    }

                    // Если идёт ремонт — останавливаем
                    if (sbe.isRepairing()) {
                        sbe.stopRepair("gui.heavybullet.ship_repairer.status.dockyard_busy", true);

                    } else {
                        // Иначе выключаем предпросмотр
                        if (sbe.isPreviewEnabled() && sbe.getOwner() != null && sbe.hasBlueprint()) {
                            try {
                                BlockPos oldAnchor = ShipRepairerAnchor.resolveStable(level, pos, sbe);
                                if (oldAnchor != null) {
                                    PBPreviewBridge.broadcastPreview(
                                            level, oldAnchor, sbe.getOwner(), sbe.getBlueprintName(), false
                                    );
                                }
                            } catch (Throwable ignored) {}
                            sbe.setPreviewEnabled(false);
                        }
                    }

                    // Укажем понятный статус (без чата)
                    sbe.setStatus("gui.heavybullet.ship_repairer.status.dockyard_busy");
                    closed.add(pos);
                }
            }

            // 2) Закрываем открытые GUI у игроков, которые сейчас смотрят на закрытые позиции
            if (!closed.isEmpty()) {
                // Menus close only after every position has been cancelled. Errors for one player
                // are swallowed so the remaining players are still checked.
                for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                    try {
                        if (p.f_36096_ instanceof ShipRepairerMenu menu) {
                            BlockPos openPos = menu.getPos();
                            if (openPos != null && closed.contains(openPos)) {
                                p.m_6915_(); // закрыть контейнер у этого игрока
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }

        } catch (Throwable t) {
            // An error here aborts the remaining positions and is logged only at info level.
            logger.info("ShipRepairerCoordinator: error cancelAllForShip (shipId={}, reason={}, err={})", shipId, reason, String.valueOf(t));
        }
    }
}
