/*
 * Adds a "list" command branch that prints ships as clickable chat lines, with four modes: all,
 * registered, unregistered and pseudo. The all, unregistered and pseudo modes walk a copy of the
 * ship world's ships, drop those that fail an optional filter string, and render each remaining
 * ship with formatShipLineClickable. Ownership comes from buildOwnedIndex, which maps ship ids
 * found in dockyard NBT to an owner, a slot and a registry name; unregistered excludes those ids,
 * and pseudo keeps only ships that SlewingDriveRegistry reports as having a parent. The registered
 * mode walks dockyard slots instead of ships and prints a header per registered slot, plus a
 * detail line when its bound ship is loaded. Each handler returns the number of entries printed.
 */
package com.misator.heavybullet.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.misator.heavybullet.backpack.dockyard.DockyardSavedData;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;
import com.misator.heavybullet.shipregistry.ShipRegistryService;
import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3dc;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class ShipsListCommand {
    private ShipsListCommand() {}

    // Track owner + slot + registry name key
    private record OwnerSlot(UUID owner, int slot, String registeredName) {}

    // Error type for invalid filter input
    private static final DynamicCommandExceptionType FILTER_ERROR =
            new DynamicCommandExceptionType(msg -> Component.m_237113_(String.valueOf(msg)));

    /**
     * Three of the four modes take an optional greedy "filters" argument, so everything after the
     * mode word is one string. The bare form passes "", which parses to no filters and lists
     * everything. The registered mode takes no filters. The value each executes returns is the
     * handler's printed count.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("list")
                .then(Commands.m_82127_("all")
                    .executes(ctx -> listAll(ctx.getSource(), ""))
                    .then(Commands.m_82129_("filters", StringArgumentType.greedyString())
                        .suggests(ShipsListCommand::suggestFilters)
                        .executes(ctx -> listAll(ctx.getSource(), StringArgumentType.getString(ctx, "filters")))
                    )
                )
                .then(Commands.m_82127_("registered")
                    .executes(ctx -> listRegistered(ctx.getSource()))
                )
                .then(Commands.m_82127_("unregistered")
                    .executes(ctx -> listUnregistered(ctx.getSource(), ""))
                    .then(Commands.m_82129_("filters", StringArgumentType.greedyString())
                        .suggests(ShipsListCommand::suggestFilters)
                        .executes(ctx -> listUnregistered(ctx.getSource(), StringArgumentType.getString(ctx, "filters")))
                    )
                )
                .then(Commands.m_82127_("pseudo")
                    .executes(ctx -> listPseudo(ctx.getSource(), ""))
                    .then(Commands.m_82129_("filters", StringArgumentType.greedyString())
                        .suggests(ShipsListCommand::suggestFilters)
                        .executes(ctx -> listPseudo(ctx.getSource(), StringArgumentType.getString(ctx, "filters")))
                    )
                );
    }

    // ===== owner/slot index =====
    private static Map<Long, OwnerSlot> buildOwnedIndex(ServerLevel level) {
        // Visits every dockyard entry whose key is a UUID and whose value is a CompoundTag,
        // skipping any other entry, and checks two places per slot where a ship id can be stored.
        // If several slots or owners name the same id, the entry visited last is the one kept.
        Map<Long, OwnerSlot> out = new HashMap<>();
        Map<?, ?> all = DockyardSavedData.get(level).getAllDockyardsView();
        for (Map.Entry<?, ?> e : all.entrySet()) {
            if (!(e.getKey() instanceof UUID owner) || !(e.getValue() instanceof CompoundTag d)) continue;
            // Only slots 0 and 1 are checked. The registered name is fetched once per slot,
            // whether or not an id turns up for that slot.
            for (int i = 0; i < 2; i++) {
                String regName = ShipRegistryService.getSlotRegisteredName(level, owner, i);

                // embedded snapshot in dockyard nbt (ship{idx})
                String key = "ship" + i;
                if (d.m_128441_(key)) {
                    CompoundTag t = d.m_128469_(key);
                    if (t.m_128441_("vs_ship_id")) {
                        long id = t.m_128454_("vs_ship_id");
                        // An id of 0 is treated as no ship, so it is never indexed and a zero
                        // never maps to an owner.
                        if (id != 0L) out.put(id, new OwnerSlot(owner, i, regName));
                    }
                }

                // binding (slot_binding_{idx})
                String bindingKey = "slot_binding_" + i;
                if (d.m_128441_(bindingKey)) {
                    long id = d.m_128454_(bindingKey);
                    // The binding id is indexed separately from the snapshot id, so a slot can
                    // contribute two map entries, both pointing at the same OwnerSlot data.
                    if (id != 0L) out.put(id, new OwnerSlot(owner, i, regName));
                }
            }
        }
        return out;
    }

    // ===== Filters =====
    private enum Metric { SHIP_MASS, MIN_SIZE, MAX_SIZE }
    /**
     * LESS_THAN and GREATER_THAN are strict and compare against min only; BETWEEN is inclusive on
     * both ends.
     */
    private enum Op { LESS_THAN, GREATER_THAN, BETWEEN }
    /**
     * For single-bound operators, max is NaN and is never read.
     */
    private record Filter(Metric metric, Op op, double min, double max) {}

    /**
     * Reads the tokens as groups of "key op number" or "key between a b". Every group must parse,
     * or the whole call throws FILTER_ERROR and nothing is listed. A null or blank string gives an
     * empty list, which means no filtering. Repeated keys are allowed, and all filters must hold.
     * Example: "mass gt 500 max_size between 10 2" yields SHIP_MASS GREATER_THAN 500 with max NaN,
     * then MAX_SIZE BETWEEN 2 10.
     */
    private static List<Filter> parseFiltersStrict(String raw) throws CommandSyntaxException {
        List<Filter> out = new ArrayList<>();
        if (raw == null) return out;
        String s = raw.trim();
        if (s.isEmpty()) return out;
        // The string is trimmed before splitting on runs of whitespace, so no empty leading token
        // can appear.
        String[] t = s.split("\\s+");
        int i = 0;
        while (i < t.length) {
            // Keys and operators are matched case-insensitively with Locale.ROOT, while error
            // messages quote the token as typed.
            String key = t[i].toLowerCase(Locale.ROOT);
            Metric metric = switch (key) {
                case "min_size" -> Metric.MIN_SIZE;
                case "max_size" -> Metric.MAX_SIZE;
                case "ship_mass", "mass", "mass_value" -> Metric.SHIP_MASS;
                default -> null;
            };
            if (metric == null) {
                throw FILTER_ERROR.create("Unknown filter key: '" + t[i] + "'");
            }
            // Every group needs at least an operator and one number at i+1 and i+2. For "mass gt"
            // the length is 2 and i+2 equals 2, so it throws.
            if (i + 2 >= t.length) {
                throw FILTER_ERROR.create("Incomplete filter after '" + t[i] + "'. Expected: <op> <number> or between <a> <b>");
            }
            String opStr = t[i + 1].toLowerCase(Locale.ROOT);
            Op op = switch (opStr) {
                case "less_than", "lt" -> Op.LESS_THAN;
                case "greater_than", "gt" -> Op.GREATER_THAN;
                case "between" -> Op.BETWEEN;
                default -> null;
            };
            if (op == null) {
                throw FILTER_ERROR.create("Unknown operator: '" + t[i + 1] + "'");
            }
            if (op == Op.BETWEEN) {
                // BETWEEN needs a fourth token at i+3. "mass between 5" fails here rather than
                // when the number is parsed.
                if (i + 3 >= t.length) {
                    throw FILTER_ERROR.create("Operator 'between' expects two numbers.");
                }
                Double a = tryParseDouble(t[i + 2]);
                Double b = tryParseDouble(t[i + 3]);
                if (a == null || b == null) {
                    throw FILTER_ERROR.create("Invalid number for 'between': '" + t[i + 2] + " " + t[i + 3] + "'");
                }
                // The bounds are ordered, so "between 10 2" and "between 2 10" give the same
                // inclusive range of 2 to 10.
                double lo = Math.min(a, b);
                double hi = Math.max(a, b);
                out.add(new Filter(metric, op, lo, hi));
                i += 4;
            } else {
                Double a = tryParseDouble(t[i + 2]);
                if (a == null) {
                    throw FILTER_ERROR.create("Invalid number: '" + t[i + 2] + "'");
                }
                out.add(new Filter(metric, op, a, Double.NaN));
                i += 3;
            }
        }
        return out;
    }

    /**
     * Accepts a comma as the decimal mark, so "1,5" parses as 1.5. Any failure gives null, which
     * callers turn into a filter error.
     */
    private static Double tryParseDouble(String s) {
        if (s == null) return null;
        try { return Double.parseDouble(s.trim().replace(',', '.')); }
        catch (Throwable ignored) { return null; }
    }

    /**
     * Lets passesFilters skip the reflective mass lookup when no filter uses mass.
     */
    private static boolean needsShipMass(List<Filter> filters) {
        if (filters == null) return false;
        for (Filter f : filters) if (f.metric == Metric.SHIP_MASS) return true;
        return false;
    }

    /**
     * A null ship fails, and an empty filter list passes everything. Sizes are block extents from
     * the AABB: a 3x1x5 ship has minSize 1 and maxSize 5, so "min_size less_than 2" keeps it. When
     * the bounds can't be read, all sizes are 0, so less_than size filters pass. If mass is needed
     * but can't be read, the ship fails. The first filter that doesn't hold rejects the ship.
     */
    private static boolean passesFilters(ServerShip ship, List<Filter> filters) {
        if (ship == null) return false;
        if (filters == null || filters.isEmpty()) return true;
        int dx = shipDx(ship);
        int dy = shipDy(ship);
        int dz = shipDz(ship);
        double minSize = Math.min(dx, Math.min(dy, dz));
        double maxSize = Math.max(dx, Math.max(dy, dz));
        Double shipMass = null;
        if (needsShipMass(filters)) {
            shipMass = shipMass(ship);
            if (shipMass == null) return false;
        }
        for (Filter f : filters) {
            double value = switch (f.metric) {
                case MIN_SIZE -> minSize;
                case MAX_SIZE -> maxSize;
                case SHIP_MASS -> (shipMass != null ? shipMass : Double.NaN);
            };
            // A NaN value fails every filter, because a comparison with NaN would otherwise give
            // an arbitrary result for BETWEEN and LESS_THAN.
            if (Double.isNaN(value)) return false;
            boolean ok = switch (f.op) {
                case LESS_THAN -> value < f.min;
                case GREATER_THAN -> value > f.min;
                // Example: with "mass gt 1000", a ship of exactly 1000 is excluded, while "mass
                // between 1000 2000" includes it.
                case BETWEEN -> value >= f.min && value <= f.max;
            };
            if (!ok) return false;
        }
        return true;
    }

    /**
     * The AABB bounds are inclusive block coordinates, hence the +1: minX 0 and maxX 4 give a
     * width of 5. A null AABB or any exception gives 0.
     */
    private static int shipDx(ServerShip ship) {
        try {
            AABBic aabb = ship.getShipAABB();
            if (aabb == null) return 0;
            return (aabb.maxX() - aabb.minX() + 1);
        } catch (Throwable ignored) { return 0; }
    }
    /**
     * Same rule as shipDx, on the Y axis.
     */
    private static int shipDy(ServerShip ship) {
        try {
            AABBic aabb = ship.getShipAABB();
            if (aabb == null) return 0;
            return (aabb.maxY() - aabb.minY() + 1);
        } catch (Throwable ignored) { return 0; }
    }
    /**
     * Same rule as shipDx, on the Z axis.
     */
    private static int shipDz(ServerShip ship) {
        try {
            AABBic aabb = ship.getShipAABB();
            if (aabb == null) return 0;
            return (aabb.maxZ() - aabb.minZ() + 1);
        } catch (Throwable ignored) { return 0; }
    }
    /**
     * Calls getMass reflectively on whatever object the inertia data is at runtime. A null
     * inertia, a missing method, a non-Number result or any exception gives null, which is printed
     * as "?" and fails every mass filter.
     */
    private static Double shipMass(ServerShip ship) {
        try {
            Object inertia = ship.getInertiaData();
            if (inertia == null) return null;
            Object m = inertia.getClass().getMethod("getMass").invoke(inertia);
            if (!(m instanceof Number n)) return null;
            return n.doubleValue();
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Returns the same fixed set regardless of context or tokens already typed: bare keys and
     * operators, plus a few complete example filter strings.
     */
    private static CompletableFuture<Suggestions> suggestFilters(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        builder.suggest("min_size"); builder.suggest("max_size");
        builder.suggest("ship_mass"); builder.suggest("mass");
        builder.suggest("less_than"); builder.suggest("greater_than"); builder.suggest("between");
        builder.suggest("min_size less_than 2");
        builder.suggest("max_size less_than 2");
        builder.suggest("ship_mass less_than 1000");
        builder.suggest("ship_mass between 0 10000");
        return builder.buildFuture();
    }

    // ===== Styles/Formatting =====
    private static Style styleRunCommand(String cmd, String hover) {
        // Starts from an empty style and reassigns the result of each step. A null or blank hover
        // adds no hover event. Aqua marks text that runs a command; gray marks text that copies.
        Style st = Style.f_131099_;
        st = st.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd));
        if (hover != null && !hover.isBlank()) st = st.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover)));
        return st.m_131140_(ChatFormatting.AQUA);
    }
    /**
     * Clicking copies value to the clipboard. Callers pass the same value as the hover text, so
     * the player sees what will be copied.
     */
    private static Style styleCopy(String value, String hover) {
        Style st = Style.f_131099_;
        st = st.m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, value));
        if (hover != null && !hover.isBlank()) st = st.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover)));
        return st.m_131140_(ChatFormatting.GRAY);
    }

    /**
     * An unstyled segment that does nothing when clicked.
     */
    private static MutableComponent seg(String text) { return Component.m_237113_(text); }
    /**
     * The visible text is the label, but clicking copies value. Clicking "ID: " therefore copies
     * the id, not the label.
     */
    private static MutableComponent segCopyLabel(String label, String value) {
        return seg(label).m_130948_(styleCopy(value, value));
    }
    /**
     * Shows value in aqua and runs cmd when clicked.
     */
    private static MutableComponent segRunValue(String value, String cmd, String hover) {
        return seg(value).m_130948_(styleRunCommand(cmd, hover));
    }
    /**
     * Shows value and copies that same value when clicked.
     */
    private static MutableComponent segCopyValue(String value) {
        return seg(value).m_130948_(styleCopy(value, value));
    }

    /**
     * Builds one line from ID, Signame, Owner, Registered, Mass, Size and Coords, separated by two
     * spaces, with placeholders for missing parts. Example: mass null, extents 3, 2 and 5,
     * position (10.6, 64.2, -3.5) gives "Mass: ?", "Size: 3x2x5" and "[11 64 -3]", because
     * Math.round rounds halves up.
     */
    private static MutableComponent formatShipLineClickable(int index, long id, String signame, int dx, int dy, int dz,
                                                            Double mass, String ownerStr, String regName,
                                                            double x, double y, double z) {
        String idStr = String.valueOf(id);
        String sign = (signame != null && !signame.isEmpty()) ? signame : "<no slug>";
        String owner = (ownerStr != null && !ownerStr.isBlank()) ? ownerStr : "-";
        String reg = (regName != null && !regName.isBlank()) ? regName : "-";
        // Locale.ROOT keeps a dot as the decimal mark whatever the server locale is.
        String mStr = (mass == null) ? "?" : String.format(Locale.ROOT, "%.2f", mass);
        String sizeStr = dx + "x" + dy + "x" + dz;

        // The rounded values feed both the displayed coordinates and the tp command, so clicking
        // goes to exactly the position shown.
        long rx = Math.round(x);
        long ry = Math.round(y);
        long rz = Math.round(z);
        String coordsBracket = "[" + rx + " " + ry + " " + rz + "]";

        String tpShipCmd = "/heavybullet ships tp_ship " + idStr;
        String tpCoordsCmd = "/tp @s " + rx + " " + ry + " " + rz;

        // index is the caller's running count of printed lines, so numbering starts at 1 and has
        // no gaps for filtered-out ships.
        MutableComponent c = seg(index + ". ");

        // ID: copy label + click value (teleport ship)
        c = c.m_7220_(segCopyLabel("ID: ", idStr))
             .m_7220_(segRunValue(idStr, tpShipCmd, "Teleport ship to you"))
             .m_7220_(seg("  "));

        // Signame: copy label + click value (teleport ship)
        c = c.m_7220_(segCopyLabel("Signame: ", sign))
             .m_7220_(segRunValue(sign, tpShipCmd, "Teleport ship to you"))
             .m_7220_(seg("  "));

        // Owner: copy label + click value
        c = c.m_7220_(segCopyLabel("Owner: ", owner));
        // Only a real name becomes a "/tp @s <name>" link. A "-" or UUID-shaped owner, which
        // listAll passes for owners it can't resolve to a player, stays plain text.
        if (!"-".equals(owner) && !looksLikeUuid(owner)) {
            c = c.m_7220_(segRunValue(owner, "/tp @s " + owner, "Teleport to player"));
        } else {
            c = c.m_7220_(seg(owner));
        }
        c = c.m_7220_(seg("  "));

        // Registered: click value teleports ship (to you), label not clickable
        c = c.m_7220_(seg("Registered: "));
        // With no registry name there is nothing useful to click, so "-" is plain.
        if (!"-".equals(reg)) {
            c = c.m_7220_(segRunValue(reg, tpShipCmd, "Teleport ship to you"));
        } else {
            c = c.m_7220_(seg(reg));
        }
        c = c.m_7220_(seg("  "));

        // Mass and Size
        c = c.m_7220_(seg("Mass: ")).m_7220_(seg(mStr)).m_7220_(seg("  "))
             .m_7220_(seg("Size: ")).m_7220_(seg(sizeStr));
        c = c.m_7220_(seg("  "));

        // Coords: copy label + click value (teleport to coords)
        c = c.m_7220_(segCopyLabel("Coords: ", coordsBracket))
             .m_7220_(segRunValue(coordsBracket, tpCoordsCmd, "Teleport to coords"));

        return c;
    }

    /**
     * Checks only the length, 36, and hyphens at positions 8, 13, 18 and 23; the other characters
     * are not tested for hex digits.
     */
    private static boolean looksLikeUuid(String s) {
        if (s == null) return false;
        String v = s.trim();
        if (v.length() != 36) return false;
        return v.charAt(8) == '-' && v.charAt(13) == '-' && v.charAt(18) == '-' && v.charAt(23) == '-';
    }

    // ===== Handlers =====
    private static int listAll(CommandSourceStack source, String filtersRaw) throws CommandSyntaxException {
        // Fails with 0 when the level can't supply a ship world. The owner index is built before
        // the filters are parsed, and a bad filter string aborts the command through
        // CommandSyntaxException before any line is printed.
        ServerLevel level = source.m_81372_();
        if (!(level instanceof IShipObjectWorldServerProvider)) {
            source.m_81352_(Component.m_237113_("Ship world provider not available."));
            return 0;
        }
        VsiServerShipWorld shipWorld = ((IShipObjectWorldServerProvider) level).getShipObjectWorld();

        // enrich with owner + registry info
        Map<Long, OwnerSlot> owned = buildOwnedIndex(level);

        List<Filter> filters = parseFiltersStrict(filtersRaw);

        int shown = 0;
        // Copying the ships into a new list means the loop doesn't iterate the ship world's own
        // collection.
        var ships = new ArrayList<ServerShip>(shipWorld.getAllShips().getIdToShipData().values());
        for (ServerShip ship : ships) {
            if (ship == null) continue;
            // Filtering runs before details are gathered, so passing ships have their size and
            // mass read twice.
            if (!passesFilters(ship, filters)) continue;

            long id = ship.getId();
            String signame = safeSlug(ship);
            int dx = shipDx(ship), dy = shipDy(ship), dz = shipDz(ship);
            Double mass = shipMass(ship);

            // owner + registry name (if present)
            OwnerSlot os = owned.get(id);
            String ownerStr = "-";
            String regName = "-";
            // Ships missing from the owner index keep "-" for both owner and registry name. A
            // blank registered name also becomes "-".
            if (os != null) {
                regName = (os.registeredName != null && !os.registeredName.isBlank()) ? os.registeredName : "-";
                // When the lookup by os.owner yields a player, that player's name string is shown;
                // otherwise the UUID string is shown, which formatShipLineClickable leaves
                // unclickable.
                ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(os.owner);
                ownerStr = ownerPlayer != null
                        ? ownerPlayer.m_7755_().getString()
                        : os.owner.toString();
            }

            // If the transform or position can't be read, the line shows "[0 0 0]" and the tp link
            // targets that point.
            double x = 0.0, y = 0.0, z = 0.0;
            try {
                Vector3dc pos = ship.getTransform().getPositionInWorld();
                x = pos.x(); y = pos.y(); z = pos.z();
            } catch (Throwable ignored) { }

            // Incremented before formatting so the first index is 1. The final value is also the
            // command result.
            shown++;
            Component line = formatShipLineClickable(shown, id, signame, dx, dy, dz, mass, ownerStr, regName, x, y, z);
            // Each line goes to the source as a supplier of an already built component, captured
            // as an effectively final local.
            source.m_288197_(() -> line, false);
        }
        // The empty message is printed only when no ship passed; the return value is still 0.
        if (shown == 0) {
            source.m_288197_(() -> Component.m_237113_("No ships found in the world."), false);
        }
        return shown;
    }

    /**
     * Skips ships in the owner index, and also child ships whose root parent is in the index, so
     * parts of owned ships aren't reported as unregistered. Ownership checks run before the
     * filters. Owner and registry fields are always printed as "-".
     */
    private static int listUnregistered(CommandSourceStack source, String filtersRaw) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        if (!(level instanceof IShipObjectWorldServerProvider)) {
            source.m_81352_(Component.m_237113_("Ship world provider not available."));
            return 0;
        }
        VsiServerShipWorld shipWorld = ((IShipObjectWorldServerProvider) level).getShipObjectWorld();
        Map<Long, OwnerSlot> owned = buildOwnedIndex(level);

        List<Filter> filters = parseFiltersStrict(filtersRaw);

        int shown = 0;
        var ships = new ArrayList<ServerShip>(shipWorld.getAllShips().getIdToShipData().values());
        for (ServerShip ship : ships) {
            if (ship == null) continue;
            long id = ship.getId();

            if (owned.containsKey(id)) continue; // only unregistered

            // If it has a parent and its root parent is owned, skip
            long parentId = 0L;
            // Any registry failure is treated as having no parent, so the ship stays a candidate.
            try { parentId = SlewingDriveRegistry.get().getParentIdOf(id); } catch (Throwable ignored) { parentId = 0L; }
            if (parentId != 0L) {
                long rootIdTmp = id;
                // On failure the root falls back to the ship's own id, which is already known to
                // be unowned, so the ship is kept.
                try { rootIdTmp = SlewingDriveRegistry.get().findRootParentId(id); } catch (Throwable ignored) { rootIdTmp = id; }
                if (owned.containsKey(rootIdTmp)) continue;
            }

            if (!passesFilters(ship, filters)) continue;

            String signame = safeSlug(ship);
            int dx = shipDx(ship), dy = shipDy(ship), dz = shipDz(ship);
            Double mass = shipMass(ship);

            double x = 0.0, y = 0.0, z = 0.0;
            try {
                Vector3dc pos = ship.getTransform().getPositionInWorld();
                x = pos.x(); y = pos.y(); z = pos.z();
            } catch (Throwable ignored) { }

            shown++;
            Component line = formatShipLineClickable(shown, id, signame, dx, dy, dz, mass, "-", "-", x, y, z);
            source.m_288197_(() -> line, false);
        }
        if (shown == 0) {
            source.m_288197_(() -> Component.m_237113_("No unregistered ships found."), false);
        }
        return shown;
    }

    /**
     * Lists only ships for which the registry reports a nonzero parent. It doesn't consult the
     * owner index, so children of owned ships appear here too, with "-" as owner and registry
     * name.
     */
    private static int listPseudo(CommandSourceStack source, String filtersRaw) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        if (!(level instanceof IShipObjectWorldServerProvider)) {
            source.m_81352_(Component.m_237113_("Ship world provider not available."));
            return 0;
        }
        VsiServerShipWorld shipWorld = ((IShipObjectWorldServerProvider) level).getShipObjectWorld();
        List<Filter> filters = parseFiltersStrict(filtersRaw);

        int shown = 0;
        var ships = new ArrayList<ServerShip>(shipWorld.getAllShips().getIdToShipData().values());
        for (ServerShip ship : ships) {
            if (ship == null) continue;
            long id = ship.getId();
            long parentId = 0L;
            try { parentId = SlewingDriveRegistry.get().getParentIdOf(id); } catch (Throwable ignored) { parentId = 0L; }
            // A registry failure leaves parentId at 0, which drops the ship from this list.
            if (parentId == 0L) continue;

            if (!passesFilters(ship, filters)) continue;

            String signame = safeSlug(ship);
            int dx = shipDx(ship), dy = shipDy(ship), dz = shipDz(ship);
            Double mass = shipMass(ship);

            double x = 0.0, y = 0.0, z = 0.0;
            try {
                Vector3dc pos = ship.getTransform().getPositionInWorld();
                x = pos.x(); y = pos.y(); z = pos.z();
            } catch (Throwable ignored) { }

            shown++;
            Component line = formatShipLineClickable(shown, id, signame, dx, dy, dz, mass, "-", "-", x, y, z);
            source.m_288197_(() -> line, false);
        }
        if (shown == 0) {
            source.m_288197_(() -> Component.m_237113_("No pseudo ships found."), false);
        }
        return shown;
    }

    /**
     * Walks dockyard slots instead of ships, so it works even when the level has no ship world; in
     * that case no slot is ever in_world. Each slot with a non-blank registered name gives one
     * header line. A second detail line follows only when the bound ship is loaded.
     */
    private static int listRegistered(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        int shown = 0;
        Map<?, ?> all = DockyardSavedData.get(level).getAllDockyardsView();

        for (Map.Entry<?, ?> e : all.entrySet()) {
            if (!(e.getKey() instanceof UUID owner) || !(e.getValue() instanceof CompoundTag dockyard)) continue;
            for (int slot = 0; slot < 2; slot++) {
                String rn = ShipRegistryService.getSlotRegisteredName(level, owner, slot);
                if (rn == null || rn.isBlank()) continue;

                boolean inSlot = dockyard.m_128441_("ship" + slot);
                // A missing binding counts as 0, which means nothing is bound, and skips the
                // ship-world lookup.
                long boundId = dockyard.m_128441_("slot_binding_" + slot)
                        ? dockyard.m_128454_("slot_binding_" + slot) : 0L;
                boolean inWorld = false;
                ServerShip worldShip = null;

                if (boundId != 0L && level instanceof IShipObjectWorldServerProvider) {
                    var shipWorld = ((IShipObjectWorldServerProvider) level).getShipObjectWorld();
                    // The ship is fetched only after contains succeeds. If the cast or lookup
                    // fails, inWorld stays true but worldShip is null: the id stays clickable, the
                    // signame falls back to the dockyard slug, and no detail line is printed.
                    inWorld = shipWorld.getAllShips().contains(boundId);
                    if (inWorld) {
                        try { worldShip = (ServerShip) shipWorld.getAllShips().getById(boundId); } catch (Throwable ignored) { worldShip = null; }
                    }
                }

                String slug = DockyardUpgradeLogic.getSlotSlug(level, owner, slot, dockyard);
                // The live ship's sanitized slug is preferred; otherwise the slug the dockyard
                // logic reports for that slot is used.
                String signame = (inWorld && worldShip != null) ? safeSlug(worldShip) : slug;
                String ownerName = owner.toString();
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(owner);
                if (p != null) ownerName = p.m_7755_().getString();
                // A stored "ship" snapshot takes precedence: a slot with both a snapshot and a
                // loaded bound ship reports in_slot. With neither, the slot is pending.
                String status = inSlot ? "in_slot" : (inWorld ? "in_world" : "pending");
                // Example: owner U, slot index 1 and slug "raft" give "U_slot1_raft.nbt", using
                // the 0-based index. An empty slug gives "<missing>".
                String file = slug.isEmpty() ? "<missing>" : (owner + "_slot" + slot + "_" + slug + ".nbt");
                String idStr = inWorld ? String.valueOf(boundId) : "-";

                shown++;

                MutableComponent header = seg(shown + ". ")
                        // Owner copy + clickable name if not a UUID
                        .m_7220_(segCopyLabel("Owner: ", ownerName));
                // An offline owner keeps the UUID string, which is left as plain text rather than
                // a tp link.
                if (!looksLikeUuid(ownerName)) {
                    header = header.m_7220_(segRunValue(ownerName, "/tp @s " + ownerName, "Teleport to player"));
                } else {
                    header = header.m_7220_(seg(ownerName));
                }
                // The slot is shown 1-based here, while the file name uses the 0-based index.
                header = header.m_7220_(seg("  Slot: ")).m_7220_(seg(String.valueOf(slot + 1)))
                        .m_7220_(seg("  Status: ")).m_7220_(seg(status))
                        .m_7220_(seg("  Name: ")); // label name not clickable

                // Registered name -> clickable (teleport ship) when in world
                if (inWorld && !"-".equals(idStr)) {
                    header = header.m_7220_(segRunValue(rn, "/heavybullet ships tp_ship " + idStr, "Teleport ship to you"));
                } else {
                    header = header.m_7220_(seg(rn));
                }
                header = header.m_7220_(seg("  "));

                // ID: copy label + clickable value (teleport ship)
                header = header.m_7220_(segCopyLabel("ID: ", idStr));
                // idStr is "-" whenever the ship isn't in the world, so this branch follows
                // inWorld alone.
                if (inWorld && !"-".equals(idStr)) {
                    header = header.m_7220_(segRunValue(idStr, "/heavybullet ships tp_ship " + idStr, "Teleport ship to you"));
                } else {
                    header = header.m_7220_(seg(idStr));
                }
                header = header.m_7220_(seg("  "));

                // Signame: copy label + clickable value (teleport ship)
                header = header.m_7220_(segCopyLabel("Signame: ", signame));
                if (inWorld && !"-".equals(idStr)) {
                    header = header.m_7220_(segRunValue(signame, "/heavybullet ships tp_ship " + idStr, "Teleport ship to you"));
                } else {
                    header = header.m_7220_(seg(signame));
                }
                header = header.m_7220_(seg("  "));

                // File: copy label + click-to-copy value
                header = header.m_7220_(segCopyLabel("File: ", file)).m_7220_(segCopyValue(file));

                // header is reassigned throughout, so it is copied to a final local before the
                // lambda captures it.
                Component headerOut = header;
                source.m_288197_(() -> headerOut, false);

                // Position, size and mass come from the live ship, with the same rounding and
                // placeholders as the list lines.
                if (inWorld && worldShip != null) {
                    double x = 0.0, y = 0.0, z = 0.0;
                    try {
                        Vector3dc pos = worldShip.getTransform().getPositionInWorld();
                        x = pos.x(); y = pos.y(); z = pos.z();
                    } catch (Throwable ignored) { }

                    int dx = shipDx(worldShip), dy = shipDy(worldShip), dz = shipDz(worldShip);
                    Double mass = shipMass(worldShip);
                    String mStr = (mass == null) ? "?" : String.format(Locale.ROOT, "%.2f", mass);
                    String sizeStr = dx + "x" + dy + "x" + dz;

                    long rx = Math.round(x);
                    long ry = Math.round(y);
                    long rz = Math.round(z);
                    String coordsBracket = "[" + rx + " " + ry + " " + rz + "]";
                    String tpCoordsCmd = "/tp @s " + rx + " " + ry + " " + rz;

                    MutableComponent detail = seg(" ")
                            // Coords label copyable and value teleports to coords
                            .m_7220_(segCopyLabel("Coords: ", coordsBracket)).m_7220_(segRunValue(coordsBracket, tpCoordsCmd, "Teleport to coords"))
                            .m_7220_(seg("  Mass: ")).m_7220_(seg(mStr))
                            .m_7220_(seg("  Size: ")).m_7220_(seg(sizeStr));

                    Component detailOut = detail;
                    source.m_288197_(() -> detailOut, false);
                }
            }
        }
        // The empty message covers both no dockyards and no slot with a registered name.
        if (shown == 0) {
            source.m_288197_(() -> Component.m_237113_("No registered ships found."), false);
        }
        return shown;
    }

    /**
     * Sanitizes and lowercases the ship's slug. A null or blank result, or any exception, gives
     * "<no slug>", the same placeholder formatShipLineClickable uses for an empty name.
     */
    private static String safeSlug(ServerShip ship) {
        try {
            String s = ship.getSlug();
            String out = DockyardUpgradeLogic.sanitizeSlug(s);
            return (out == null || out.isBlank()) ? "<no slug>" : out.toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "<no slug>";
        }
    }
}
