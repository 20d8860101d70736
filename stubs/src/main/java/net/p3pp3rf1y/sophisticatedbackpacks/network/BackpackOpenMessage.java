// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.network;

public record BackpackOpenMessage(int slotIndex, String identifier, String handlerName) {
}
