/*
 * Holds a per-thread flag that marks code as running inside a relocation. begin and end set and
 * clear it directly. Scope sets it on construction and clears it once on close, for use in
 * try-with-resources. Flags do not nest: closing any scope or calling end clears the flag even if
 * an outer scope is still open.
 */
package com.misator.heavybullet.util;

public final class RelocationDropsGuard {
    private static final ThreadLocal<Boolean> FLAG = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private RelocationDropsGuard() {}

    public static void begin() { FLAG.set(Boolean.TRUE); }
    public static void end() { FLAG.set(Boolean.FALSE); }

    public static boolean isActive() { return Boolean.TRUE.equals(FLAG.get()); }

    /**
     * closed makes a second close() call do nothing.
     */
    public static final class Scope implements AutoCloseable {
        private boolean closed = false;
        private Scope() { begin(); }
        @Override
        public void close() { if (!closed) { end(); closed = true; } }
    }

    public static Scope scope() { return new Scope(); }
}
