// Stand-in for Better Combat: only the members this mod calls.
package net.bettercombat.api;

public interface EntityPlayer_BetterCombat {
    AttackHand getCurrentAttack();
}
