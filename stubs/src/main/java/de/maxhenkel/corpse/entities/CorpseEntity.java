// Stand-in for Corpse: only the members this mod calls.
package de.maxhenkel.corpse.entities;

import de.maxhenkel.corpse.corelib.death.Death;

public class CorpseEntity {
    private final Death death;

    public CorpseEntity(Death death) {
        this.death = death;
    }

    public Death getDeath() {
        return death;
    }
}
