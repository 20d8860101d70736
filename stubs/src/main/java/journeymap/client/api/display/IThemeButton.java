// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.display;

public interface IThemeButton {
    void setToggled(boolean toggled);

    void setTooltip(String... tooltip);

    interface Action {
        void doAction(IThemeButton button);
    }
}
