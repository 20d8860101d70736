// Stand-in for ParCool: only the members this mod calls.
package com.alrex.parcool.common.capability.capabilities;

import com.alrex.parcool.common.capability.IStamina;
import net.minecraftforge.common.capabilities.Capability;

public class Capabilities {
    public static final Capability<IStamina> STAMINA_CAPABILITY = new Capability<>("IStamina");
}
