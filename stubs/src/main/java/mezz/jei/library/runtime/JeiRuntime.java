// Stand-in for JEI: only the members this mod calls.
package mezz.jei.library.runtime;

import java.util.List;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.library.focus.Focus;

/**
 * One object serves as runtime, helpers, recipes GUI and focus factory, so each getter below
 * returns this same instance.
 */
public class JeiRuntime implements IJeiRuntime, IJeiHelpers, IRecipesGui, IFocusFactory {
    public volatile List<IFocus<?>> shownFocuses = List.of();

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
        return new Focus<>(role, ingredientType, ingredient);
    }

    @Override
    public void show(List<IFocus<?>> focuses) {
        // Unlike JEI, which opens the recipes screen, this stub only keeps a copy of the focuses.
        shownFocuses = List.copyOf(focuses);
    }
}
