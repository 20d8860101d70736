// Stand-in for ParCool: only the members this mod calls.
package com.alrex.parcool.api.unstable.animation;

public class AnimationOption {
    private boolean animationCancelled;

    public void cancelAnimation() {
        animationCancelled = true;
    }
}
