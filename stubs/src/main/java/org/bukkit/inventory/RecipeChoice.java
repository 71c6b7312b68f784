// Stand-in for the Paper server API: what an ingredient slot accepts.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.Material;

public interface RecipeChoice {

    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this.choices = List.of(choices);
        }

        public List<Material> getChoices() {
            return choices;
        }
    }
}
