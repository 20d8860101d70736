// Stand-in for Valkyrien Skies 2 (vs-core, obfuscated shadow class): only the members this mod uses (field b, read by reflection).
package org.valkyrienskies.core.impl.shadow;

public class CD {
    private final String b;

    public CD(String b) {
        this.b = b;
    }
}
