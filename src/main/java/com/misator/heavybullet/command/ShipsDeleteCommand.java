/*
 * Deletes Valkyrien Skies ships from the command source's level by single id, by mass, by world Y,
 * or when they are unregistered with ShipWatch. The mass and Y handlers share one shape. They
 * fetch the ship world, copy all ships into a list, read one number per ship, filter it through
 * passesDouble with an Op and one or two bounds, and count each successful
 * ShipArchiveService.deleteShip call. Ships whose value cannot be read are skipped. Each handler
 * returns the number of ships removed, or 0 with an error message when the ship world is
 * unavailable.
 */
package com.misator.heavybullet.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.misator.heavybullet.shiparchive.ShipArchiveService;
import com.misator.heavybullet.shipwatch.ShipWatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandRuntimeException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

public final class ShipsDeleteCommand {
    private ShipsDeleteCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // The above and below literals are shortcuts for y greater_than and y less_than.
        // Single-bound operations pass NaN as the second bound, which passesDouble does not use
        // for them.
        return Commands.m_82127_("delete")
                .then(Commands.m_82127_("unregistered")
                        .executes(ctx -> deleteUnregistered(ctx.getSource())))
                .then(Commands.m_82127_("id")
                        .then(Commands.m_82129_("shipId", LongArgumentType.longArg(1L))
                                .executes(ctx -> deleteById(
                                        ctx.getSource(),
                                        LongArgumentType.getLong(ctx, "shipId")
                                ))))
                .then(Commands.m_82127_("mass")
                        .then(Commands.m_82127_("less_than")
                                .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                                        .executes(ctx -> deleteByMass(
                                                ctx.getSource(),
                                                Op.LESS_THAN,
                                                DoubleArgumentType.getDouble(ctx, "x"),
                                                Double.NaN
                                        ))))
                        .then(Commands.m_82127_("greater_than")
                                .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                                        .executes(ctx -> deleteByMass(
                                                ctx.getSource(),
                                                Op.GREATER_THAN,
                                                DoubleArgumentType.getDouble(ctx, "x"),
                                                Double.NaN
                                        ))))
                        .then(Commands.m_82127_("between")
                                .then(Commands.m_82129_("a", DoubleArgumentType.doubleArg())
                                        .then(Commands.m_82129_("b", DoubleArgumentType.doubleArg())
                                                .executes(ctx -> deleteByMass(
                                                        ctx.getSource(),
                                                        Op.BETWEEN,
                                                        DoubleArgumentType.getDouble(ctx, "a"),
                                                        DoubleArgumentType.getDouble(ctx, "b")
                                                ))))))
                .then(Commands.m_82127_("above")
                        .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg())
                                .executes(ctx -> deleteByWorldY(
                                        ctx.getSource(),
                                        Op.GREATER_THAN,
                                        DoubleArgumentType.getDouble(ctx, "y"),
                                        Double.NaN
                                ))))
                .then(Commands.m_82127_("below")
                        .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg())
                                .executes(ctx -> deleteByWorldY(
                                        ctx.getSource(),
                                        Op.LESS_THAN,
                                        DoubleArgumentType.getDouble(ctx, "y"),
                                        Double.NaN
                                ))))
                .then(Commands.m_82127_("y")
                        .then(Commands.m_82127_("less_than")
                                .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg())
                                        .executes(ctx -> deleteByWorldY(
                                                ctx.getSource(),
                                                Op.LESS_THAN,
                                                DoubleArgumentType.getDouble(ctx, "y"),
                                                Double.NaN
                                        ))))
                        .then(Commands.m_82127_("greater_than")
                                .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg())
                                        .executes(ctx -> deleteByWorldY(
                                                ctx.getSource(),
                                                Op.GREATER_THAN,
                                                DoubleArgumentType.getDouble(ctx, "y"),
                                                Double.NaN
                                        ))))
                        .then(Commands.m_82127_("between")
                                .then(Commands.m_82129_("a", DoubleArgumentType.doubleArg())
                                        .then(Commands.m_82129_("b", DoubleArgumentType.doubleArg())
                                                .executes(ctx -> deleteByWorldY(
                                                        ctx.getSource(),
                                                        Op.BETWEEN,
                                                        DoubleArgumentType.getDouble(ctx, "a"),
                                                        DoubleArgumentType.getDouble(ctx, "b")
                                                ))))));
    }

    /**
     * Comparison used by the mass and Y filters. LESS_THAN and GREATER_THAN test strictly against
     * the first bound, and BETWEEN is inclusive at both ends.
     */
    private enum Op {
        LESS_THAN,
        GREATER_THAN,
        BETWEEN
    }

    private static int deleteUnregistered(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        // The command result is the count returned by ShipWatch.
        int removed = ShipWatch.deleteUnregisteredShips(level, "manual_delete_unregistered");
        source.m_288197_(() -> Component.m_237113_("Deleted unregistered ships: " + removed), true);
        return removed;
    }

    private static int deleteById(CommandSourceStack source, long shipId) {
        // The shipId argument already has a minimum of 1, so this throw is reached only if the
        // method is called some other way. When it fires, it aborts the command with an error
        // instead of returning 0.
        if (shipId <= 0) {
            throw new CommandRuntimeException(Component.m_237113_("Invalid shipId."));
        }

        ServerLevel level = source.m_81372_();
        // The level must implement the Valkyrien Skies provider interface to expose its ship
        // world; otherwise no ship can be looked up.
        if (!(level instanceof IShipObjectWorldServerProvider provider)) {
            source.m_81352_(Component.m_237113_("Ship world provider not available."));
            return 0;
        }

        VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
        if (shipWorld == null) {
            source.m_81352_(Component.m_237113_("Ship world not available."));
            return 0;
        }

        ServerShip ship = null;
        // Any exception from the lookup is treated the same as an unknown id, which gives the
        // not-found message.
        try {
            ship = shipWorld.getAllShips().getById(shipId);
        } catch (Throwable ignored) {
            ship = null;
        }

        if (ship == null) {
            source.m_81352_(Component.m_237113_("Ship not found: " + shipId));
            return 0;
        }

        // A false return from the service is reported as a failure with result 0.
        boolean ok = ShipArchiveService.deleteShip(level, ship, "command_delete_id");
        if (!ok) {
            source.m_81352_(Component.m_237113_("Failed to delete ship: " + shipId));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Deleted ship: " + shipId), true);
        return 1;
    }

    private static int deleteByMass(CommandSourceStack source, Op op, double a, double b) {
        ServerLevel level = source.m_81372_();
        if (!(level instanceof IShipObjectWorldServerProvider provider)) {
            source.m_81352_(Component.m_237113_("Ship world provider not available."));
            return 0;
        }

        VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
        if (shipWorld == null) {
            source.m_81352_(Component.m_237113_("Ship world not available."));
            return 0;
        }

        // The ships are copied into a new list before any deletion, so the loop does not walk the
        // live id-to-ship map while deleteShip may change it.
        List<ServerShip> ships = new ArrayList<>(shipWorld.getAllShips().getIdToShipData().values());
        int removed = 0;

        for (ServerShip ship : ships) {
            if (ship == null) continue;

            // A null mass means the inertia data or its mass could not be read, and this filter
            // never deletes such ships.
            Double m = shipMass(ship);
            if (m == null) continue;

            if (!passesDouble(op, m, a, b)) continue;

            boolean ok = ShipArchiveService.deleteShip(level, ship, "command_delete_mass");
            // Only successful deletions are counted, so the result can be lower than the number of
            // matching ships.
            if (ok) removed++;
        }

        // The count is copied to a final local because the feedback lambda can capture only
        // effectively final variables.
        int removedFinal = removed;
        source.m_288197_(() -> Component.m_237113_("Deleted ships by mass (" + opName(op) + "): " + removedFinal), true);
        return removed;
    }

    private static int deleteByWorldY(CommandSourceStack source, Op op, double a, double b) {
        ServerLevel level = source.m_81372_();
        if (!(level instanceof IShipObjectWorldServerProvider provider)) {
            source.m_81352_(Component.m_237113_("Ship world provider not available."));
            return 0;
        }

        VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
        if (shipWorld == null) {
            source.m_81352_(Component.m_237113_("Ship world not available."));
            return 0;
        }

        List<ServerShip> ships = new ArrayList<>(shipWorld.getAllShips().getIdToShipData().values());
        int removed = 0;

        for (ServerShip ship : ships) {
            if (ship == null) continue;

            // Y is the ship's position in world space. For "above 64", a ship at exactly y=64
            // stays, because GREATER_THAN is strict.
            double y = shipWorldY(ship);
            // NaN marks a ship whose transform could not be read.
            if (Double.isNaN(y)) continue;

            if (!passesDouble(op, y, a, b)) continue;

            boolean ok = ShipArchiveService.deleteShip(level, ship, "command_delete_y");
            if (ok) removed++;
        }

        int removedFinal = removed;
        source.m_288197_(() -> Component.m_237113_("Deleted ships by Y (" + opName(op) + "): " + removedFinal), true);
        return removed;
    }

    /**
     * For BETWEEN with a=100 and b=50, lo=50 and hi=100, so 50 and 100 pass and 49.9 fails; the
     * bounds may be typed in either order. A NaN value never passes, whatever the operation.
     */
    private static boolean passesDouble(Op op, double v, double a, double b) {
        if (Double.isNaN(v)) return false;
        return switch (op) {
            case LESS_THAN -> v < a;
            case GREATER_THAN -> v > a;
            case BETWEEN -> {
                double lo = Math.min(a, b);
                double hi = Math.max(a, b);
                yield v >= lo && v <= hi;
            }
        };
    }

    /**
     * Lowercase labels that match the literals used in the command tree and appear in the
     * feedback.
     */
    private static String opName(Op op) {
        return switch (op) {
            case LESS_THAN -> "less_than";
            case GREATER_THAN -> "greater_than";
            case BETWEEN -> "between";
        };
    }

    /**
     * Mass is read by looking up a public getMass method on the inertia object at runtime. A
     * missing method, a non-numeric result or any exception gives null instead of failing the
     * command.
     */
    private static Double shipMass(ServerShip ship) {
        try {
            var inertia = ship.getInertiaData();
            if (inertia == null) return null;

            Object m = inertia.getClass().getMethod("getMass").invoke(inertia);
            if (m instanceof Number n) return n.doubleValue();
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns NaN instead of throwing when the transform or its position cannot be read, and the Y
     * filter skips such ships.
     */
    private static double shipWorldY(ServerShip ship) {
        try {
            Vector3dc pos = ship.getTransform().getPositionInWorld();
            return pos.y();
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }
}
