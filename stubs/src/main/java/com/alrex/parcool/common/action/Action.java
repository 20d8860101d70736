// Stand-in for ParCool: only the members this mod calls.
package com.alrex.parcool.common.action;

public abstract class Action {
    public boolean isDoing() {
        return false;
    }
}
