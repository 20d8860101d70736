// Stand-in for Sophisticated Sorter: only the members this mod calls.
package com.sighs.sophisticatedsorter.utils;

import net.p3pp3rf1y.sophisticatedcore.common.gui.SortBy;

public class ClientUtils {
    private static SortBy sortBy = SortBy.NAME;

    public static SortBy getSortBy() {
        return sortBy;
    }

    public static void toggleSortBy() {
        sortBy = SortBy.values()[(sortBy.ordinal() + 1) % SortBy.values().length];
    }

    public static boolean isZhLang() {
        return false;
    }

    public static void serverSort() {
    }
}
