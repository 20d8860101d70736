// Stand-in for Leawind's Third Person: only the members this mod calls.
package com.github.leawind.thirdperson;

import com.github.leawind.thirdperson.util.modkeymapping.ModKeyMappingImpl;

public class ThirdPersonKeys {
    public static final ModKeyMappingImpl ADJUST_POSITION = new ModKeyMappingImpl();
}
