// Stand-in for the Paper server API: a shapeless crafting recipe.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        // Paper rejects an air result with IllegalArgumentException, but this stub accepts any
        // result.
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(RecipeChoice ingredient) {
        if (ingredients.size() >= 9) {
            throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        }
        ingredients.add(ingredient);
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        return List.copyOf(ingredients);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
