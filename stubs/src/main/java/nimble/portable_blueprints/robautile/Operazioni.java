// Stand-in for Portable Blueprints: only the members this mod calls.
package nimble.portable_blueprints.robautile;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class Operazioni {
    public static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return new Vec3(a.f_82479_ + (b.f_82479_ - a.f_82479_) * t, a.f_82480_ + (b.f_82480_ - a.f_82480_) * t, a.f_82481_ + (b.f_82481_ - a.f_82481_) * t);
    }

    public static Vec3i getVec3iFromString(String s) {
        String[] p = s.split(",");
        return new Vec3i(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
    }

    public static String getVec3iString(Vec3i v) {
        return v.m_123341_() + "," + v.m_123342_() + "," + v.m_123343_();
    }

    public static Block getBlockFromString(String id) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
    }

    // The block's item as a one-item stack; empty where the block has no item.
    public static ItemStack getCorrectItemStackFromId(Block block) {
        return new ItemStack(block);
    }

    // "k=v,k2=v2" applied to the block's default state; unknown names and values are skipped.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState getPropertiesStringToBlock(Block block, String props) {
        BlockState state = block.m_49966_();
        for (String kv : props.split(",")) {
            String[] p = kv.split("=", 2);
            if (p.length < 2) continue;
            for (Property prop : state.m_61147_()) {
                if (!prop.m_61708_().equals(p[0].trim())) continue;
                for (Object v : prop.m_6908_()) {
                    String name = v instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : v.toString();
                    if (name.equals(p[1].trim())) state = state.m_61124_(prop, (Comparable) v);
                }
            }
        }
        return state;
    }
}
