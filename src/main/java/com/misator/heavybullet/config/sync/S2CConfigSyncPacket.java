/*
 * Sends an ordered name-to-value map of common config entries from server to client and writes the
 * received values back into ModConfigHandler.COMMON. buildSnapshotFromCommon reads each public
 * field of COMMON by reflection, encode writes every entry as key, a one-byte type tag and a typed
 * payload, decode rebuilds the map from those tags, and handle applies it on the main thread and
 * then clears the back-weapon render cache. Entries are matched by field name, so a name or type
 * the client does not have is skipped.
 */
package com.misator.heavybullet.config.sync;

import com.misator.heavybullet.backslot.BackWeaponRenderConfig;
import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S2CConfigSyncPacket {

    private final LinkedHashMap<String, Object> values;

    public S2CConfigSyncPacket(LinkedHashMap<String, Object> values) {
        // A null map becomes empty, so encode writes a count of zero instead of failing.
        this.values = values == null ? new LinkedHashMap<>() : values;
    }

    public static void encode(S2CConfigSyncPacket pkt, FriendlyByteBuf buf) {
        LinkedHashMap<String, Object> map = pkt.values;
        // The entry count goes first; decode reads it to know how many key/tag/payload groups
        // follow.
        buf.m_130130_(map.size());
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            // A null key is sent as an empty string; on the client getField of that name throws
            // and the entry is skipped.
            buf.m_130070_(key == null ? "" : key);
            // Type tags are 0 Integer, 1 Double, 2 Boolean, 3 String, 4 list of strings; the
            // switch in decode must use the same numbers.
            if (val instanceof Integer i) {
                buf.writeByte(0);
                buf.m_130130_(i);
            } else if (val instanceof Double d) {
                buf.writeByte(1);
                buf.writeDouble(d);
            } else if (val instanceof Boolean b) {
                buf.writeByte(2);
                buf.writeBoolean(b);
            } else if (val instanceof String s) {
                buf.writeByte(3);
                buf.m_130070_(s);
            } else if (val instanceof java.util.List<?> list) {
                buf.writeByte(4);
                buf.m_130130_(list.size());
                for (Object o : list) {
                    // Every list element is converted with String.valueOf, so a list [1, 2]
                    // arrives as ["1", "2"].
                    buf.m_130070_(String.valueOf(o));
                }
            } else {
                // Unknown type, write an empty string as fallback
                buf.writeByte(3);
                buf.m_130070_("");
            }
        }
    }

    public static S2CConfigSyncPacket decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        // Math.max keeps a negative count from reaching the map constructor, which throws on
        // negative capacity; the loop then runs zero times.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(Math.max(0, size));
        for (int i = 0; i < size; i++) {
            String key = buf.m_130277_();
            // readByte is signed, so any tag outside 0 to 4 falls to the default branch.
            int type = buf.readByte();
            switch (type) {
                case 0 -> map.put(key, buf.m_130242_());
                case 1 -> map.put(key, buf.readDouble());
                case 2 -> map.put(key, buf.readBoolean());
                case 3 -> map.put(key, buf.m_130277_());
                case 4 -> {
                    int n = buf.m_130242_();
                    List<String> arr = new ArrayList<>(n);
                    for (int j = 0; j < n; j++) {
                        arr.add(buf.m_130277_());
                    }
                    map.put(key, arr);
                }
                // An unknown tag stores null for the key; applyToClientCommon then matches none of
                // its branches for that entry.
                default -> map.put(key, null);
            }
        }
        return new S2CConfigSyncPacket(map);
    }

    public static void handle(S2CConfigSyncPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
            // Values are applied before the cache is cleared, so anything recomputed after
            // clearing sees the new values.
            applyToClientCommon(pkt.values);

            // Clear client-side back-weapon render caches so the values
            // sent from the server are used immediately.
            try {
                BackWeaponRenderConfig.clearCache();
            } catch (Throwable ignored) {
            }
        });
        // Marked handled immediately, before the queued work runs.
        ctx.setPacketHandled(true);
    }

    /**
     * Server-side: collect current COMMON config values (by field name) supporting Int, Double, Boolean and String-like values.
     */
    public static LinkedHashMap<String, Object> buildSnapshotFromCommon() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        try {
            Object common = ModConfigHandler.COMMON;
            // getFields returns only public fields, so only public config holders on COMMON are
            // sent.
            for (Field f : common.getClass().getFields()) {
                Object holder = f.get(common);
                // IntValue, DoubleValue and BooleanValue are ConfigValue subclasses, so they must
                // be checked before the generic branch or their values would be sent as strings.
                if (holder instanceof ForgeConfigSpec.IntValue iv) {
                    out.put(f.getName(), iv.get());
                } else if (holder instanceof ForgeConfigSpec.DoubleValue dv) {
                    out.put(f.getName(), dv.get());
                } else if (holder instanceof ForgeConfigSpec.BooleanValue bv) {
                    out.put(f.getName(), bv.get());
                } else if (holder instanceof ForgeConfigSpec.ConfigValue<?> cv) {
                    Object v = cv.get();
                    // Lists go out element by element as strings; a null non-list value is left
                    // out of the snapshot entirely.
                    if (v instanceof List<?> lst) {
                        List<String> asStr = new ArrayList<>();
                        for (Object o : lst) asStr.add(String.valueOf(o));
                        out.put(f.getName(), asStr);
                    } else if (v != null) {
                        // Any other value type is sent as its String.valueOf text, for example an
                        // enum constant as its name.
                        out.put(f.getName(), String.valueOf(v));
                    }
                }
            }
        } catch (Throwable t) {
            // A reflection failure is logged and the entries collected before it are still
            // returned.
            logger.info("ConfigSync: failed to build COMMON snapshot: {}", t.toString());
        }
        return out;
    }

    /**
     * Client-side: apply values that match existing fields in ModConfigHandler.COMMON.
     */
    private static void applyToClientCommon(Map<String, Object> incoming) {
        // An empty snapshot leaves the client config as it is.
        if (incoming == null || incoming.isEmpty()) return;
        try {
            Object common = ModConfigHandler.COMMON;
            for (Map.Entry<String, Object> e : incoming.entrySet()) {
                String name = e.getKey();
                Object val = e.getValue();
                if (name == null) continue;
                try {
                    // An unknown name throws here, and the inner catch skips only that entry.
                    Field field = common.getClass().getField(name);
                    Object holder = field.get(common);
                    // Each typed branch needs both the holder kind and the decoded value type to
                    // match before it sets anything.
                    if (holder instanceof ForgeConfigSpec.IntValue iv && val instanceof Integer i) {
                        iv.set(i);
                    } else if (holder instanceof ForgeConfigSpec.DoubleValue dv && val instanceof Double d) {
                        dv.set(d);
                    } else if (holder instanceof ForgeConfigSpec.BooleanValue bv && val instanceof Boolean b) {
                        bv.set(b);
                    } else if (holder instanceof ForgeConfigSpec.ConfigValue<?> cv) {
                        // A list always arrives as strings, so the stored list holds strings
                        // whatever the server's element type was.
                        if (val instanceof java.util.List<?> lst) {
                            @SuppressWarnings("unchecked")
                            ForgeConfigSpec.ConfigValue<Object> castCv = (ForgeConfigSpec.ConfigValue<Object>) cv;
                            castCv.set(lst);
                        } else if (val instanceof String s) {
                            @SuppressWarnings("unchecked")
                            ForgeConfigSpec.ConfigValue<Object> castCv = (ForgeConfigSpec.ConfigValue<Object>) cv;
                            castCv.set(s);
                        }
                    }
                } catch (Throwable ignored) {
                    // Field may be removed/mismatched; ignore safely
                }
            }
        } catch (Throwable t) {
            // Entries set before a failure here stay set; the error is only logged.
            logger.info("ConfigSync: failed to apply COMMON snapshot on client: {}", t.toString());
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(S2CConfigSyncPacket.class);
}
