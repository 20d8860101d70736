// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

/**
 * This stub has no equals, so two events with the same action and value are unequal here, unlike
 * the game's HoverEvent, which compares both.
 */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public String toString() { return "HoverEvent{action=" + action + ", value=" + value + "}"; }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;

        private Action(String name) { this.name = name; }

        @Override
        public String toString() { return "<action " + name + ">"; }
    }
}
