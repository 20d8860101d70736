// Stand-in for Portable Blueprints: only the members this mod calls.
package nimble.portable_blueprints.client;

public class BlueprintsPreviewMethods {
    public static boolean hideAllHud;
}
