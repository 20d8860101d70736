/*
 * Client container screen for the ship repairer. It lays out five buttons: scan, get blueprint,
 * preview toggle, start/stop repair and disable slewing, and each click only sends a
 * C2SShipRepairerActionPacket for the menu's block position. Every time the labels are drawn, it
 * looks up the ShipRepairerBlockEntity at that position in the client level. It then draws that
 * entity's status, repair progress and M|/O| missing and obstacle entries, and sets each button's
 * f_93623_ flag and label from the scanning, repairing and cooldown state. The preview label also
 * compares the client blueprint cache against the forced preview from PBPreviewController.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.portableblueprints.PBPreviewController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class ShipRepairerScreen extends AbstractContainerScreen<ShipRepairerMenu> {

    /**
     * Assigned during layout and then updated every frame from the block entity's state; the label
     * code null-checks each one before use.
     */
    private Button scanBtn, previewBtn, startStopBtn, disableSlewingBtn, getBlueprintBtn;
    private final Inventory playerInv;
    /**
     * Also offsets the right-hand column: 120 plus gap 12 puts it 132 px right of the panel's left
     * edge.
     */
    private final int leftPanelW = 120;
    /**
     * Top of the dark left panel and the base for the status text (68 + 6 = 74) and for
     * storageStartY (68 - 20 = 48).
     */
    private final int leftPanelTopY = 68;
    private final int saveBtnY = 40;
    private final int gap = 12;

    /**
     * Absolute screen coordinates, recomputed on every layout pass because they include f_97735_
     * and f_97736_.
     */
    private int rightStartX;
    private int storageStartY;

    public ShipRepairerScreen(ShipRepairerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.playerInv = inv;
        // extraArea is 18, so f_97726_ becomes 176 + 120 + 18 = 314, with f_97727_ fixed at 284.
        int extraArea = Math.round(18f);
        this.f_97726_ = 176 + leftPanelW + extraArea;
        this.f_97727_ = 284;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Example: with f_97735_ = 100 and f_97736_ = 50, rightStartX = 232 and storageStartY =
        // 98; three 18 px rows (54) plus 10 put the main button row at 162.
        this.rightStartX = this.f_97735_ + leftPanelW + gap;
        this.storageStartY = this.f_97736_ + (leftPanelTopY - 20);
        int storageH = 18 * 3;
        int buttonsY = this.storageStartY + storageH + 10;

        int btnW = 84, btnH = 20, btnGap = 12;

        int leftPadding = 8;
        int saveX = this.f_97735_ + leftPadding;
        int saveY = this.f_97736_ + saveBtnY;
        int saveBtnOnlyW = 100;
        // Click handlers read the menu's position when clicked and only send a request packet.
        this.scanBtn = Button.m_253074_(Component.m_237115_("gui.heavybullet.ship_repairer.scan_and_save"),
                        b -> C2SShipRepairerActionPacket.sendScan(this.f_97732_.getPos()))
                .m_252987_(saveX, saveY, saveBtnOnlyW, btnH).m_253136_();
        this.m_142416_(this.scanBtn);

        int btn1X = this.rightStartX;
        // The second column starts one button width plus gap (84 + 12 = 96) to the right of the
        // first.
        int btn2X = this.rightStartX + btnW + btnGap;

        // The get-blueprint button sits 24 px above storageStartY, 18 px tall and shifted 18 px
        // right, so its bottom edge is 6 px above the storage rows.
        int getBpY = this.storageStartY - (btnH + 4);
        int getBpW = btnW;
        this.getBlueprintBtn = Button.m_253074_(Component.m_237115_("gui.heavybullet.ship_repairer.get_blueprint"),
                        b -> C2SShipRepairerActionPacket.sendGetBlueprint(this.f_97732_.getPos()))
                .m_252987_(btn1X + 18, getBpY, getBpW, 18).m_253136_();
        this.m_142416_(this.getBlueprintBtn);

        this.previewBtn = Button.m_253074_(Component.m_237115_("gui.heavybullet.ship_repairer.preview_off"),
                        b -> C2SShipRepairerActionPacket.sendTogglePreview(this.f_97732_.getPos()))
                .m_252987_(btn1X, buttonsY, btnW, btnH).m_253136_();

        // The block entity is read again at click time, so stop or start follows the current state
        // rather than the drawn label; with no block entity it sends start.
        this.startStopBtn = Button.m_253074_(Component.m_237115_("gui.heavybullet.ship_repairer.start_repair"), b -> {
                    // Se c'è una riparazione in corso, questo bottone diventa "Stop Repair"
                    ShipRepairerBlockEntity be = getBE();
                    if (be != null && be.isRepairing()) {
                        C2SShipRepairerActionPacket.sendStopRepair(this.f_97732_.getPos());
                    } else {
                        C2SShipRepairerActionPacket.sendStartRepair(this.f_97732_.getPos());
                    }
                }).m_252987_(btn2X, buttonsY, btnW, btnH).m_253136_();

        int row2Y = buttonsY + btnH + 6;
        // The second row spans both columns: 84 * 2 + 12 = 180 px, ending where the start/stop
        // button ends.
        int row2W = (btnW * 2) + btnGap;
        this.disableSlewingBtn = Button.m_253074_(Component.m_237115_("gui.heavybullet.ship_repairer.disable_slewing"),
                        b -> C2SShipRepairerActionPacket.sendDisableSlewing(this.f_97732_.getPos()))
                .m_252987_(btn1X, row2Y, row2W, btnH).m_253136_();

        this.m_142416_(previewBtn);
        this.m_142416_(startStopBtn);
        this.m_142416_(disableSlewingBtn);
    }

    @Override
    protected void m_7286_(GuiGraphics gg, float partialTicks, int mouseX, int mouseY) {
        gg.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xFF202020);

        int panelX = this.f_97735_ + 4;
        int panelY = this.f_97736_ + leftPanelTopY;
        // After filling the whole 314 x 284 area, the left panel is 112 px wide and runs from
        // offset 68 down to 8 px above the bottom (height 284 - 76 = 208).
        gg.m_280509_(panelX, panelY, panelX + leftPanelW - 8, panelY + (this.f_97727_ - (leftPanelTopY + 8)), 0xFF2B2B2B);

        // Draws an 18 x 18 frame one pixel around each slot position, for at most the first 28
        // entries of f_38839_; slot coordinates are relative, so f_97735_ and f_97736_ are added.
        int drawn = 0;
        for (Slot s : this.f_97732_.f_38839_) {
            if (drawn >= 28) break;
            int x = this.f_97735_ + s.f_40220_, y = this.f_97736_ + s.f_40221_;
            gg.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xFF3B3B3B);
            drawn++;
        }
    }

    @Override
    protected void m_280003_(GuiGraphics gg, int mouseX, int mouseY) {
        String titleStr = Component.m_237115_("block.heavybullet.ship_repairer").getString();
        float scale = 1.5f;
        // The measured width is multiplied by the 1.5 scale so the scaled title is centred: a 60
        // px string becomes 90 px wide and starts at 157 - 45 = 112.
        int textW = (int) (this.f_96547_.m_92895_(titleStr) * scale);
        int cx = (this.f_97726_ / 2) - (textW / 2);
        int ty = 10;

        // The push/pop pair keeps the translate and scale from affecting everything drawn after
        // the title.
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(cx, ty, 0);
        gg.m_280168_().m_85841_(scale, scale, 1.0f);
        gg.m_280056_(this.f_96547_, titleStr, 0, 0, 0xFFFFFF, false);
        gg.m_280168_().m_85849_();

        ShipRepairerBlockEntity be = getBE();

        // Coordinates from here on omit f_97735_ and f_97736_, unlike the background fills; innerW
        // gives 100 px of text width inside the left panel.
        final int xL = 8;
        int yL = leftPanelTopY + 6;
        final int innerW = leftPanelW - 20;

        gg.m_280614_(this.f_96547_, Component.m_237115_("gui.heavybullet.ship_repairer.status"), xL, yL, 0xFFE0A000, false);

        // Status values starting with gui.heavybullet. are translated as keys; any other non-blank
        // value is shown literally, and null, blank or a missing block entity show -.
        String statusKey = (be == null) ? "" : be.getStatus();
        Component statusComponent = (statusKey != null && statusKey.startsWith("gui.heavybullet."))
                ? Component.m_237115_(statusKey)
                : Component.m_237113_(statusKey != null && !statusKey.isBlank() ? statusKey : "-");
        yL = drawWrapped(gg, statusComponent.getString(), xL, yL + 10, innerW, 0xFFFFFFFF);

        // The bar only appears while repairing with a positive maximum; done is clamped to at
        // least 0, max to at least 1 and the fraction to at most 1. Example: 30 of 120 blocks
        // gives 0.25, a 25 px fill of the 100 px bar.
        if (be != null && be.isRepairing() && be.getRepairMaxBlocks() > 0) {
            int done = Math.max(0, be.getRepairBlocksDone());
            int max = Math.max(1, be.getRepairMaxBlocks());
            float pct = Math.min(1.0f, (float) done / (float) max);
            int barX = xL, barY = yL + 6, barW = innerW, barH = 8;
            gg.m_280509_(barX, barY, barX + barW, barY + barH, 0xFF444444);
            int fillW = Math.round(barW * pct);
            gg.m_280509_(barX, barY, barX + fillW, barY + barH, 0xFF4CAF50);
            String progText = Component.m_237110_("gui.heavybullet.ship_repairer.progress",
                    String.valueOf(done), String.valueOf(max)).getString();
            gg.m_280056_(this.f_96547_, progText, barX, barY + 10, 0xFFB0FFA0, false);
            // Moves past the 8 px bar and the progress text line beneath it.
            yL = barY + 22;
        }

        yL += 8;
        gg.m_280614_(this.f_96547_, Component.m_237115_("gui.heavybullet.ship_repairer.missing"), xL, yL, 0xFFBBBBBB, false);
        yL += 12;

        // Entries are sorted by prefix: O| goes to obstacles, M| to missing, and anything else
        // gets an M| prefix so it passes through the same parser, which falls back to raw text
        // when fields are lacking.
        List<Component> raw = (be != null) ? be.getMissingListClient() : Collections.emptyList();
        java.util.List<String> missing = new java.util.ArrayList<>();
        java.util.List<String> obstacles = new java.util.ArrayList<>();
        for (Component c : raw) {
            String s = c.getString();
            if (s.startsWith("O|")) obstacles.add(s);
            else if (s.startsWith("M|")) missing.add(s);
            else missing.add("M|" + s);
        }

        // maxLines caps each list separately at 10 entries, and an entry that wraps still counts
        // once.
        int maxLines = 10;
        yL = drawItemEntries(gg, missing, xL, yL, innerW, maxLines, 0xFFFF9999);
        if (!obstacles.isEmpty()) {
            yL += 8;
            gg.m_280614_(this.f_96547_, Component.m_237113_("Obstacles:"), xL, yL, 0xFFFF8080, false);
            yL += 12;
            yL = drawItemEntries(gg, obstacles, xL, yL, innerW, maxLines, 0xFFFF6666);
        }

        if (be != null) {
            boolean scanning = be.isScanning();
            boolean repairing = be.isRepairing();
            int cooldown = be.getCooldownRemainSec();

            // f_93623_ is set from the block entity every frame: scan and slewing need the
            // repairer fully idle, while get-blueprint and preview only need it not scanning.
            if (scanBtn != null) scanBtn.f_93623_ = !scanning && !repairing;
            if (getBlueprintBtn != null) getBlueprintBtn.f_93623_ = !scanning;

            // Preview button label reflects only this ship repairer's blueprint
            boolean showingThisBlueprint = isShowingThisBlueprint();
            if (previewBtn != null) {
                previewBtn.f_93623_ = !scanning;
                previewBtn.m_93666_(Component.m_237115_(showingThisBlueprint ? "gui.heavybullet.ship_repairer.preview_on" : "gui.heavybullet.ship_repairer.preview_off"));
            }

            if (startStopBtn != null) {
                // During a cooldown outside a repair, the button shows the remaining seconds in
                // red (e.g. 5 s) with f_93623_ false; while repairing, the cooldown is ignored so
                // stop stays available unless scanning.
                if (cooldown > 0 && !repairing) { // cooldown before repair only
                    startStopBtn.m_93666_(Component.m_237113_(cooldown + " s").m_130940_(ChatFormatting.RED));
                    startStopBtn.f_93623_ = false;
                } else {
                    startStopBtn.f_93623_ = !scanning;
                    startStopBtn.m_93666_(Component.m_237115_(repairing ? "gui.heavybullet.ship_repairer.stop_repair" : "gui.heavybullet.ship_repairer.start_repair"));
                }
            }
            if (disableSlewingBtn != null) disableSlewingBtn.f_93623_ = !scanning && !repairing;
        } else {
            // Without a block entity every button's f_93623_ is true, so clicks still send their
            // packets.
            if (scanBtn != null) scanBtn.f_93623_ = true;
            if (previewBtn != null) previewBtn.f_93623_ = true;
            if (startStopBtn != null) startStopBtn.f_93623_ = true;
            if (disableSlewingBtn != null) disableSlewingBtn.f_93623_ = true;
            if (getBlueprintBtn != null) getBlueprintBtn.f_93623_ = true;
        }
    }

    // Check whether the forced preview is showing this ship repairer's blueprint
    private boolean isShowingThisBlueprint() {
        // This shiprepairer's target (name+owner)
        ItemStack expected = ShipRepairerBlueprintClientCache.getCopy();
        // Returns false at the first failed check: empty cached blueprint, no forced preview,
        // empty active stack, different item, or unreadable tags; otherwise both stacks must share
        // the owner and nome tags.
        if (expected.m_41619_()) return false;
        // The blueprint the preview is actually showing
        if (!PBPreviewController.isForcedPreview()) return false;
        ItemStack active = PBPreviewController.getBlueprintStackCopy();
        if (active.m_41619_()) return false;
        // Item match
        if (expected.m_41720_() != active.m_41720_()) return false;

        BlueprintKey kExpected = blueprintKeyFromStack(expected);
        BlueprintKey kActive = blueprintKeyFromStack(active);
        if (kExpected == null || kActive == null) return false;
        return kExpected.ownerKey.equals(kActive.ownerKey) && kExpected.nome.equals(kActive.nome);
    }

    private record BlueprintKey(String ownerKey, String nome) {}
    /**
     * Returns null unless the stack is non-empty and has non-blank nome and owner string tags; the
     * caller treats null as no match, so two untagged stacks never count as the same blueprint.
     */
    private static BlueprintKey blueprintKeyFromStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return null;
        if (!tag.m_128441_("nome")) return null;
        if (!tag.m_128441_("owner")) return null;
        String nome = tag.m_128461_("nome");
        String ownerKey = tag.m_128461_("owner");
        if (nome == null || nome.isBlank()) return null;
        if (ownerKey == null || ownerKey.isBlank()) return null;
        return new BlueprintKey(ownerKey, nome);
    }

    private ShipRepairerBlockEntity getBE() {
        // Any throwable during lookup, a null level or a block entity of another type all yield
        // null; the label code then shows - for the status and sets every button's flag true.
        try {
            ClientLevel level = this.f_96541_.f_91073_;
            if (level == null) return null;
            BlockEntity be = level.m_7702_(this.f_97732_.getPos());
            return (be instanceof ShipRepairerBlockEntity s) ? s : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the y just below the last drawn line, advancing by f_92865_ per line so callers can
     * stack blocks; null or empty text draws a single -.
     */
    private int drawWrapped(GuiGraphics gg, String text, int x, int y, int maxWidth, int color) {
        if (text == null) text = "";
        if (text.isEmpty()) {
            gg.m_280056_(this.f_96547_, "-", x, y, color, false);
            return y + this.f_96547_.f_92865_;
        }
        List<String> lines = wrapText(text, maxWidth);
        int yy = y;
        for (String line : lines) {
            gg.m_280056_(this.f_96547_, line, x, yy, color, false);
            yy += this.f_96547_.f_92865_;
        }
        return yy;
    }

    /**
     * Greedy word wrap on single spaces: words are appended while the joined line measures within
     * maxWidth, otherwise the line is flushed. A single word wider than maxWidth stays alone on
     * its line and overflows.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (this.f_96547_.m_92895_(text) <= maxWidth) {
            out.add(text);
            return out;
        }
        String[] words = text.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            if (cur.length() == 0) {
                cur.append(w);
            } else {
                String test = cur + " " + w;
                if (this.f_96547_.m_92895_(test) <= maxWidth) {
                    cur.append(" ").append(w);
                } else {
                    out.add(cur.toString());
                    cur.setLength(0);
                    cur.append(w);
                }
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /**
     * Draws each entry as an item icon plus "x<qty> <name>" parsed from pipe-separated fields
     * after the prefix. Text starts 20 px right of xL and wraps at innerW - 22, never below 40 px
     * (78 px for innerW 100). Returns the y after the last entry, leaving 2 px between entries.
     */
    private int drawItemEntries(GuiGraphics gg, java.util.List<String> entries, int xL, int yStart, int innerW, int maxLines, int textColor) {
        int lineCount = 0;
        int y = yStart;
        final int iconSize = 16;
        final int textLeft = xL + iconSize + 4;
        int itemTextWidth = innerW - iconSize - 6;
        if (itemTextWidth < 40) itemTextWidth = 40;

        for (String rawS : entries) {
            if (lineCount >= maxLines) break;
            // Example: "M|<id>|12|<name>" gives the id, "12" and the name, drawn as "x12 <name>".
            // Limit 5 keeps any further pipes in an unread fifth field; with fewer than four
            // fields the whole raw string, prefix included, is wrapped as plain text.
            String[] p = rawS.split("\\|", 5);
            String id = p.length > 1 ? p[1] : null;
            String qty = p.length > 2 ? p[2] : null;
            String name = p.length > 3 ? p[3] : null;
            if (id == null || qty == null || name == null) {
                y = drawWrapped(gg, rawS, xL, y, innerW, textColor);
                lineCount++;
                y += 2;
                continue;
            }
            // A bad id or an unregistered item leaves the icon empty, so only the text is drawn;
            // any exception while building the ResourceLocation is swallowed with the same result.
            ItemStack icon = ItemStack.f_41583_;
            try {
                Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
                if (item != null) icon = new ItemStack(item);
            } catch (Throwable ignored) {}
            if (!icon.m_41619_()) {
                gg.m_280480_(icon, xL, y - 1);
            }
            String text = "x" + qty + " " + name;
            // The text is dropped 3 px to line up with the 16 px icon drawn at y - 1.
            y = drawWrapped(gg, text, textLeft, y + 3, itemTextWidth, textColor);
            lineCount++;
            y += 2;
        }
        return y;
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        // Call order sets layering: the first call draws before the super render, and the last
        // draws after it, on top.
        this.m_280273_(gg);
        super.m_88315_(gg, mouseX, mouseY, partialTicks);
        this.m_280072_(gg, mouseX, mouseY);
    }
}
