// Stand-in for Valkyrien Skies 2 (vs-core, obfuscated shadow class): only the members this mod calls.
package org.valkyrienskies.core.impl.shadow;

public class CH {
    public CD a(Class<?> type) {
        return null;
    }
}
