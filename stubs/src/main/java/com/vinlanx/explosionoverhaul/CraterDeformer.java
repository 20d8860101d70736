// Stand-in for Explosion Overhaul: only the members this mod calls.
package com.vinlanx.explosionoverhaul;

public class CraterDeformer {
}
