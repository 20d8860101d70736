// Stand-in for Sophisticated Sorter: only the members this mod calls.
package com.sighs.sophisticatedsorter.network;

public class ServerSortPacket {
    private final String sortBy;
    private final String target;
    private final boolean zh;

    public ServerSortPacket(String sortBy, String target, boolean zh) {
        this.sortBy = sortBy;
        this.target = target;
        this.zh = zh;
    }
}
