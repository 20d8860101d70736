// Stand-in for Portable Blueprints: only the members this mod calls.
package nimble.portable_blueprints.items;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Blueprint extends Item {
    public Blueprint(Item.Properties properties) {
        super(properties);
    }

    public void setBlueprint(ItemStack stack, Player player, UUID owner, String nome, int altezza, int lunghezzaX, int lunghezzaZ) {
        write(stack, owner.toString(), nome, altezza, lunghezzaX, lunghezzaZ);
    }

    public void setServerBlueprint(ItemStack stack, String nome, int altezza, int lunghezzaX, int lunghezzaZ) {
        write(stack, "server", nome, altezza, lunghezzaX, lunghezzaZ);
    }

    private static void write(ItemStack stack, String owner, String nome, int altezza, int lunghezzaX, int lunghezzaZ) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("nome", nome);
        tag.m_128359_("owner", owner);
        tag.m_128405_("altezza", altezza);
        tag.m_128405_("lunghezzaX", lunghezzaX);
        tag.m_128405_("lunghezzaZ", lunghezzaZ);
    }
}
