package selneza.core;

import selneza.client.CodexData;
import selneza.client.RuntimeModelCompat;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The swapped crafting recipes of one seed. It is a pure function of the seed and the packaged data,
 * built from CodexData, so the server's generated pack and every client's check agree.
 */
public final class RuntimeRecipeIndex {
    private RuntimeRecipeIndex() {}

    public static Model load(long seed) throws Exception {
        CodexData data = CodexData.load(seed);
        TreeMap<String, Recipe> recipes = new TreeMap<>();
        TreeSet<String> catalog = new TreeSet<>(data.actsAs().keySet());
        catalog.addAll(data.actsAs().values());
        // Only the swapped crafting recipes belong to the runtime index; processing recipes keep
        // their vanilla inputs.
        for (CodexData.RecipeDef definition : data.recipes().values()) {
            if (!definition.transformed()) continue;
            Recipe recipe = RuntimeModelCompat.convert(definition);
            recipes.put(recipe.id(), recipe);
            catalog.add(recipe.output());
            for (Ingredient ingredient : recipe.ingredients()) {
                catalog.addAll(ingredient.conceptual());
                catalog.addAll(ingredient.physical());
            }
        }
        return new Model(seed, new TreeMap<>(data.actsAs()), new TreeMap<>(data.inverse()), recipes, catalog, data.fingerprint());
    }

    /** actsAs maps a physical item to the item it stands in for; inverse maps back. */
    public record Model(
            long seed,
            SortedMap<String, String> actsAs,
            SortedMap<String, String> inverse,
            SortedMap<String, Recipe> recipes,
            SortedSet<String> catalog,
            String fingerprint) {}

    /** slots are the grid cells in row order; ingredients are the distinct groups with their counts. */
    public record Recipe(
            String id,
            String type,
            String output,
            int count,
            int width,
            int height,
            List<Ingredient> ingredients,
            List<Ingredient> slots,
            Map<String, Object> metadata) {}

    /** conceptual is what the recipe calls for; physical is what now goes in the grid, index for index. */
    public record Ingredient(List<String> conceptual, List<String> physical, int count) {}
}
