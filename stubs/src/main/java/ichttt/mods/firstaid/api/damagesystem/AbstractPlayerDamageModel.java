// Stand-in for First Aid: only the members this mod calls.
package ichttt.mods.firstaid.api.damagesystem;

import ichttt.mods.firstaid.api.enums.EnumPlayerPart;

public abstract class AbstractPlayerDamageModel {
    public abstract AbstractDamageablePart getFromEnum(EnumPlayerPart part);

    public abstract void scheduleResync();
}
