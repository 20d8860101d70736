/*
 * Fixed layout constants for the dockyard upgrade tab. Two text fields, each with a button to its
 * right, alternate vertically with backpack rows. The numbers are tied together: each field ends
 * exactly where its button starts, and each button shares its field's Y.
 */
package com.misator.heavybullet.backpack.dockyard;

public final class DockyardUpgradeLayout {

    private DockyardUpgradeLayout() {
    }

    public static final int TAB_WIDTH = 103;
    public static final int TAB_HEIGHT = 114;
    public static final int BODY_HEIGHT = 114;

    public static final int FIELD_WIDTH = 84;
    public static final int FIELD_HEIGHT = 16;
    public static final int FIELD_X = 6;

    public static final int FIELD1_Y = 25;
    public static final int BP_ROW1_Y = 47;
    public static final int FIELD2_Y = 69;
    public static final int BP_ROW2_Y = 87;

    /**
     * FIELD_X + FIELD_WIDTH = 6 + 84 = 90, so the buttons sit flush against the right edge of the
     * fields.
     */
    public static final int BUTTON_X = 90;
    public static final int BUTTON1_Y = 25;
    public static final int BUTTON2_Y = 69;

    public static final int BP_BUTTON_X = 6;
    public static final int BP_SLOT_X = 26;

    public static final int BACKPACK_BUTTON_X = 74;
    public static final int BACKPACK_BUTTON_Y = 4;

    // TextBox visuals
    public static final int TEXTBOX_INSET_LEFT = 3;
    public static final int TEXTBOX_INSET_TOP = 3;
    public static final int TEXTBOX_WIDTH_DELTA = 0;
    /**
     * The text box is as wide as the field but 4 taller than FIELD_HEIGHT, so 16 + 4 = 20.
     */
    public static final int TEXTBOX_HEIGHT_DELTA = 4;
    public static final int TEXTBOX_MAX_LENGTH = 15;
}
