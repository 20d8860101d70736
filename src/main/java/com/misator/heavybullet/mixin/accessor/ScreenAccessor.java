/*
 * Exposes the three list fields that Screen holds, under SRG names, so callers get the list
 * objects themselves and can read or change a screen's children, narratable entries and
 * renderables.
 */
package com.misator.heavybullet.mixin.accessor;

import java.util.List;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Screen.class)
public interface ScreenAccessor {
    @Accessor("f_96540_")
    List<GuiEventListener> heavybullet$getChildren();

    @Accessor("f_169368_")
    List<NarratableEntry> heavybullet$getNarratables();

    @Accessor("f_169369_")
    List<Renderable> heavybullet$getRenderables();
}
