// Stand-in for Sophisticated Sorter: only the members this mod calls.
package com.sighs.sophisticatedsorter.network;

import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkHandler {
    public static SimpleChannel CHANNEL;
}
