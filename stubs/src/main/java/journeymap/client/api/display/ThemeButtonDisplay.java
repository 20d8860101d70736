// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.display;

public interface ThemeButtonDisplay {
    IThemeButton addThemeToggleButton(String labelKey, String tooltipKey, String iconName, boolean toggled, IThemeButton.Action onPress);

    IThemeButton addThemeButton(String labelKey, String tooltipKey, String iconName, IThemeButton.Action onPress);
}
