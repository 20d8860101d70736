// Stand-in for ParCool: only the members this mod calls.
package com.alrex.parcool.common.action.impl;

import com.alrex.parcool.common.action.Action;

public class ClingToCliff extends Action {
}
