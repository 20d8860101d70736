// Stand-in for Maven Artifact (as bundled with Forge): only the members this mod calls.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
