// Stand-in for Brigadier: only the members this mod calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = list; }

    public List<Suggestion> getList() { return list; }

    /**
     * Takes no command string and widens no ranges, unlike Brigadier's merge.
     */
    public static Suggestions merge(Collection<Suggestions> all) {
        LinkedHashSet<Suggestion> set = new LinkedHashSet<>();
        for (Suggestions s : all) set.addAll(s.list);
        List<Suggestion> sorted = new ArrayList<>(set);
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(sorted);
    }

    @Override
    public String toString() { return "Suggestions{list=" + list + "}"; }
}
