// Stand-in for VMod: only the members this mod calls.
package net.spaceeye.vmod.vEntityManaging.extensions;

public final class Strippable {
}
