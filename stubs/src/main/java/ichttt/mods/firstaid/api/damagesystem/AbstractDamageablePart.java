// Stand-in for First Aid: only the members this mod calls.
package ichttt.mods.firstaid.api.damagesystem;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractDamageablePart {
    public float currentHealth;

    public abstract int getMaxHealth();

    public abstract float heal(float amount, Player player, boolean applyDebuff);
}
