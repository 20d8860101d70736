// Stand-in for Better Combat: only the members this mod calls.
package net.bettercombat.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.world.entity.player.Player;

public class AttackRangeExtensions {
    private static final List<Function<Context, Modifier>> SOURCES = new ArrayList<>();

    public static void register(Function<Context, Modifier> source) {
        SOURCES.add(source);
    }

    public static List<Function<Context, Modifier>> sources() {
        return SOURCES;
    }

    public record Context(Player player, double attackRange) {
    }

    public record Modifier(double value, Operation operation) {
    }

    public enum Operation {
        ADD
    }
}
