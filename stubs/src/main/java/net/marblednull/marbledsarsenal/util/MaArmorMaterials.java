// Stand-in for Marbled's Arsenal: only the members this mod calls.
package net.marblednull.marbledsarsenal.util;

public enum MaArmorMaterials {
}
