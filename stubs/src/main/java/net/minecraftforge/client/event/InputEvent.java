// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    // The use key is bound to mouse button 1 (right click).
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;

        public InteractionKeyMappingTriggered(int button) {
            this.button = button;
        }

        /**
         * Checks the button here; Forge checks the key mapping, so a rebound use key still counts
         * there.
         */
        public boolean isUseItem() {
            return button == 1;
        }
    }

    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
    }

    public static class Key extends InputEvent {
        private final int key;
        private final int action;

        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }

        public int getKey() {
            return key;
        }

        public int getAction() {
            return action;
        }
    }
}
