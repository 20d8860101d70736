// Stand-in for Sophisticated Storage: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedstorage.block;

public class WoodStorageBlockEntity {
}
