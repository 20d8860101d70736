// Stand-in for VMod: only the members this mod calls.
package net.spaceeye.vmod.vEntityManaging;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import net.minecraft.server.level.ServerLevel;

public final class ServerLevelExtensionFnsKt {
    private ServerLevelExtensionFnsKt() {}

    public static void makeVEntity(ServerLevel level, VEntity entity, Function1<Integer, Unit> callback) {
        callback.invoke(VEntityManager.Companion.getInstance().add(entity));
    }

    public static boolean removeVEntity(ServerLevel level, int id) {
        return VEntityManager.Companion.getInstance().remove(id);
    }
}
