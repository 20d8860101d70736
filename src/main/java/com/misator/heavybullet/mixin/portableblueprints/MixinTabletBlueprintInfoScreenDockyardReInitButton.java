/*
 * After the tablet info screen's re_init, adds or removes a labelled button, depending on the
 * shared dockyard choose state and its slot. A click sends the chosen slot, the screen's shown
 * title, its mode and, in mode 1, its owner to the server. It then clears the state and switches
 * back to the screen saved in that state. The button is found by its label text, so adding and
 * removing need no stored reference.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.misator.heavybullet.backpack.dockyard.DockyardBlueprintChooseClientState;
import com.misator.heavybullet.mixin.accessor.ScreenAccessor;
import com.misator.heavybullet.network.C2SSetDockyardBlueprintFromTabletPacket;
import com.misator.heavybullet.network.NetworkHandler;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.screen.tablet.TabletBlueprintInfoScreen", remap = false)
public abstract class MixinTabletBlueprintInfoScreenDockyardReInitButton {

    @Unique
    private static final String HB_BTN_TEXT = "GET BLUEPRINT";

    // ORIGINAL PBP FIELDS
    @Shadow private String Titolo;
    /**
     * Screen mode. It goes into the packet, and when it equals 1 the owner goes too.
     */
    @Shadow private int ModeScreen;
    @Shadow private UUID BPOwner;

    /**
     * At TAIL, this runs after the target's own re_init body on every call, so the button state
     * matches the choose state each time the screen re-initialises.
     */
    @Inject(method = "re_init()V", at = @At("TAIL"), remap = false, require = 0)
    private void heavybullet_afterReInit_addDockyardButton(CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not statically a Screen subtype.
        Screen screen = (Screen) (Object) this;

        // Кнопка нужна ТОЛЬКО если:
        // 1) это режим выбора из Dockyard аддона
        // 2) слот валиден (0..1)
        if (!DockyardBlueprintChooseClientState.isActive()) {
            // When no choose session is active, a button left from an earlier session is taken
            // off.
            hb_removeButtonIfPresent(screen);
            return;
        }

        int slot = DockyardBlueprintChooseClientState.getSlotOrMinus1();
        // Clearing the state here ends the session, so later re_init calls go down the inactive
        // branch and keep the button removed.
        if (slot < 0 || slot > 1) {
            // чтобы ни разу не пытаться выбрать 3-й слот:
            DockyardBlueprintChooseClientState.clear();
            hb_removeButtonIfPresent(screen);
            return;
        }

        hb_ensureButton(screen);
    }

    // ===========================
    // CLICK
    // ===========================
    @Unique
    private void hb_onClickGetBlueprint() {
        // The slot is read again at click time because the shared state can change between re_init
        // and the click.
        int slot = DockyardBlueprintChooseClientState.getSlotOrMinus1();
        if (slot < 0 || slot > 1) {
            DockyardBlueprintChooseClientState.clear();
            return;
        }

        // Берём выбранное имя (то, что показано в TabletBlueprintInfoScreen)
        String nome = (this.Titolo == null ? "" : this.Titolo);
        if (nome.isBlank()) {
            DockyardBlueprintChooseClientState.clear();
            return;
        }

        // owner нужен только для ModeScreen==1
        UUID owner = (this.ModeScreen == 1) ? this.BPOwner : null;

        // отправляем на сервер
        NetworkHandler.CHANNEL.sendToServer(
                new C2SSetDockyardBlueprintFromTabletPacket(slot, this.ModeScreen, nome, owner)
        );

        // ⚠️ ВАЖНО: state очищаем ТОЛЬКО ПОСЛЕ отправки пакета
        Screen returnTo = DockyardBlueprintChooseClientState.consumeReturnScreen();
        // The return screen is taken before clear so it is still available for the switch below.
        DockyardBlueprintChooseClientState.clear();

        // возвращаемся в редактор док-яда
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            // The screen switch is handed to m_6937_ as a task instead of being made directly
            // inside the click callback.
            mc.m_6937_(() -> mc.m_91152_(returnTo));
        }
    }

    // ===========================
    // BUTTON HELPERS
    // ===========================

    @Unique
    private void hb_ensureButton(Screen screen) {
        // If the screen does not implement the accessor, no button is added.
        if (!(screen instanceof ScreenAccessor acc)) return;

        // Stops re_init from stacking a duplicate button each time it runs.
        if (hb_hasButton(acc)) return;

        // Размер кнопки
        final int w = 130;
        final int h = 20;

        int x = (screen.f_96543_ / 2) - (w / 2);
        // The button is centred horizontally. For y, a screen height of 240 gives 120 + 70 - 10 =
        // 180, then minus 20/7 = 2 gives 178.
        int y = (screen.f_96544_ / 2) + 70 - (h / 2);

        y -= (h / 7);

        Button btn = Button.m_253074_(Component.m_237113_(HB_BTN_TEXT), b -> hb_onClickGetBlueprint())
                .m_252794_(x, y)
                .m_253046_(w, h)
                .m_253136_();

        // Adding to renderables, children and narratables makes the button drawn, clickable and
        // narrated.
        acc.heavybullet$getRenderables().add(btn);
        acc.heavybullet$getChildren().add(btn);
        acc.heavybullet$getNarratables().add(btn);
    }

    @Unique
    private static void hb_removeButtonIfPresent(Screen screen) {
        if (!(screen instanceof ScreenAccessor acc)) return;

        // Removal filters each of the three lists by label, so every matching button goes.
        acc.heavybullet$getChildren().removeIf(MixinTabletBlueprintInfoScreenDockyardReInitButton::hb_isOurButton);
        acc.heavybullet$getRenderables().removeIf(MixinTabletBlueprintInfoScreenDockyardReInitButton::hb_isOurButton);
        acc.heavybullet$getNarratables().removeIf(MixinTabletBlueprintInfoScreenDockyardReInitButton::hb_isOurButton);
    }

    @Unique
    private static boolean hb_hasButton(ScreenAccessor acc) {
        // A failure while reading the list reports no button, which lets hb_ensureButton add one.
        try {
            for (Object w : acc.heavybullet$getChildren()) {
                if (hb_isOurButton(w)) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Unique
    private static boolean hb_isOurButton(Object w) {
        if (!(w instanceof Button b)) return false;
        try {
            Component msg = b.m_6035_();
            // Any Button whose message text equals the label counts as this one.
            return msg != null && HB_BTN_TEXT.equals(msg.getString());
        } catch (Throwable ignored) {
            return false;
        }
    }
}
