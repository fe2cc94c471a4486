/*
 * Builds the client's recipe model for a key by merging the runtime recipe index with CodexData.
 * load tries RuntimeRecipeIndex first and ignores any failure there, then loads CodexData
 * unconditionally and lets its failure propagate. Runtime recipes win on id clashes, and CodexData
 * fills in the rest through convert. Catalog, actsAs, inverse and fingerprint come from the
 * runtime model when it loaded and from CodexData otherwise, and the catalog is then widened with
 * every recipe's output and ingredient ids.
 */
package selneza.client;

import selneza.core.RuntimeRecipeIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public final class RuntimeModelCompat
{
    private RuntimeModelCompat()
    {
    }

    public static RuntimeRecipeIndex.Model load(final long key) throws Exception
    {
        RuntimeRecipeIndex.Model runtime = null;
        try
        {
            runtime = RuntimeRecipeIndex.load(key);
        }
        catch (Throwable ignored)
        {
            // Original Codex data alone must remain sufficient for the client screen.
        }
        final CodexData data = CodexData.load(key);

        // The TreeMap keeps recipes ordered by id; because putAll runs before putIfAbsent, a
        // runtime recipe keeps its place over a CodexData one with the same id.
        final SortedMap<String, RuntimeRecipeIndex.Recipe> recipes = new TreeMap<>();
        if (runtime != null)
            recipes.putAll(runtime.recipes());
        for (final CodexData.RecipeDef definition : data.recipes().values())
            recipes.putIfAbsent(definition.id(), convert(definition));

        // Adding every output, conceptual and physical id afterwards means no id used by a recipe
        // is missing from the catalog, even when the base catalog omits it.
        final SortedSet<String> catalog =
                new TreeSet<>(runtime == null ? data.catalogItems() : runtime.catalog());
        for (final RuntimeRecipeIndex.Recipe recipe : recipes.values())
        {
            catalog.add(recipe.output());
            for (final RuntimeRecipeIndex.Ingredient ingredient : recipe.ingredients())
            {
                catalog.addAll(ingredient.conceptual());
                catalog.addAll(ingredient.physical());
            }
        }

        final SortedMap<String, String> actsAs =
                new TreeMap<>(runtime == null ? data.actsAs() : runtime.actsAs());
        final SortedMap<String, String> inverse =
                new TreeMap<>(runtime == null ? data.inverse() : runtime.inverse());
        return new RuntimeRecipeIndex.Model(
                key,
                actsAs,
                inverse,
                recipes,
                catalog,
                runtime == null ? data.fingerprint() : runtime.fingerprint());
    }

    /**
     * Slots get count 0 when empty and 1 otherwise; grouped ingredients keep their count but at
     * least 1, so a group with count 0 becomes 1, and width and height are likewise raised to at
     * least 1.
     */
    public static RuntimeRecipeIndex.Recipe convert(final CodexData.RecipeDef definition)
    {
        final List<RuntimeRecipeIndex.Ingredient> slots = new ArrayList<>();
        for (final CodexData.SlotDef slot : definition.slots())
            slots.add(new RuntimeRecipeIndex.Ingredient(
                    slot.originals(),
                    slot.substitutes(),
                    slot.empty() ? 0 : 1));

        final List<RuntimeRecipeIndex.Ingredient> ingredients = new ArrayList<>();
        for (final CodexData.IngredientGroup group : definition.groups())
            ingredients.add(new RuntimeRecipeIndex.Ingredient(
                    group.originals(),
                    group.substitutes(),
                    Math.max(1, group.count())));

        // The listed stations map to fixed recipe types; any other station falls back to shaped or
        // shapeless crafting, chosen by the shaped flag.
        final String type = switch (definition.station())
        {
            case "furnace" -> "minecraft:smelting";
            case "stonecutter" -> "minecraft:stonecutting";
            case "smoker" -> "minecraft:smoking";
            case "blast_furnace" -> "minecraft:blasting";
            case "smithing_table" -> "minecraft:smithing_transform";
            case "cartography_table" -> "yellowbedsticks:cartography_table";
            case "farmland" -> "yellowbedsticks:farmland";
            case "grindstone" -> "yellowbedsticks:grindstone";
            case "fletching_table" -> "yellowbedsticks:fletching_table";
            default -> definition.shaped()
                    ? "minecraft:crafting_shaped"
                    : "minecraft:crafting_shapeless";
        };
        // Map.copyOf rejects null values, so convert throws if any of these three values is null;
        // the LinkedHashMap only builds the entries.
        final Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("category", definition.category());
        metadata.put("station", definition.station());
        metadata.put("transformed", definition.transformed());

        return new RuntimeRecipeIndex.Recipe(
                definition.id(),
                type,
                definition.outputId(),
                definition.outputCount(),
                Math.max(1, definition.width()),
                Math.max(1, definition.height()),
                List.copyOf(ingredients),
                List.copyOf(slots),
                Map.copyOf(metadata));
    }
}
