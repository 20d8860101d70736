// Stand-in for Sandworm Mod: only the members this mod calls.
package net.jelly.sandworm_mod.event;

public class WormSignHandler {
}
