package com.misator.heavybullet.gyrostabilizer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.valkyrienskies.core.api.ships.LoadedServerShip;

/**
 * Singleton-менеджер для отслеживания всех активных гиростабилизаторов.
 * Группирует блок-сущности по кораблям в конце тика сервера.
 */
public class GyroStabilizerManager {

    /**
     * A single shared instance. The block entities and the end-of-tick handler all talk to this
     * one.
     */
    private static final GyroStabilizerManager INSTANCE = new GyroStabilizerManager();

    // Хранилище для временной регистрации: LoadedServerShip -> Set<BlockPos>
    private final Map<LoadedServerShip, Set<BlockPos>> shipGyros = new HashMap<>();
    // Хранилище для финальной регистрации: LoadedServerShip -> Set<BlockPos> (только если хватило энергии)
    private final Map<LoadedServerShip, Set<BlockPos>> shipFinalActiveGyros = new HashMap<>();

    public static GyroStabilizerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Регистрация (К вызову готов любой активный блок).
     * Этот метод вызывается в `GyroStabilizerBlockEntity.serverTick`.
     */
    public void registerActiveGyro(LoadedServerShip ship, BlockPos pos) {
        if (ship == null || pos == null) return;

        // Группируем блок-сущности по ссылке на корабль
        shipGyros.computeIfAbsent(ship, s -> new HashSet<>()).add(pos.m_7949_());
    }

    /**
     * Регистрация только тех гиростабов, которые были активированы (хватило энергии).
     */
    public void finalRegisterActiveGyro(LoadedServerShip ship, BlockPos pos) {
        if (ship == null || pos == null) return;

        // Группируем ТОЛЬКО активные гиростабы для нанесения силы
        shipFinalActiveGyros.computeIfAbsent(ship, s -> new HashSet<>()).add(pos.m_7949_());
    }

    /**
     * Обновление количества активных гиростабов и эффект.
     * Вызывается ОДИН раз за тик в конце тика серверного мира.
     */
    public void flushActiveGyrosAndNotifyAttachments() {
        // Финальный Map для нанесения силы, только с активными гиростабами
        shipFinalActiveGyros.clear();

        // Определение уровня по блоку, а не по кораблю.
        for (Map.Entry<LoadedServerShip, Set<BlockPos>> entry : shipGyros.entrySet()) {
            LoadedServerShip ship = entry.getKey();
            Set<BlockPos> positions = entry.getValue();
            // The registered count, not the powered count, is what each gyro uses to compute its
            // share of the cost.
            int totalGyros = positions.size();

            // Получаем Level по одному из блоков на корабле
            Level level = null;
            if (!positions.isEmpty()) {
                BlockPos firstPos = positions.iterator().next();
                // Находим уровень, который владеет чанком, где находится блок.
                for (ServerLevel possibleLevel : ServerLifecycleHooks.getCurrentServer().m_129785_()) {
                    if (possibleLevel.m_46749_(firstPos)) {
                        level = possibleLevel;
                        break;
                    }
                }
            }

            if (level == null) {
                // If no level holds the first position, none of this ship's gyros are notified or
                // drained this tick.
                continue; // Пропускаем, если уровень не найден
            }

            // Проходимся по всем сохраненным позициям
            for (BlockPos pos : positions) {
                BlockEntity be = level.m_7702_(pos);

                // Проверка, что это все еще гиростабилизатор
                if (be instanceof GyroStabilizerBlockEntity gyro) {
                    // Уведомляем BlockEntity об общем количестве активных гиростабов
                    // Он сам уменьшит энергию и вызовет finalRegisterActiveGyro, если хватит энергии
                    gyro.onGyroCountUpdate(totalGyros, ship);
                }
            }
        }

        // Применяем эффект (аттачмент) к кораблям, используя ТОЛЬКО АКТИВНЫЕ гиростабы
        for (Map.Entry<LoadedServerShip, Set<BlockPos>> entry : shipFinalActiveGyros.entrySet()) {
            LoadedServerShip ship = entry.getKey();
            int count = entry.getValue().size();

            // Используем аттачмент корабля
            GyroStabilizerAttachment att = GyroStabilizerAttachment.getOrCreate(ship);
            // Only ships with at least one gyro that paid its energy appear here.
            if (att != null) {
                att.setActiveGyroCount(count);
            }
        }

        // Очищаем данные для нового тика
        shipGyros.clear();
    }
}
