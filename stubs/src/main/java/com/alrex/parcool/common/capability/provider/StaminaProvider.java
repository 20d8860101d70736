// Stand-in for ParCool: only the members this mod calls.
package com.alrex.parcool.common.capability.provider;

public class StaminaProvider {
}
