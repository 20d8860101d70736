// Stand-in for JEI: only the members this mod calls.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
}
