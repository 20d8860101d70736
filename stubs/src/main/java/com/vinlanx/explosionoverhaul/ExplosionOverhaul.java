// Stand-in for Explosion Overhaul: only the members this mod calls.
package com.vinlanx.explosionoverhaul;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExplosionOverhaul {
    public static final Logger LOGGER = LoggerFactory.getLogger("explosionoverhaul");
}
