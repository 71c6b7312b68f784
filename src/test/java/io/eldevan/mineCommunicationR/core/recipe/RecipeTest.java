/*
 * Checks that the plugin registers one crafting recipe per device type under the key
 * "recipe_<type>" and that the result item carries that device type. It also checks that a player
 * who joins has discovered exactly those recipes. The second test writes its own recipes.yml into
 * the data folder and restarts the plugin. It then checks that broken or disabled entries get no
 * recipe, that types missing from the file get none, that a shapeless entry is built from its
 * shape letters, and that discovery on join can be switched off.
 */
package io.eldevan.mineCommunicationR.core.recipe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.junit.jupiter.api.Test;

/** J7: recipes. */
class RecipeTest extends PluginTestBase {

    /**
     * The sixteen device types expected to have a recipe. The first test compares the player's
     * discovered set against exactly this list, so a type added to the defaults must be added here
     * too, or that assertion fails.
     */
    private static final List<String> TYPES = List.of("messenger", "beacon", "telegraph", "telephone",
            "telephone_exchange", "radio", "broadcast", "fiber", "base_station", "satellite", "quantum",
            "mobile_phone", "power_thermal", "power_hydro", "power_geothermal", "power_solar");

    @Test
    void deviceRecipesAreRegisteredAndDiscoveredOnJoin() {
        for (String type : TYPES) {
            Recipe recipe = server.getRecipe(key(type));
            assertNotNull(recipe, type);
            // The recipe's result item must carry the device type in its persistent data. It is
            // read back through the PDC manager, so a recipe that crafts the bare material would
            // fail here.
            assertEquals(type, plugin.getPdcManager().getItemBlockType(recipe.getResult()));
        }
        ShapedRecipe messenger = (ShapedRecipe) server.getRecipe(key("messenger"));
        assertArrayEquals(new String[] {"PPP", "PBP", "PPP"}, messenger.getShape());
        assertEquals(List.of(Material.BARREL), ((RecipeChoice.MaterialChoice) messenger.getChoiceMap().get('B')).getChoices());

        StandInPlayer bob = server.addPlayer("Bob", false);
        // Set equality, so discovering one recipe too many fails as surely as one too few.
        assertEquals(TYPES.stream().map(this::key).collect(Collectors.toSet()), bob.discoveredRecipes());
    }

    @Test
    void badRecipeEntriesAreSkippedAndDiscoveryCanBeTurnedOff() throws Exception {
        Path recipes = plugin.getDataFolder().toPath().resolve("recipes.yml");
        // Each entry covers one case: a type outside TYPES, an unknown material name, a four-row
        // shape (Bukkit shaped recipes take one to three rows), an entry with enabled false, and a
        // shapeless entry given a shape string.
        Files.writeString(recipes, """
                settings:
                  auto_discover_on_join: false
                recipes:
                  antenna: {type: shaped, shape: ["A"], ingredients: {"A": STONE}}
                  messenger: {type: shaped, shape: ["P"], ingredients: {"P": NOT_A_MATERIAL}}
                  beacon: {type: shaped, shape: ["C", "C", "C", "C"], ingredients: {"C": COAL}}
                  telegraph: {enabled: false}
                  radio: {type: shapeless, shape: ["IAI"], ingredients: {"I": IRON_INGOT, "A": AMETHYST_SHARD}}
                """);
        // The file is only read when the plugin starts, so the override takes effect only after
        // this restart.
        restart();

        // telephone does not appear in the written file at all, yet it is asserted absent too, so
        // a written recipes.yml replaces the default set rather than adding to it.
        for (String type : List.of("messenger", "beacon", "telegraph", "telephone")) {
            assertNull(server.getRecipe(key(type)), type);
        }
        ShapelessRecipe radio = (ShapelessRecipe) server.getRecipe(key("radio"));
        // The shapeless ingredients come from the letters of the shape row: "IAI" gives iron,
        // amethyst, iron, which is three choices rather than the two distinct letters.
        assertEquals(3, radio.getChoiceList().size());
        // With auto_discover_on_join false, a player who has just joined has discovered nothing.
        assertEquals(Set.of(), server.addPlayer("Bob", false).discoveredRecipes());
    }

    private NamespacedKey key(String type) {
        // The key is namespaced to the plugin, with a "recipe_" prefix before the device type.
        return new NamespacedKey(plugin, "recipe_" + type);
    }
}
