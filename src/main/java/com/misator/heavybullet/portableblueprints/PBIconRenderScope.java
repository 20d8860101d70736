package com.misator.heavybullet.portableblueprints;

/**
 * Thread-local scope flag; blueprint block entity rendering is allowed only inside this scope.
 */
public final class PBIconRenderScope {

    private PBIconRenderScope() {
    }

    /**
     * The flag is per thread, so a scope opened on one thread has no effect on another.
     */
    private static final ThreadLocal<Boolean> ALLOW_BLUEPRINT_BE =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static void beginBlueprintBeRender() {
        ALLOW_BLUEPRINT_BE.set(Boolean.TRUE);
    }

    public static void endBlueprintBeRender() {
        // This is a plain flag, not a counter: a nested begin/end pair also clears it for the
        // enclosing scope.
        ALLOW_BLUEPRINT_BE.set(Boolean.FALSE);
    }

    public static boolean isBlueprintBeRenderAllowed() {
        Boolean v = ALLOW_BLUEPRINT_BE.get();
        return v != null && v;
    }
}
