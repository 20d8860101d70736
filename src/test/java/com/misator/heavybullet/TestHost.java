package com.misator.heavybullet;

import java.nio.file.Files;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;

/** Starts the mod and a server in a fresh game directory, as the example does; once per test class (one JVM each). */
public final class TestHost {
    private TestHost() {}

    public static StandInHost start(Dist side) throws Exception {
        StandInHost host = new StandInHost(side, Files.createTempDirectory("heavybullet"));
        host.loadMod("com.misator.heavybullet.HeavyBulletMod");
        host.startServer();
        return host;
    }
}
