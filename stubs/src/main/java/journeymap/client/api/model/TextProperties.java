// Stand-in for the JourneyMap client API: only the members this mod calls.
package journeymap.client.api.model;

public class TextProperties {
    public TextProperties setBackgroundOpacity(float backgroundOpacity) {
        return this;
    }

    public TextProperties setOpacity(float opacity) {
        return this;
    }

    public TextProperties setColor(int color) {
        return this;
    }

    public TextProperties setOffsetX(int offsetX) {
        return this;
    }

    public TextProperties setOffsetY(int offsetY) {
        return this;
    }
}
