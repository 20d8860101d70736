// Stand-in for Curios Back Slot: only the members this mod calls (the mixin target class itself).
package com.kermitemperor.curiosbackslot.render;

public class BackWeaponRenderer {
}
