// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.network;

public class SBPPacketHandler {
    public static final SBPPacketHandler INSTANCE = new SBPPacketHandler();

    public void sendToServer(Object message) {
    }
}
