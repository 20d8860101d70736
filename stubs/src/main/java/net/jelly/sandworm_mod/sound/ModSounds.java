// Stand-in for Sandworm Mod: only the members this mod calls.
package net.jelly.sandworm_mod.sound;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(ResourceKey.m_135788_(new ResourceLocation("sound_event")), "sandworm_mod");
    public static final RegistryObject<SoundEvent> WORM_WARNING_1 = SOUND_EVENTS.register("worm_warning_1", SoundEvent::new);
    public static final RegistryObject<SoundEvent> WORM_WARNING_2 = SOUND_EVENTS.register("worm_warning_2", SoundEvent::new);
}
