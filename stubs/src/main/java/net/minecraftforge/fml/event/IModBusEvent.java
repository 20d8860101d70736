// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}
