// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    public int m_230957_(CommandSourceStack source, String command) {
        if (command.startsWith("/")) command = command.substring(1);
        ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
        try {
            return dispatcher.execute(parse);
        } catch (CommandRuntimeException e) {
            source.m_81352_(e.m_79226_());
        } catch (CommandSyntaxException e) {
            source.m_81352_(e.getRawMessage() instanceof Component c ? c : Component.m_237113_(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int j = Math.min(e.getInput().length(), e.getCursor());
                MutableComponent context = Component.m_237119_().m_130940_(ChatFormatting.GRAY);
                if (j > 10) context.m_130946_("...");
                context.m_130946_(e.getInput().substring(Math.max(0, j - 10), j));
                if (j < e.getInput().length()) context.m_7220_(Component.m_237113_(e.getInput().substring(j)).m_130940_(ChatFormatting.RED));
                // Literal marker here; Minecraft uses a translated, italic one and makes the
                // context clickable to suggest the command.
                context.m_7220_(Component.m_237113_("<--[HERE]").m_130940_(ChatFormatting.RED));
                source.m_81352_(context);
            }
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", command, e);
            // A fixed English message with the exception text inline; Minecraft sends a translated
            // failure whose hover shows that text.
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage())));
        }
        return 0;
    }
}
