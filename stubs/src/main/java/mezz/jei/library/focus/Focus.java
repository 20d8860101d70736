// Stand-in for JEI: only the members this mod calls.
package mezz.jei.library.focus;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;

public record Focus<V>(RecipeIngredientRole role, IIngredientType<V> type, V value) implements IFocus<V> {
}
