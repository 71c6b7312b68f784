// Stand-in for the Paper server API: a shaped crafting recipe.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        // Paper rejects an air result with IllegalArgumentException, but this stub accepts any
        // result.
        this.result = result.clone();
    }

    /** One to three rows of one to three characters, all the same width. */
    public ShapedRecipe shape(String... shape) {
        if (shape.length < 1 || shape.length > 3) {
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows, not " + shape.length);
        }
        for (String row : shape) {
            if (row.isEmpty() || row.length() > 3) {
                throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, not " + row.length());
            }
            if (row.length() != shape[0].length()) {
                throw new IllegalArgumentException("Crafting recipes must be rectangular");
            }
        }
        this.rows = shape.clone();
        ingredients.keySet().removeIf(c -> String.join("", rows).indexOf(c) < 0);
        return this;
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (String.join("", rows).indexOf(key) < 0) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        ingredients.put(key, ingredient);
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        return Map.copyOf(ingredients);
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
