// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final IModInfo modInfo;

    public ModContainer(String version) {
        DefaultArtifactVersion v = new DefaultArtifactVersion(version);
        this.modInfo = () -> v;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }
}
