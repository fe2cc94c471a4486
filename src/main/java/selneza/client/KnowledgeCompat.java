package selneza.client;

import selneza.core.RuntimeRecipeIndex;

import java.util.LinkedHashSet;
import java.util.Set;

/** Expands known physical items with the mapped items of the swapped crafting recipes that use them. */
public final class KnowledgeCompat {
    private KnowledgeCompat() {}

    /**
     * The known items, plus every mapped physical item of each swapped crafting recipe that takes one
     * of them, as RecipeKnowledge.expand does over CodexData. With no model, the known items alone.
     */
    public static Set<String> expand(Set<String> known, RuntimeRecipeIndex.Model model) {
        LinkedHashSet<String> result = new LinkedHashSet<>(known);
        if (model == null) return Set.copyOf(result);
        for (RuntimeRecipeIndex.Recipe recipe : model.recipes().values()) {
            if (!Boolean.TRUE.equals(recipe.metadata().get("transformed"))) continue;
            boolean uses = recipe.ingredients().stream()
                    .anyMatch(ingredient -> ingredient.physical().stream().anyMatch(known::contains));
            if (!uses) continue;
            for (RuntimeRecipeIndex.Ingredient ingredient : recipe.ingredients()) {
                for (String physical : ingredient.physical()) {
                    if (model.actsAs().containsKey(physical)) result.add(physical);
                }
            }
        }
        return Set.copyOf(result);
    }
}
