package com.misator.heavybullet.backpack.dockyard;

/**
 * Клиентский state выбора чертежа для Dockyard.
 *
 * Хранит слот, выбранный чертёж и экран, в который нужно вернуться после выбора.
 */
public final class DockyardBlueprintChooseClientState {

    private DockyardBlueprintChooseClientState() {}

    /**
     * Each field is volatile on its own, but groups of fields are not updated atomically, so a
     * reader can see a mix of old and new values.
     */
    private static volatile boolean active = false;
    private static volatile int slotIndex = -1;
    private static volatile String selectedBlueprintName = "";
    // Экран, который был открыт ДО перехода в выбор чертежа
    private static volatile net.minecraft.client.gui.screens.Screen returnScreen = null;

    // Флаг: сервер Mine&Print открыт из выбора чертежа Dockyard
    private static volatile boolean minePrintServerOpenedByChoose = false;

    // Флаг: информация о чертеже открыта с сервера из выбора чертежа Dockyard
    private static volatile boolean blueprintInfoOpenedFromChooseServer = false;

    /** Вариант, запоминающий текущий экран как экран возврата. */
    public static void activate(int slot) {
        // If reading the current screen throws, the return screen stays null.
        net.minecraft.client.gui.screens.Screen cur = null;
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            if (mc != null) cur = mc.f_91080_;
        } catch (Throwable ignored) {}
        activate(slot, cur);
    }

    /** Включить режим выбора чертежа. */
    public static void activate(int slot, net.minecraft.client.gui.screens.Screen returnTo) {
        // Activating clears the previous selection but leaves both flags as they were.
        active = true;
        slotIndex = slot;
        selectedBlueprintName = "";
        returnScreen = returnTo;
    }

    public static boolean isActive() {
        return active;
    }

    public static int getSlotIndex() {
        return slotIndex;
    }

    /**
     * Same value as getSlotIndex: -1 after clear() or before any activate.
     */
    public static int getSlotOrMinus1() {
        return slotIndex;
    }

    /** Имя выбранного чертежа. */
    public static String getSelectedBlueprintName() {
        return selectedBlueprintName == null ? "" : selectedBlueprintName;
    }

    /** Сохранить выбор чертежа (если режим активен). */
    public static void setSelectedBlueprintName(String name) {
        // A selection made while the mode is inactive is discarded.
        if (!active) return;
        selectedBlueprintName = (name == null) ? "" : name;
    }

    /**
     * Достаёт (и сбрасывает) запомненный экран возврата.
     */
    public static net.minecraft.client.gui.screens.Screen consumeReturnScreen() {
        // One-shot: a second call returns null until the return screen is set again.
        net.minecraft.client.gui.screens.Screen s = returnScreen;
        returnScreen = null;
        return s;
    }

    /** Пометить, что сервер Mine&Print открыт из выбора чертежа Dockyard */
    public static void markMinePrintServerOpenedByChoose() {
        minePrintServerOpenedByChoose = true;
    }

    public static boolean isMinePrintServerOpenedByChoose() {
        return minePrintServerOpenedByChoose;
    }

    /**
     * Clearing this flag also clears the blueprint-info flag; clearing the info flag does not
     * clear this one.
     */
    public static void clearMinePrintServerOpenedByChoose() {
        minePrintServerOpenedByChoose = false;
        // флаг инфо о чертеже тоже сбрасываем
        blueprintInfoOpenedFromChooseServer = false;
    }

    /** Пометить, что информация о чертеже открыта с сервера из выбора чертежа Dockyard */
    public static void markBlueprintInfoOpenedFromChooseServer() {
        blueprintInfoOpenedFromChooseServer = true;
    }

    public static boolean isBlueprintInfoOpenedFromChooseServer() {
        return blueprintInfoOpenedFromChooseServer;
    }

    public static void clearBlueprintInfoOpenedFromChooseServer() {
        blueprintInfoOpenedFromChooseServer = false;
    }

    /** Выключить режим выбора (и очистить выбор и флаги) */
    public static void clear() {
        active = false;
        slotIndex = -1;
        selectedBlueprintName = "";
        returnScreen = null;
        minePrintServerOpenedByChoose = false;
        blueprintInfoOpenedFromChooseServer = false;
    }
}
