// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.util;

public class Tuple<A, B> {
    private final A a;
    private final B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A m_14418_() {
        return a;
    }

    public B m_14419_() {
        return b;
    }
}
