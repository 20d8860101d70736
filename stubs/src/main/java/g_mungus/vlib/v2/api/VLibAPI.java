// Stand-in for VLib: only the members this mod calls.
package g_mungus.vlib.v2.api;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.impl.game.ships.ShipData;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;

public final class VLibAPI {
    private VLibAPI() {}

    public static ServerShip placeTemplateAsShip(StructureTemplate template, ServerLevel level, BlockPos pos, boolean makeStatic) {
        Vec3i size = template.m_163801_();
        ShipObjectServerWorld world = ShipObjectServerWorld.of(level);
        ShipData ship = world.newShip();
        Vector3i c = world.shipyardCenter(ship);
        BlockPos corner = new BlockPos(c.x - size.m_123341_() / 2, c.y - size.m_123342_() / 2, c.z - size.m_123343_() / 2);
        if (!template.m_230328_(level, corner, corner, new StructurePlaceSettings(), RandomSource.m_216327_(), 2)) {
            world.deleteShip(ship);
            return null;
        }
        List<BlockPos> blocks = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(corner, corner.m_7918_(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1)))
            if (!level.m_8055_(p).m_60795_()) blocks.add(p);
        ship.setBlocks(blocks, new Vector3d(pos.m_123341_() - corner.m_123341_(), pos.m_123342_() - corner.m_123342_(), pos.m_123343_() - corner.m_123343_()), 1.0);
        ship.setStatic(makeStatic);
        return ship;
    }
}
