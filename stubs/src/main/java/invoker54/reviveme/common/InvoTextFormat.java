// Stand-in for ReviveMe: only the members this mod calls.
package invoker54.reviveme.common;

import net.minecraft.ChatFormatting;

public class InvoTextFormat {
    public static ChatFormatting[] filter(ChatFormatting... formats) {
        return formats;
    }
}
