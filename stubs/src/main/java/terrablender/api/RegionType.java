// Stand-in for TerraBlender: only the members this mod calls.
package terrablender.api;

public enum RegionType {
    OVERWORLD
}
