// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.common.gui;

public enum SortBy {
    NAME, COUNT, TAGS, MOD;

    public String m_7912_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
