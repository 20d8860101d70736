// Stand-in for Portable Blueprints: only the members this mod calls.
package nimble.portable_blueprints.init;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import nimble.portable_blueprints.items.Blueprint;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "portable_blueprints");
    public static final RegistryObject<Item> BLUEPRINT = ITEMS.register("blueprint", () -> new Blueprint(new Item.Properties()));
    public static final RegistryObject<Item> GLOBAL_BLUEPRINT = ITEMS.register("global_blueprint", () -> new Blueprint(new Item.Properties()));
    public static final RegistryObject<Item> SERVER_BLUEPRINT = ITEMS.register("server_blueprint", () -> new Blueprint(new Item.Properties()));

    public static List<Item> getBlueprintItems() {
        return List.of(BLUEPRINT.get(), GLOBAL_BLUEPRINT.get(), SERVER_BLUEPRINT.get());
    }
}
