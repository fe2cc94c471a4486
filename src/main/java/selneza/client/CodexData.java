/*
 * Builds, for one seed, a one-to-one mapping in which every item used as a crafting ingredient
 * acts as a different item, and rewrites each packaged shaped and shapeless recipe so that each
 * slot accepts the item mapped onto its original ingredient. Packaged recipe and item-tag JSON are
 * read once from the classpath directory or jar, parsed, and kept in a shared volatile cache. That
 * cache is reused by later loads until clearCache drops it. load shuffles the sorted ingredient
 * pool, parses crafting and processing recipes through the tag Resolver, indexes transformed
 * recipes by substitute item, adds fixed processing recipes and merges duplicate single-input
 * ones. It then scores difficulty by comparing relaxed acquisition costs under the swap with
 * reference costs priced from the original ingredients. The instance built at the end holds
 * unmodifiable copies and answers read-only queries.
 */
package selneza.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.SplittableRandom;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Instances have no setters: every collection is copied into an unmodifiable one in the
 * constructor, and the only way to build one is load.
 */
public final class CodexData {
    public static final int ALGORITHM_VERSION = 2;

    /**
     * Parsed input shared by every load whatever its seed. It is volatile so the unlocked first
     * read in baseInput sees a fully built value published by another thread.
     */
    private static volatile BaseInput BASE_INPUT;

    private final long seed;
    /**
     * Maps each pool item to the item it acts as. The map is a derangement: no key maps to itself,
     * and no two keys share a value.
     */
    private final Map<String, String> actsAs;
    /**
     * Exact reverse of actsAs, keyed by the target item, so that inverse.get(x) is the item that
     * now stands in for x.
     */
    private final Map<String, String> inverse;
    private final Map<String, RecipeDef> recipes;
    /**
     * For each substitute item, the sorted IDs of the transformed crafting recipes that accept it.
     */
    private final Map<String, List<String>> recipesBySubstitute;
    /**
     * Sixteen hex characters taken from a SHA-256 over the mapping pairs in pool order, so the
     * same seed and data always give the same value.
     */
    private final String fingerprint;
    /**
     * Clamped to the range 0 to 10 by calculateDifficulty.
     */
    private final double difficultyScore;
    private final List<DifficultyContribution> difficultyContributions;
    private final List<DifficultyMilestone> difficultyMilestones;

    /**
     * Copies every argument into an insertion-ordered unmodifiable container, so later changes to
     * the caller's maps or lists cannot reach this instance.
     */
    private CodexData(
            long seed,
            Map<String, String> actsAs,
            Map<String, String> inverse,
            Map<String, RecipeDef> recipes,
            Map<String, List<String>> recipesBySubstitute,
            String fingerprint,
            double difficultyScore,
            List<DifficultyContribution> difficultyContributions,
            List<DifficultyMilestone> difficultyMilestones) {
        this.seed = seed;
        this.actsAs = Collections.unmodifiableMap(new LinkedHashMap<>(actsAs));
        this.inverse = Collections.unmodifiableMap(new LinkedHashMap<>(inverse));
        this.recipes = Collections.unmodifiableMap(new LinkedHashMap<>(recipes));
        // Each inner list is copied as well, because wrapping only the outer map would still let
        // mutable value lists leak out through recipesForSubstitute.
        LinkedHashMap<String, List<String>> immutableIndex = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : recipesBySubstitute.entrySet()) {
            immutableIndex.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        this.recipesBySubstitute = Collections.unmodifiableMap(immutableIndex);
        this.fingerprint = fingerprint;
        this.difficultyScore = difficultyScore;
        this.difficultyContributions = List.copyOf(difficultyContributions);
        this.difficultyMilestones = List.copyOf(difficultyMilestones);
    }

    /**
     * The result depends only on the seed and the packaged data. The pool is sorted and
     * SplittableRandom repeats its sequence for a given seed, so the same seed always reproduces
     * the same mapping, index and fingerprint. Any inconsistency in the data or mapping throws
     * instead of returning a partial result.
     */
    public static CodexData load(long seed) throws Exception {
        BaseInput base = baseInput();
        Map<String, Object> recipeFiles = base.parsedRecipes();
        Map<String, Object> tagFiles = base.parsedTags();
        Resolver resolver = new Resolver(tagFiles);
        List<String> items = base.pool();
        // Refuses to build a mapping from fewer than 100 items. The shuffle itself would still
        // work on a small pool, so this check guards the input data rather than the algorithm.
        if (items.size() < 100) {
            throw new IllegalStateException("crafting ingredient pool unexpectedly small: " + items.size());
        }

        // The shuffle works on a copy so that items keeps its sorted order, and position i pairs
        // items[i] with targets[i].
        List<String> targets = new ArrayList<>(items);
        sattolo(targets, new SplittableRandom(seed));
        LinkedHashMap<String, String> actsAs = new LinkedHashMap<>();
        LinkedHashMap<String, String> inverse = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            String source = items.get(i);
            String target = targets.get(i);
            // The pool comes from a set, so its entries are distinct. Because Sattolo's shuffle
            // forms a single cycle, neither this check nor the duplicate check below should fire;
            // they keep the one-to-one invariant explicit.
            if (source.equals(target)) {
                throw new IllegalStateException("derangement failure for " + source);
            }
            actsAs.put(source, target);
            // Map.put returns the previous value, so a non-null result means two sources were
            // given the same target.
            if (inverse.put(target, source) != null) {
                throw new IllegalStateException("mapping target was assigned twice: " + target);
            }
        }
        if (actsAs.size() != inverse.size()) {
            throw new IllegalStateException("mapping is not one-to-one");
        }

        LinkedHashMap<String, RecipeDef> recipes = new LinkedHashMap<>();
        // A TreeMap with TreeSet values, so both the substitute keys and the recipe IDs under them
        // come out sorted and the index order is deterministic.
        TreeMap<String, SortedSet<String>> mutableReverse = new TreeMap<>();

        // Files arrive in sorted relative-path order, because listResourceFiles sorts them and
        // baseInput stores them in a LinkedHashMap.
        for (Map.Entry<String, Object> fileEntry : recipeFiles.entrySet()) {
            Map<String, Object> recipe = MiniJson.object(fileEntry.getValue());
            if (recipe == null) continue;
            String type = MiniJson.string(recipe.get("type"));
            boolean shaped = "minecraft:crafting_shaped".equals(type);
            boolean shapeless = "minecraft:crafting_shapeless".equals(type);
            // The ID is the default namespace prefix plus the resource path without ".json"; for
            // example, "stick.json" becomes the prefixed ID ending in ":stick".
            String id = "minecraft:" + stripJsonSuffix(fileEntry.getKey());
            RecipeDef def;
            if (shaped || shapeless) {
                def = parseRecipe(id, recipe, shaped, resolver, inverse);
            } else {
                // Unsupported types, and processing recipes with an input that resolves to
                // nothing, come back null and are left out.
                def = parseProcessingRecipe(id, recipe, type, resolver);
                if (def == null) continue;
            }
            recipes.put(id, def);
            // Only parsed crafting recipes are marked transformed. Processing recipes keep their
            // original inputs, so they never enter the reverse index.
            if (def.transformed()) {
                for (IngredientGroup group : def.groups()) {
                    for (String substitute : group.substitutes()) {
                        mutableReverse.computeIfAbsent(substitute, key -> new TreeSet<>())
                                .add(id);
                    }
                }
            }
        }

        LinkedHashMap<String, List<String>> recipesBySubstitute = new LinkedHashMap<>();
        for (Map.Entry<String, SortedSet<String>> entry : mutableReverse.entrySet()) {
            recipesBySubstitute.put(entry.getKey(), List.copyOf(entry.getValue()));
        }

        // Every pool item must act as a substitute somewhere. The pool was gathered from these
        // same recipes and inverse is a bijection on it, so a gap means the two passes resolved
        // ingredients differently.
        SortedSet<String> actsAsKeys = new TreeSet<>(actsAs.keySet());
        actsAsKeys.removeAll(recipesBySubstitute.keySet());
        if (!actsAsKeys.isEmpty()) {
            throw new IllegalStateException("mapped ingredients missing recipe index entries: " + actsAsKeys);
        }

        // Hashes in actsAs insertion order, which follows the sorted pool.
        String fingerprint = mappingFingerprint(actsAs);
        System.out.println(
                "[SelneZaCodex] data ready seed=" + seed
                        + " ingredientItems=" + actsAs.size()
                        + " craftingRecipes=" + recipes.size()
                        + " fingerprint=" + fingerprint);
        // Manual and merged recipes are added after the index and fingerprint are built, so they
        // affect neither. They still take part in the difficulty analysis and in the output and
        // catalog queries.
        addManualProcessingRecipes(recipes);
        // Runs after the manual recipes are added, so those recipes can also be merged if they
        // share a station, output and count.
        consolidateProcessingRecipes(recipes);
        DifficultyAnalysis difficulty = calculateDifficulty(
                actsAs, inverse, recipes);
        return new CodexData(
                seed, actsAs, inverse, recipes, recipesBySubstitute, fingerprint,
                difficulty.score(), difficulty.contributions(), difficulty.milestones());
    }

    /**
     * Drops the parsed packaged input, so the next load reads the packaged files again.
     */
    public static void clearCache() {
        BASE_INPUT = null;
    }

    /**
     * Double-checked locking: the first read skips the lock when the cache is already set, and the
     * second read inside the lock stops two threads from both parsing the resources.
     */
    private static BaseInput baseInput() throws Exception {
        BaseInput cached = BASE_INPUT;
        if (cached != null) return cached;
        synchronized (CodexData.class) {
            cached = BASE_INPUT;
            if (cached != null) return cached;
            List<ResourceFile> recipeFiles = listResourceFiles(
                    "selneza/vanilla_recipes", ".json");
            List<ResourceFile> tagFiles = listResourceFiles(
                    "selneza/vanilla_item_tags", ".json");
            // An empty list also covers a missing resource root, because listResourceFiles returns
            // an empty list in that case.
            if (recipeFiles.isEmpty()) {
                throw new IOException("no packaged recipe resources were found");
            }
            if (tagFiles.isEmpty()) {
                throw new IOException("no packaged item-tag resources were found");
            }

            LinkedHashMap<String, Object> recipes = new LinkedHashMap<>();
            for (ResourceFile file : recipeFiles) {
                recipes.put(file.relativePath(), MiniJson.parse(file.text()));
            }
            // Tags are keyed by relative path without ".json", which matches the path part of a
            // tag ID as looked up in resolveTag.
            HashMap<String, Object> tags = new HashMap<>();
            for (ResourceFile file : tagFiles) {
                tags.put(stripJsonSuffix(file.relativePath()), MiniJson.parse(file.text()));
            }
            // The pool uses its own temporary Resolver. load builds another one, so tag expansions
            // are resolved again on every load rather than shared.
            List<String> pool = collectCraftingIngredientItems(
                    recipes, new Resolver(tags));
            // The maps and the pool are wrapped as unmodifiable before publishing, so loads for
            // different seeds can share them without changing them.
            BaseInput built = new BaseInput(
                    Collections.unmodifiableMap(recipes),
                    Collections.unmodifiableMap(tags),
                    List.copyOf(pool));
            // Written only after the value is fully built, so readers of the volatile field never
            // see a partial input.
            BASE_INPUT = built;
            return built;
        }
    }

    /**
     * Collects the union of items named by shaped-recipe key entries and shapeless ingredient
     * lists. Key entries are counted even when their symbol never appears in the pattern. Other
     * recipe types contribute nothing.
     */
    private static List<String> collectCraftingIngredientItems(
            Map<String, Object> recipeFiles, Resolver resolver) throws IOException {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (Object rawRecipe : recipeFiles.values()) {
            Map<String, Object> recipe = MiniJson.object(rawRecipe);
            if (recipe == null) continue;
            String type = MiniJson.string(recipe.get("type"));
            if ("minecraft:crafting_shaped".equals(type)) {
                Map<String, Object> key = MiniJson.object(recipe.get("key"));
                if (key == null) continue;
                for (Object ingredient : key.values()) {
                    result.addAll(resolver.resolveIngredient(ingredient));
                }
            } else if ("minecraft:crafting_shapeless".equals(type)) {
                List<Object> ingredients = MiniJson.array(recipe.get("ingredients"));
                if (ingredients == null) continue;
                for (Object ingredient : ingredients) {
                    result.addAll(resolver.resolveIngredient(ingredient));
                }
            }
        }
        // The empty-slot item is dropped, and so are null or blank IDs, so none of them can become
        // mapping sources or targets.
        result.remove("minecraft:air");
        result.removeIf(item -> item == null || item.isBlank());
        ArrayList<String> ordered = new ArrayList<>(result);
        // Sorting makes the pool, and so the shuffle result for a given seed, independent of file
        // order.
        ordered.sort(String::compareTo);
        return ordered;
    }

    /**
     * Lays out slots in row-major order and maps each slot's original items to their substitutes
     * through makeSlot. It then merges slots that take the same item set into counted groups. Any
     * malformed recipe throws instead of being skipped.
     */
    private static RecipeDef parseRecipe(
            String id,
            Map<String, Object> recipe,
            boolean shaped,
            Resolver resolver,
            Map<String, String> inverse) throws IOException {
        ArrayList<SlotDef> slots = new ArrayList<>();
        int width;
        int height;
        if (shaped) {
            List<Object> pattern = MiniJson.array(recipe.get("pattern"));
            Map<String, Object> keyMap = MiniJson.object(recipe.get("key"));
            if (pattern == null || keyMap == null) {
                throw new IllegalStateException("shaped recipe lacks pattern/key: " + id);
            }
            ArrayList<String> rows = new ArrayList<>();
            width = 0;
            for (Object value : pattern) {
                String row = MiniJson.string(value);
                if (row == null) {
                    throw new IllegalStateException("non-string shaped row in " + id);
                }
                rows.add(row);
                // The grid width is the longest row. For example, the pattern ["##", "#"] gives
                // width 2 and height 2, and the second row is padded with one blank slot.
                width = Math.max(width, row.length());
            }
            height = rows.size();
            for (String row : rows) {
                for (int x = 0; x < width; x++) {
                    // Short rows are padded with blank slots up to the widest row.
                    char symbol = x < row.length() ? row.charAt(x) : ' ';
                    if (symbol == ' ') {
                        slots.add(SlotDef.blank());
                        continue;
                    }
                    // Each non-space symbol must have a key entry, and its ingredient is resolved
                    // to the full item set, with tags expanded.
                    Object ingredient = keyMap.get(String.valueOf(symbol));
                    if (ingredient == null) {
                        throw new IllegalStateException("missing shaped key '" + symbol + "' in " + id);
                    }
                    slots.add(makeSlot(resolver.resolveIngredient(ingredient), inverse, id));
                }
            }
        } else {
            List<Object> ingredients = MiniJson.array(recipe.get("ingredients"));
            if (ingredients == null) {
                throw new IllegalStateException("shapeless recipe lacks ingredients: " + id);
            }
            // Shapeless layouts use at most 3 columns and round the rows up. With 4 ingredients,
            // width is min(3, 4) = 3 and height is (4 + 2) / 3 = 2. With no ingredients, width is
            // 1 and height is 0, and the empty-group check below then rejects the recipe.
            width = Math.min(3, Math.max(1, ingredients.size()));
            height = (ingredients.size() + 2) / 3;
            for (Object ingredient : ingredients) {
                slots.add(makeSlot(resolver.resolveIngredient(ingredient), inverse, id));
            }
        }

        // Slots with the same original item set merge into one group whose count is the number of
        // such slots. For example, a row of three identical planks slots becomes one group with
        // count 3 and slotIndexes [0, 1, 2].
        LinkedHashMap<String, GroupBuilder> grouped = new LinkedHashMap<>();
        for (int i = 0; i < slots.size(); i++) {
            SlotDef slot = slots.get(i);
            if (slot.empty()) continue;
            // makeSlot sorts the originals, so equal sets give equal keys. The NUL separator keeps
            // different lists from joining into the same string.
            String key = String.join("\0", slot.originals());
            GroupBuilder builder = grouped.computeIfAbsent(
                    key, ignored -> new GroupBuilder(slot.originals(), slot.substitutes()));
            builder.count++;
            builder.slotIndexes.add(i);
        }
        ArrayList<IngredientGroup> groups = new ArrayList<>();
        for (GroupBuilder builder : grouped.values()) {
            groups.add(new IngredientGroup(
                    builder.originals, builder.substitutes, builder.count, List.copyOf(builder.slotIndexes)));
        }
        // A pattern made only of spaces has no groups and is rejected here.
        if (groups.isEmpty()) {
            throw new IllegalStateException("crafting recipe has no concrete ingredients: " + id);
        }

        Map<String, Object> result = MiniJson.object(recipe.get("result"));
        if (result == null) {
            throw new IllegalStateException("crafting recipe lacks result object: " + id);
        }
        // The output is read from "id", falling back to "item".
        String output = MiniJson.string(result.get("id"));
        if (output == null) {
            output = MiniJson.string(result.get("item"));
        }
        if (output == null || output.isBlank()) {
            throw new IllegalStateException("crafting recipe lacks output ID: " + id);
        }
        // A missing count defaults to 1, and zero or negative counts are raised to 1, so later
        // per-output divisions never divide by zero.
        int outputCount = Math.max(1, MiniJson.integer(result.get("count"), 1));
        String category = MiniJson.string(recipe.get("category"));
        if (category == null) category = "misc";
        // Crafting recipes are always marked transformed and given the "crafting" station, which
        // sends them into the reverse index and the swap-aware parts of the difficulty analysis.
        return new RecipeDef(
                id, shaped, width, height, List.copyOf(slots), List.copyOf(groups),
                output, outputCount, category, "crafting", true);
    }

    /**
     * Turns cooking, stonecutting and smithing-transform recipes into one-row recipes whose inputs
     * are not swapped. Each input becomes its own slot and group, with identical originals and
     * substitutes. Other types return null.
     */
    private static RecipeDef parseProcessingRecipe(
            String id,
            Map<String, Object> recipe,
            String type,
            Resolver resolver) throws IOException {
        ArrayList<Object> ingredientObjects = new ArrayList<>();
        String station;
        if ("minecraft:smelting".equals(type)
                || "minecraft:blasting".equals(type)
                || "minecraft:smoking".equals(type)
                || "minecraft:campfire_cooking".equals(type)) {
            // All four cooking types are grouped by category: "food" recipes go to "smoker", and
            // everything else goes to "blast_furnace".
            station = "food".equals(MiniJson.string(recipe.get("category")))
                    ? "smoker"
                    : "blast_furnace";
            ingredientObjects.add(recipe.get("ingredient"));
        } else if ("minecraft:stonecutting".equals(type)) {
            station = "stonecutter";
            ingredientObjects.add(recipe.get("ingredient"));
        } else if ("minecraft:smithing_transform".equals(type)) {
            station = "smithing_table";
            ingredientObjects.add(recipe.get("template"));
            ingredientObjects.add(recipe.get("base"));
            ingredientObjects.add(recipe.get("addition"));
        } else {
            return null;
        }

        ArrayList<SlotDef> slots = new ArrayList<>();
        ArrayList<IngredientGroup> groups = new ArrayList<>();
        for (int i = 0; i < ingredientObjects.size(); i++) {
            LinkedHashSet<String> resolved = resolver.resolveIngredient(
                    ingredientObjects.get(i));
            // A missing field such as a smithing template also resolves to an empty set, because
            // resolveIngredient returns nothing for null, so the whole recipe is dropped.
            if (resolved.isEmpty()) return null;
            // The TreeSet sorts the items and removes duplicates before they are frozen into a
            // list.
            List<String> ordered = List.copyOf(new TreeSet<>(resolved));
            slots.add(new SlotDef(ordered, ordered, false));
            groups.add(new IngredientGroup(ordered, ordered, 1, List.of(i)));
        }
        Map<String, Object> result = MiniJson.object(recipe.get("result"));
        if (result == null) return null;
        String output = MiniJson.string(result.get("id"));
        if (output == null) output = MiniJson.string(result.get("item"));
        if (output == null) return null;
        int count = Math.max(1, MiniJson.integer(result.get("count"), 1));
        // Width is the number of inputs and height is 1, and transformed is false, so these
        // recipes never enter the reverse index.
        return new RecipeDef(
                id, false, Math.max(1, slots.size()), 1,
                List.copyOf(slots), List.copyOf(groups), output, count,
                "processing", station, false);
    }

    /**
     * Adds fixed recipes, under their own ID prefix, for farmland growing and cartography-table
     * copying, which have no packaged recipe files. They are marked as processing recipes with
     * unswapped inputs.
     */
    private static void addManualProcessingRecipes(Map<String, RecipeDef> recipes) {
        addTransform(recipes, "farmland_wheat", "farmland", "minecraft:wheat_seeds", "minecraft:wheat", 1);
        addTransform(recipes, "farmland_carrot", "farmland", "minecraft:carrot", "minecraft:carrot", 2);
        addTransform(recipes, "farmland_potato", "farmland", "minecraft:potato", "minecraft:potato", 2);
        addTransform(recipes, "farmland_beetroot", "farmland", "minecraft:beetroot_seeds", "minecraft:beetroot", 1);
        addTransform(recipes, "farmland_pumpkin", "farmland", "minecraft:pumpkin_seeds", "minecraft:pumpkin", 1);
        addTransform(recipes, "farmland_melon", "farmland", "minecraft:melon_seeds", "minecraft:melon", 1);
        addTransform(recipes, "cartography_map", "cartography_table", "minecraft:map", "minecraft:filled_map", 1);
        addTwoInputTransform(recipes, "cartography_clone", "cartography_table", "minecraft:filled_map", "minecraft:map", "minecraft:filled_map", 2);
    }

    /**
     * Builds a one-slot recipe whose original and substitute are the same item. Because put
     * replaces an existing key, calling it twice with the same name keeps only the last recipe.
     */
    private static void addTransform(Map<String, RecipeDef> recipes, String name, String station, String input, String output, int count) {
        SlotDef slot = new SlotDef(List.of(input), List.of(input), false);
        IngredientGroup group = new IngredientGroup(List.of(input), List.of(input), 1, List.of(0));
        recipes.put("mossycanal:" + name, new RecipeDef("mossycanal:" + name, false, 1, 1, List.of(slot), List.of(group), output, count, "processing", station, false));
    }

    /**
     * Same as addTransform, but with two single-item slots at indexes 0 and 1. The two-slot size
     * keeps these recipes out of consolidateProcessingRecipes.
     */
    private static void addTwoInputTransform(Map<String, RecipeDef> recipes, String name, String station, String first, String second, String output, int count) {
        SlotDef firstSlot = new SlotDef(List.of(first), List.of(first), false);
        SlotDef secondSlot = new SlotDef(List.of(second), List.of(second), false);
        IngredientGroup firstGroup = new IngredientGroup(List.of(first), List.of(first), 1, List.of(0));
        IngredientGroup secondGroup = new IngredientGroup(List.of(second), List.of(second), 1, List.of(1));
        recipes.put("mossycanal:" + name, new RecipeDef("mossycanal:" + name, false, 2, 1, List.of(firstSlot, secondSlot), List.of(firstGroup, secondGroup), output, count, "processing", station, false));
    }

    // Merges single-input processing recipes that share station, output and count into one recipe.
    private static void consolidateProcessingRecipes(Map<String, RecipeDef> recipes) {
        LinkedHashMap<String, ArrayList<RecipeDef>> families = new LinkedHashMap<>();
        for (RecipeDef recipe : recipes.values()) {
            // Transformed and crafting-station recipes are never merged, only processing ones.
            if (recipe.transformed() || "crafting".equals(recipe.station())) continue;
            if (recipe.slots().size() != 1 || recipe.groups().size() != 1) continue;
            // Recipes with the same station, output ID and output count form one family. For
            // example, two cooking recipes that each yield one ingot at "blast_furnace" share a
            // key.
            String key = recipe.station() + "\0" + recipe.outputId() + "\0" + recipe.outputCount();
            families.computeIfAbsent(key, ignored -> new ArrayList<>()).add(recipe);
        }
        for (ArrayList<RecipeDef> family : families.values()) {
            // A recipe that is alone in its family is left unchanged.
            if (family.size() < 2) continue;
            TreeSet<String> inputs = new TreeSet<>();
            for (RecipeDef recipe : family) inputs.addAll(recipe.groups().get(0).substitutes());
            // If every family member accepts only the same single item, the recipes are exact
            // duplicates: the first keeps its ID and the rest are removed.
            if (inputs.size() < 2) {
                for (int i = 1; i < family.size(); i++) recipes.remove(family.get(i).id());
                continue;
            }
            RecipeDef first = family.get(0);
            List<String> ordered = List.copyOf(inputs);
            // For station "blast_furnace", output ":iron_ingot" and count 1, the merged ID ends in
            // "merged/blast_furnace/iron_ingot/x1"; only the part of the output ID after the first
            // colon is used.
            String id = "mossycanal:merged/" + first.station() + "/" + first.outputId().substring(first.outputId().indexOf(':') + 1) + "/x" + first.outputCount();
            // The merged recipe has one slot that accepts the sorted union of all members' inputs,
            // and it takes its category from the first member.
            RecipeDef merged = new RecipeDef(id, false, 1, 1, List.of(new SlotDef(ordered, ordered, false)), List.of(new IngredientGroup(ordered, ordered, 1, List.of(0))), first.outputId(), first.outputCount(), first.category(), first.station(), false);
            // The members are removed before the merged recipe is put, so the merged recipe lands
            // at the end of the map's iteration order.
            for (RecipeDef recipe : family) recipes.remove(recipe.id());
            recipes.put(id, merged);
        }
    }

    /**
     * Gives the cost of obtaining an item without any recipe. An exact table by path is checked
     * first, then suffix and substring rules in a fixed order, with 8.50 as the fallback. Costs of
     * 98 or more count as unobtainable in the relaxation passes, so 99 marks items that recipes
     * cannot use.
     */
    private static double baselineAcquisitionCost(String itemId) {
        if (itemId == null || itemId.isBlank()) return 99.0;
        // Only the part after the first colon is used. With no colon, indexOf returns -1 and
        // substring(0) keeps the whole ID.
        String path = itemId.substring(itemId.indexOf(':') + 1);
        Double exact = Map.ofEntries(
                Map.entry("air", 0.0),
                Map.entry("crafting_table", 2.4), Map.entry("furnace", 2.8), Map.entry("stonecutter", 4.2),
                Map.entry("smithing_table", 5.2), Map.entry("cartography_table", 3.8),
                Map.entry("wooden_pickaxe", 4.8), Map.entry("stone_pickaxe", 4.9), Map.entry("iron_pickaxe", 5.4), Map.entry("diamond_pickaxe", 7.2),
                Map.entry("diamond_sword", 6.8), Map.entry("shield", 4.8), Map.entry("bucket", 5.2), Map.entry("flint_and_steel", 4.8),
                Map.entry("bow", 3.8), Map.entry("arrow", 1.1), Map.entry("golden_apple", 5.8),
                Map.entry("ender_eye", 99.0), Map.entry("dirt", 0.18), Map.entry("grass_block", 0.22),
                Map.entry("cobblestone", 0.65), Map.entry("stone", 0.85), Map.entry("sand", 0.28), Map.entry("gravel", 0.35), Map.entry("clay_ball", 0.55), Map.entry("flint", 0.75),
                Map.entry("coal", 0.95), Map.entry("charcoal", 1.25), Map.entry("raw_iron", 1.35), Map.entry("iron_ingot", 1.9),
                Map.entry("raw_copper", 0.95), Map.entry("copper_ingot", 1.35), Map.entry("raw_gold", 2.1), Map.entry("gold_ingot", 2.55),
                Map.entry("redstone", 1.25), Map.entry("lapis_lazuli", 1.35), Map.entry("diamond", 3.55), Map.entry("emerald", 2.85),
                Map.entry("obsidian", 3.15), Map.entry("ancient_debris", 5.9), Map.entry("netherite_scrap", 6.2), Map.entry("netherite_ingot", 7.2),
                Map.entry("stick", 0.45), Map.entry("string", 1.0), Map.entry("leather", 1.1), Map.entry("bone", 0.85),
                Map.entry("gunpowder", 1.4), Map.entry("slime_ball", 2.2), Map.entry("ender_pearl", 3.1), Map.entry("blaze_rod", 3.65),
                Map.entry("ghast_tear", 4.2), Map.entry("magma_cream", 2.9), Map.entry("quartz", 1.55), Map.entry("glowstone_dust", 1.7),
                Map.entry("echo_shard", 7.8), Map.entry("disc_fragment_5", 7.5), Map.entry("nether_star", 9.2), Map.entry("elytra", 8.8),
                Map.entry("dragon_breath", 8.3), Map.entry("shulker_shell", 7.4), Map.entry("heart_of_the_sea", 7.1), Map.entry("nautilus_shell", 4.6),
                Map.entry("totem_of_undying", 7.7), Map.entry("trial_key", 4.8), Map.entry("ominous_trial_key", 6.5),
                Map.entry("breeze_rod", 5.2), Map.entry("heavy_core", 8.2),
                Map.entry("wheat_seeds", 0.25), Map.entry("wheat", 0.65), Map.entry("carrot", 0.85), Map.entry("potato", 0.85),
                Map.entry("beetroot_seeds", 0.65), Map.entry("beetroot", 0.9), Map.entry("melon_seeds", 1.35), Map.entry("pumpkin_seeds", 1.2),
                Map.entry("sugar_cane", 0.7), Map.entry("bamboo", 0.8), Map.entry("cactus", 0.65), Map.entry("kelp", 0.55),
                Map.entry("egg", 0.75), Map.entry("feather", 0.8), Map.entry("rotten_flesh", 0.55), Map.entry("spider_eye", 1.05),
                Map.entry("ink_sac", 1.0), Map.entry("honeycomb", 1.15), Map.entry("prismarine_shard", 2.35), Map.entry("prismarine_crystals", 2.75)
        ).get(path);
        if (exact != null) return exact;
        // The rules are order-dependent. For example, "deepslate_diamond_ore" matches the
        // deepslate rule and gets 1.15 before the ore rule below is reached.
        if (path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_stem") || path.endsWith("_hyphae")) return 0.30;
        if (path.endsWith("_planks")) return 0.55;
        if (path.endsWith("_sapling") || path.endsWith("_leaves") || path.endsWith("_flower") || path.endsWith("_tulip")) return 0.55;
        if (path.endsWith("_bed")) return 2.10;
        if (path.endsWith("_wool")) return 1.20;
        if (path.endsWith("_dye")) return 1.00;
        if (path.contains("terracotta")) return 1.55;
        if (path.contains("concrete_powder")) return 1.65;
        // Exact entries such as the prismarine shard are matched first and keep their own values;
        // only other coral or prismarine paths get 2.50 here.
        if (path.contains("coral") || path.contains("prismarine")) return 2.50;
        if (path.contains("deepslate") || path.contains("blackstone") || path.contains("basalt")) return 1.15;
        if (path.endsWith("_ore")) {
            if (path.contains("diamond") || path.contains("emerald")) return 4.10;
            if (path.contains("gold")) return 2.60;
            return 1.55;
        }
        if (path.contains("music_disc") || path.contains("banner_pattern") || path.contains("pottery_sherd")) return 5.60;
        if (path.contains("smithing_template")) return path.contains("netherite_upgrade") ? 6.80 : 6.10;
        if (path.contains("spawn_egg") || path.contains("command_block") || path.contains("structure_block")) return 99.0;
        // The fallback of 8.50 is below the 98 cutoff, so unknown items stay usable as recipe
        // inputs, but at a high cost.
        return 8.50;
    }

    /**
     * Each entry has an item, a weight used both in the score and as the importance of
     * contributions, and a stage label. A new list is built on every call.
     */
    private static List<MilestoneDef> difficultyMilestoneDefinitions() {
        return List.of(
                new MilestoneDef("minecraft:crafting_table", 5.0, "First night"),
                new MilestoneDef("minecraft:wooden_pickaxe", 2.4, "First tools"),
                new MilestoneDef("minecraft:stone_pickaxe", 4.2, "Stone age"),
                new MilestoneDef("minecraft:furnace", 4.5, "Smelting"),
                new MilestoneDef("minecraft:torch", 2.4, "First night"),
                new MilestoneDef("minecraft:white_bed", 2.0, "First night"),
                new MilestoneDef("minecraft:bread", 1.2, "Food security"),
                new MilestoneDef("minecraft:shield", 2.6, "Early safety"),
                new MilestoneDef("minecraft:iron_pickaxe", 5.0, "Iron age"),
                new MilestoneDef("minecraft:bucket", 4.2, "Iron age"),
                new MilestoneDef("minecraft:flint_and_steel", 3.2, "Nether access"),
                new MilestoneDef("minecraft:diamond_pickaxe", 4.0, "Nether access"),
                new MilestoneDef("minecraft:obsidian", 3.2, "Nether access"),
                new MilestoneDef("minecraft:bow", 1.5, "Combat"),
                new MilestoneDef("minecraft:arrow", 0.55, "Combat"),
                new MilestoneDef("minecraft:blaze_rod", 5.2, "End progression"),
                new MilestoneDef("minecraft:ender_pearl", 5.2, "End progression"),
                new MilestoneDef("minecraft:ender_eye", 6.0, "Stronghold"),
                new MilestoneDef("minecraft:diamond_sword", 1.4, "Dragon fight"),
                new MilestoneDef("minecraft:golden_apple", 0.8, "Dragon fight")
        );
    }

    /**
     * Finds the cheapest way to obtain every relevant item under the swap, then turns weighted
     * milestone costs into a score. It also traces which substitutions along the chosen routes
     * raise or lower the cost relative to the unswapped reference.
     */
    private static DifficultyAnalysis calculateDifficulty(
            Map<String, String> actsAs,
            Map<String, String> inverse,
            Map<String, RecipeDef> recipes) {
        // The universe covers pool items, their targets, every recipe output and substitute, and
        // each milestone item, so every item the passes look up starts with a baseline value.
        LinkedHashSet<String> universe = new LinkedHashSet<>();
        universe.addAll(actsAs.keySet());
        universe.addAll(actsAs.values());
        for (RecipeDef recipe : recipes.values()) {
            universe.add(recipe.outputId());
            for (IngredientGroup group : recipe.groups()) universe.addAll(group.substitutes());
        }
        for (MilestoneDef milestone : difficultyMilestoneDefinitions()) universe.add(milestone.itemId());

        HashMap<String, Double> best = new HashMap<>();
        HashMap<String, AcquisitionChoice> bestChoice = new HashMap<>();
        for (String item : universe) {
            double baseline = baselineAcquisitionCost(item);
            best.put(item, baseline);
            // A baseline choice has no recipe and depth 0, which the milestones report as a bypass
            // that does not use crafting.
            bestChoice.put(item, new AcquisitionChoice(null, List.of(), baseline, 0));
        }

        // Relax recipe costs until no cheaper route is found or the pass limit is reached.
        for (int pass = 0; pass < 96; pass++) {
            boolean changed = false;
            for (RecipeDef recipe : recipes.values()) {
                double cost = stationDifficultyCost(recipe.station());
                ArrayList<String> chosen = new ArrayList<>();
                boolean feasible = true;
                for (IngredientGroup group : recipe.groups()) {
                    String bestItem = null;
                    // Starting at 99 means an option costing 99 or more is never picked. Options
                    // between 98 and 99 are picked, but the check below then rejects them.
                    double bestInput = 99.0;
                    for (String option : group.substitutes()) {
                        double candidate = best.getOrDefault(option, baselineAcquisitionCost(option));
                        if (candidate < bestInput) {
                            bestInput = candidate;
                            bestItem = option;
                        }
                    }
                    // A group with no usable option makes the whole recipe infeasible for this
                    // pass. It may become feasible in a later pass once its inputs get cheaper.
                    if (bestItem == null || bestInput >= 98.0) {
                        feasible = false;
                        break;
                    }
                    chosen.add(bestItem);
                    cost += bestInput * Math.max(1, group.count());
                }
                if (!feasible) continue;
                double complexity = 0.08 * Math.max(0, recipe.groups().size() - 1);
                double perOutput = (cost + complexity) / Math.max(1, recipe.outputCount());
                String output = recipe.outputId();
                double previous = best.getOrDefault(output, 99.0);
                // The 1e-9 margin means only real improvements are recorded, so floating-point
                // noise cannot keep flipping a value and hold off the early stop.
                if (perOutput + 1.0e-9 < previous) {
                    // Depth is one more than the deepest chosen input's depth at the time of the
                    // update, counting baseline inputs as 0.
                    int depth = 1;
                    for (String chosenInput : chosen) {
                        AcquisitionChoice child = bestChoice.getOrDefault(chosenInput, AcquisitionChoice.EMPTY);
                        depth = Math.max(depth, child.depth() + 1);
                    }
                    best.put(output, perOutput);
                    bestChoice.put(
                            output,
                            new AcquisitionChoice(
                                    recipe,
                                    List.copyOf(chosen),
                                    stationDifficultyCost(recipe.station()),
                                    depth));
                    changed = true;
                }
            }
            // The loop stops as soon as a full pass changes nothing, and the cap of 96 passes
            // bounds its running time.
            if (!changed) break;
        }

        Map<String, Double> reference = solveReferenceCosts(universe, recipes);
        ArrayList<DifficultyMilestone> milestones = new ArrayList<>();
        double weightedScore = 0.0;
        double weightSum = 0.0;
        double hardest = 0.0;
        for (MilestoneDef definition : difficultyMilestoneDefinitions()) {
            // Each milestone's cost is capped at 12, so a single unobtainable item cannot outweigh
            // the rest of the score.
            double cost = Math.min(
                    12.0,
                    best.getOrDefault(definition.itemId(), 12.0));
            // Costs map onto a log scale: cost 9 gives log(10) / log(10) = 1.0, cost 0.5 gives
            // about 0.176, and anything above 9 is capped at 1.
            double normalized = Math.min(1.0, Math.log1p(cost) / Math.log(10.0));
            weightedScore += definition.weight() * normalized;
            weightSum += definition.weight();
            hardest = Math.max(hardest, normalized);
            AcquisitionChoice choice = bestChoice.getOrDefault(
                    definition.itemId(),
                    AcquisitionChoice.EMPTY);
            // The method is the chosen recipe's station, or the bypass label when the baseline
            // cost was never beaten.
            String method = choice.recipe() == null
                    ? "non-crafting bypass"
                    : choice.recipe().station();
            milestones.add(new DifficultyMilestone(
                    definition.itemId(),
                    definition.stage(),
                    definition.weight(),
                    cost,
                    method,
                    choice.depth()));
        }
        // The 0.5 fallback only applies when the weights sum to zero; the fixed definitions sum to
        // 64.55.
        double normalizedScore = weightSum == 0.0 ? 0.5 : weightedScore / weightSum;
        // The base mixes the weighted mean with the single hardest milestone. It then maps
        // linearly so that 0.43 gives 0 and about 0.885 gives 10; for example, a base of 0.6 gives
        // (0.6 - 0.43) × 22 = 3.74.
        double base = 0.78 * normalizedScore + 0.22 * hardest;
        double score = Math.max(0.0, Math.min(10.0, (base - 0.43) * 22.0));

        // Contributions are keyed by "substitute|original", so the same substitution reached from
        // different milestones or recipes adds to one entry.
        HashMap<String, ContributionAccumulator> contributions = new HashMap<>();
        for (MilestoneDef definition : difficultyMilestoneDefinitions()) {
            // Each milestone starts with a fresh path set, so a shared subtree is traced once for
            // every milestone that reaches it, adding that milestone's weight each time.
            traceDifficulty(
                    definition.itemId(),
                    definition.weight(),
                    recipes,
                    bestChoice,
                    best,
                    reference,
                    contributions,
                    new HashSet<>());
        }
        ArrayList<DifficultyContribution> output = new ArrayList<>();
        // Raw impacts are scaled by 2.40 divided by the weight sum and clamped to ±2.5. With the
        // fixed weights, the scale is about 0.0372, so a raw impact of 45 becomes about 1.67.
        // Entries whose magnitude is below 0.001 are dropped.
        double normalizationScale = weightSum <= 0.0 ? 0.0 : 2.40 / weightSum;
        for (ContributionAccumulator value : contributions.values()) {
            double impact = Math.max(
                    -2.50,
                    Math.min(2.50, value.rawImpact() * normalizationScale));
            if (Math.abs(impact) < 0.001) continue;
            output.add(new DifficultyContribution(
                    value.source(),
                    value.conceptual(),
                    value.importance(),
                    value.acquisitionCost(),
                    value.routePenalty(),
                    impact));
        }
        // Contributions are sorted by magnitude, largest first, with ties broken by the original
        // item ID so the order stays deterministic.
        output.sort(Comparator
                .comparingDouble((DifficultyContribution value) -> Math.abs(value.scoreImpact()))
                .reversed()
                .thenComparing(DifficultyContribution::conceptualItem));
        // Milestones are sorted by weight times capped cost, highest first; List.sort is stable,
        // so ties keep their definition order.
        milestones.sort(Comparator.comparingDouble(DifficultyMilestone::weightedCost).reversed());
        return new DifficultyAnalysis(score, List.copyOf(output), List.copyOf(milestones));
    }

    // Costs as if the swap were absent: transformed recipes are priced with their original ingredients.
    private static Map<String, Double> solveReferenceCosts(
            Set<String> universe,
            Map<String, RecipeDef> recipes) {
        // This uses the same relaxation, cutoffs and tolerance as calculateDifficulty but tracks
        // no choices or depths. Non-transformed recipes are priced the same way in both.
        HashMap<String, Double> result = new HashMap<>();
        for (String item : universe) result.put(item, baselineAcquisitionCost(item));
        for (int pass = 0; pass < 96; pass++) {
            boolean changed = false;
            for (RecipeDef recipe : recipes.values()) {
                double cost = stationDifficultyCost(recipe.station());
                boolean feasible = true;
                for (IngredientGroup group : recipe.groups()) {
                    List<String> options = recipe.transformed()
                            ? group.originals()
                            : group.substitutes();
                    double bestOption = 99.0;
                    for (String option : options) {
                        bestOption = Math.min(
                                bestOption,
                                result.getOrDefault(option, baselineAcquisitionCost(option)));
                    }
                    if (bestOption >= 98.0) {
                        feasible = false;
                        break;
                    }
                    cost += bestOption * Math.max(1, group.count());
                }
                if (!feasible) continue;
                double perOutput = (cost + 0.08 * Math.max(0, recipe.groups().size() - 1))
                        / Math.max(1, recipe.outputCount());
                double previous = result.getOrDefault(recipe.outputId(), 99.0);
                if (perOutput + 1.0e-9 < previous) {
                    result.put(recipe.outputId(), perOutput);
                    changed = true;
                }
            }
            if (!changed) break;
        }
        return result;
    }

    /**
     * Walks down the chosen recipe inputs from an item, depth first. For every transformed group
     * on the way, it records how much the chosen substitute costs compared with the original it
     * replaces, weighted by the milestone and the group count.
     */
    private static void traceDifficulty(
            String item,
            double weight,
            Map<String, RecipeDef> recipes,
            Map<String, AcquisitionChoice> choices,
            Map<String, Double> best,
            Map<String, Double> reference,
            Map<String, ContributionAccumulator> output,
            Set<String> path) {
        // If the item is already on the current path, the walk returns, which stops recursion
        // around recipe cycles. Items are removed again on exit, so sibling branches can visit
        // them.
        if (!path.add(item)) return;
        AcquisitionChoice choice = choices.get(item);
        // Baseline items end the walk; the path entry is removed before returning so it does not
        // block other branches.
        if (choice == null || choice.recipe() == null) {
            path.remove(item);
            return;
        }
        RecipeDef recipe = choice.recipe();
        // The loop is bounded by both sizes; for a feasible choice, chosen holds exactly one input
        // per group in group order.
        for (int i = 0; i < recipe.groups().size() && i < choice.inputs().size(); i++) {
            IngredientGroup group = recipe.groups().get(i);
            String input = choice.inputs().get(i);
            double acquisitionCost = best.getOrDefault(
                    input,
                    baselineAcquisitionCost(input));
            double requiredCount = Math.max(1, group.count());
            if (recipe.transformed()) {
                // makeSlot builds substitutes[i] as the inverse of originals[i], so the
                // substitute's position names the original it stands for. For example, with
                // originals [a, b] and the chosen input inverse(b), the conceptual item is b. If
                // the substitute is not found, the first original is used.
                int inputIndex = group.substitutes().indexOf(input);
                String conceptual = inputIndex >= 0 && inputIndex < group.originals().size()
                        ? group.originals().get(inputIndex)
                        : group.originals().get(0);
                String key = input + "|" + conceptual;
                ContributionAccumulator current = output.get(key);
                // The penalty is the substitute's swapped cost minus the original's reference
                // cost, clamped to ±8. For example, a substitute at 3.55 replacing an original
                // with reference cost 0.55 gives 3.0; with weight 5 and count 3, the raw impact is
                // 45.
                double knowledgePenalty = Math.max(
                        -8.0,
                        Math.min(
                                8.0,
                                acquisitionCost - reference.getOrDefault(
                                        conceptual,
                                        baselineAcquisitionCost(conceptual))));
                double rawImpact = weight * requiredCount * knowledgePenalty;
                // The first encounter fixes the reported acquisition cost and route penalty. Later
                // encounters only add importance and raw impact.
                if (current == null) {
                    output.put(key, new ContributionAccumulator(
                            input,
                            conceptual,
                            weight,
                            acquisitionCost,
                            choice.stationPenalty(),
                            rawImpact));
                } else {
                    output.put(key, current.add(weight, rawImpact));
                }
            }
            // The walk recurses into every chosen input, transformed or not, passing the milestone
            // weight unchanged rather than multiplied by the group count.
            traceDifficulty(
                    input,
                    weight,
                    recipes,
                    choices,
                    best,
                    reference,
                    output,
                    path);
        }
        path.remove(item);
    }

    /**
     * A null or unknown station costs 0.25; every station cost is positive, so each recipe step
     * adds some cost.
     */
    private static double stationDifficultyCost(String station) {
        return switch (station == null ? "" : station) {
            case "crafting" -> 0.12;
            case "blast_furnace", "smoker" -> 0.32;
            case "stonecutter" -> 0.18;
            case "smithing_table" -> 0.65;
            case "farmland" -> 0.55;
            case "cartography_table" -> 0.20;
            default -> 0.25;
        };
    }

    /**
     * Sorts the originals and maps each one through inverse, so the substitute at each index is
     * the item that acts as the original at the same index. traceDifficulty relies on this
     * alignment, which is why the substitute list is left in that order rather than sorted. An
     * empty set, or an original outside the mapping, throws.
     */
    private static SlotDef makeSlot(Collection<String> originals, Map<String, String> inverse, String recipeId) {
        if (originals == null || originals.isEmpty()) {
            throw new IllegalStateException("ingredient resolved to no items in " + recipeId);
        }
        TreeSet<String> sorted = new TreeSet<>(originals);
        ArrayList<String> substitutes = new ArrayList<>(sorted.size());
        for (String item : sorted) {
            String inverseItem = inverse.get(item);
            if (inverseItem == null) {
                throw new IllegalStateException("no inverse identity for " + item + " in " + recipeId);
            }
            substitutes.add(inverseItem);
        }
        return new SlotDef(List.copyOf(sorted), List.copyOf(substitutes), false);
    }

    /**
     * Feeds each pair as key bytes, a zero byte, value bytes and a newline, so different pairings
     * cannot produce the same byte stream. The first 8 bytes of the digest are printed as 16
     * lowercase hex characters using Locale.ROOT.
     */
    private static String mappingFingerprint(Map<String, String> actsAs) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Map.Entry<String, String> entry : actsAs.entrySet()) {
            digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(entry.getValue().getBytes(StandardCharsets.UTF_8));
            digest.update((byte) '\n');
        }
        byte[] hash = digest.digest();
        StringBuilder builder = new StringBuilder(16);
        for (int i = 0; i < 8; i++) {
            builder.append(String.format(Locale.ROOT, "%02x", hash[i]));
        }
        return builder.toString();
    }

    // Sattolo's shuffle yields a single cycle, so no element stays in its own position.
    private static void sattolo(List<String> values, SplittableRandom random) {
        // Drawing j from [0, i) rather than [0, i] is what makes this Sattolo's variant instead of
        // Fisher–Yates. For example, for three items, index 2 always swaps with 0 or 1.
        for (int i = values.size() - 1; i > 0; i--) {
            int j = random.nextInt(i);
            String temporary = values.get(i);
            values.set(i, values.get(j));
            values.set(j, temporary);
        }
    }

    /**
     * Reads every file under root ending in suffix from wherever the class was loaded: a directory
     * of class files, walked on disk, or a jar, scanned entry by entry. Both branches give
     * '/'-separated paths relative to root and sort them, so callers see the same order either
     * way.
     */
    private static List<ResourceFile> listResourceFiles(String root, String suffix) throws Exception {
        Path source = Paths.get(CodexData.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ArrayList<ResourceFile> result = new ArrayList<>();
        if (Files.isDirectory(source)) {
            Path base = source.resolve(root);
            // A missing root returns an empty list rather than throwing; baseInput turns that into
            // an IOException.
            if (!Files.isDirectory(base)) return result;
            try (Stream<Path> stream = Files.walk(base)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.toString().endsWith(suffix))
                        .forEach(path -> {
                            try {
                                String relative = base.relativize(path)
                                        .toString().replace(File.separatorChar, '/');
                                result.add(new ResourceFile(
                                        relative,
                                        Files.readString(path, StandardCharsets.UTF_8)));
                            } catch (IOException exception) {
                                // The stream lambda cannot throw a checked exception, so the
                                // IOException is wrapped here and unwrapped below to keep the
                                // method's checked-exception contract.
                                throw new UncheckedIOException(exception);
                            }
                        });
            } catch (UncheckedIOException exception) {
                throw exception.getCause();
            }
        } else {
            try (JarFile jar = new JarFile(source.toFile())) {
                String prefix = root + "/";
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.isDirectory()) continue;
                    // Only entries under root followed by a slash match, so a sibling folder whose
                    // name merely starts with root is ignored.
                    if (!entry.getName().startsWith(prefix)) continue;
                    if (!entry.getName().endsWith(suffix)) continue;
                    // Each entry's stream is closed before the next entry is read.
                    try (InputStream stream = jar.getInputStream(entry)) {
                        result.add(new ResourceFile(
                                entry.getName().substring(prefix.length()),
                                new String(stream.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
            }
        }
        result.sort(Comparator.comparing(ResourceFile::relativePath));
        return result;
    }

    private static String stripJsonSuffix(String path) {
        // Strips ".json" from the end only; any other path is returned unchanged.
        return path.endsWith(".json") ? path.substring(0, path.length() - 5) : path;
    }

    public long seed() { return seed; }
    public Map<String, String> actsAs() { return actsAs; }
    public Map<String, String> inverse() { return inverse; }
    public Map<String, RecipeDef> recipes() { return recipes; }
    /**
     * Unknown or non-substitute items get an empty list rather than null.
     */
    public List<String> recipesForSubstitute(String itemId) {
        return recipesBySubstitute.getOrDefault(itemId, List.of());
    }
    /**
     * Scans every recipe in map order, including processing, manual and merged ones; null or blank
     * IDs give an empty list.
     */
    public List<String> recipesForOutput(String itemId) {
        if (itemId == null || itemId.isBlank()) return List.of();
        ArrayList<String> result = new ArrayList<>();
        for (RecipeDef recipe : recipes.values()) {
            if (itemId.equals(recipe.outputId())) result.add(recipe.id());
        }
        return List.copyOf(result);
    }
    /**
     * Returns the sorted union of pool items and every non-blank recipe output, without
     * duplicates.
     */
    public List<String> catalogItems() {
        TreeSet<String> items = new TreeSet<>(actsAs.keySet());
        for (RecipeDef recipe : recipes.values()) {
            if (recipe.outputId() != null && !recipe.outputId().isBlank()) {
                items.add(recipe.outputId());
            }
        }
        return List.copyOf(items);
    }
    public boolean isCraftableOutput(String itemId) {
        return !recipesForOutput(itemId).isEmpty();
    }
    public boolean isMappedIngredient(String itemId) { return actsAs.containsKey(itemId); }
    /**
     * Returns null for items outside the ingredient pool.
     */
    public String actsAs(String itemId) { return actsAs.get(itemId); }
    public String fingerprint() { return fingerprint; }
    public int ingredientCount() { return actsAs.size(); }
    public int recipeCount() { return recipes.size(); }
    public double difficultyScore() { return difficultyScore; }
    public List<DifficultyContribution> difficultyContributions() { return difficultyContributions; }
    public List<DifficultyMilestone> difficultyMilestones() { return difficultyMilestones; }

    /**
     * Blank slots mark padded or space cells and have empty lists. In crafting slots, originals
     * are the sorted recipe items and substitutes[i] is the item that acts as originals[i]; in
     * processing slots the two lists are the same.
     */
    public record SlotDef(List<String> originals, List<String> substitutes, boolean empty) {
        static SlotDef blank() { return new SlotDef(List.of(), List.of(), true); }
    }
    /**
     * count is the number of slots sharing this original set, and slotIndexes lists their
     * positions, in row-major order for shaped recipes.
     */
    public record IngredientGroup(List<String> originals, List<String> substitutes, int count, List<Integer> slotIndexes) {}
    /**
     * For shaped recipes, slots has width × height entries in row-major order. Shapeless and
     * processing recipes hold one slot per ingredient. transformed is true only for parsed
     * crafting recipes.
     */
    public record RecipeDef(
            String id,
            boolean shaped,
            int width,
            int height,
            List<SlotDef> slots,
            List<IngredientGroup> groups,
            String outputId,
            int outputCount,
            String category,
            String station,
            boolean transformed) {}
    /**
     * Parsed recipes keyed by relative path, parsed tags keyed by path without suffix, and the
     * sorted ingredient pool.
     */
    private record BaseInput(
            Map<String, Object> parsedRecipes,
            Map<String, Object> parsedTags,
            List<String> pool) {}

    /**
     * sourceItem is the substitute and conceptualItem is the original it replaces. importance is
     * the sum of milestone weights that reached this pair, and scoreImpact is the scaled, clamped
     * raw impact.
     */
    public record DifficultyContribution(
            String sourceItem,
            String conceptualItem,
            double importance,
            double acquisitionCost,
            double routePenalty,
            double scoreImpact) {}

    /**
     * acquisitionCost is capped at 12. depth is 0 when no recipe beat the baseline.
     */
    public record DifficultyMilestone(
            String itemId,
            String stage,
            double importance,
            double acquisitionCost,
            String method,
            int depth) {
        public double weightedCost() { return importance * acquisitionCost; }
    }

    private record MilestoneDef(String itemId, double weight, String stage) {}
    private record DifficultyAnalysis(
            double score,
            List<DifficultyContribution> contributions,
            List<DifficultyMilestone> milestones) {}
    /**
     * inputs holds one chosen item per recipe group, in group order; recipe is null for baseline
     * choices.
     */
    private record AcquisitionChoice(
            RecipeDef recipe,
            List<String> inputs,
            double stationPenalty,
            int depth) {
        /**
         * EMPTY is the default for lookups of items with no recorded choice.
         */
        static final AcquisitionChoice EMPTY =
                new AcquisitionChoice(null, List.of(), 0.0, 0);
    }
    private record ContributionAccumulator(
            String source,
            String conceptual,
            double importance,
            double acquisitionCost,
            double routePenalty,
            double rawImpact) {
        /**
         * Returns a new accumulator instead of changing this one; the caller must put it back into
         * the map.
         */
        ContributionAccumulator add(double extraImportance, double extraImpact) {
            return new ContributionAccumulator(
                    source,
                    conceptual,
                    importance + extraImportance,
                    acquisitionCost,
                    routePenalty,
                    rawImpact + extraImpact);
        }
    }

    private record ResourceFile(String relativePath, String text) {}

    /**
     * Mutable while parseRecipe groups slots, then frozen into an IngredientGroup.
     */
    private static final class GroupBuilder {
        final List<String> originals;
        final List<String> substitutes;
        int count;
        final ArrayList<Integer> slotIndexes = new ArrayList<>();
        GroupBuilder(List<String> originals, List<String> substitutes) {
            this.originals = originals;
            this.substitutes = substitutes;
        }
    }

    /**
     * Expands ingredient JSON into item IDs, following nested tags. Resolved tags are cached for
     * the life of this resolver, so each tag file is expanded at most once per resolver.
     */
    private static final class Resolver {
        private final Map<String, Object> tagFiles;
        private final Map<String, Set<String>> cache = new HashMap<>();
        Resolver(Map<String, Object> tagFiles) {
            this.tagFiles = tagFiles;
        }

        /**
         * An array returns the union of its entries. An object can contribute both its "item" and
         * its "tag" expansion. Anything else, including null, gives an empty set.
         */
        LinkedHashSet<String> resolveIngredient(Object raw) throws IOException {
            LinkedHashSet<String> result = new LinkedHashSet<>();
            if (raw == null) return result;
            List<Object> array = MiniJson.array(raw);
            if (array != null) {
                for (Object entry : array) result.addAll(resolveIngredient(entry));
                return result;
            }
            Map<String, Object> object = MiniJson.object(raw);
            if (object == null) return result;
            String directItem = MiniJson.string(object.get("item"));
            if (directItem != null) result.add(directItem);
            String tag = MiniJson.string(object.get("tag"));
            // Each top-level tag starts a fresh cycle-tracking set.
            if (tag != null) result.addAll(resolveTag(tag, new HashSet<>()));
            return result;
        }

        /**
         * Throws on cycles and on tags outside the default namespace, and throws IOException for
         * missing or invalid tag files. Plain string values are required; object values read "id"
         * and "required", with required defaulting to true. Values starting with "#" are expanded
         * as nested tags.
         */
        Set<String> resolveTag(String tagId, Set<String> active) throws IOException {
            // A cache hit returns before the cycle check, so a tag finished earlier is never
            // treated as part of a cycle.
            Set<String> cached = cache.get(tagId);
            if (cached != null) return cached;
            if (!active.add(tagId)) {
                throw new IllegalStateException("cyclic item tag reference: " + tagId);
            }

            // An ID with no colon gets the default namespace; for example, a bare "planks" is
            // looked up by the path "planks".
            String[] parts = tagId.split(":", 2);
            String namespace = parts.length == 2 ? parts[0] : "minecraft";
            String path = parts.length == 2 ? parts[1] : parts[0];
            if (!"minecraft".equals(namespace)) {
                throw new IllegalStateException("unsupported non-vanilla item tag: " + tagId);
            }

            Object tagObject = tagFiles.get(path);
            if (tagObject == null) throw new IOException("missing packaged item tag: " + tagId);
            Map<String, Object> tag = MiniJson.object(tagObject);
            if (tag == null) throw new IOException("invalid packaged item tag: " + tagId);
            LinkedHashSet<String> result = new LinkedHashSet<>();
            List<Object> values = MiniJson.array(tag.get("values"));
            if (values != null) {
                for (Object entry : values) {
                    String id;
                    boolean required;
                    if (entry instanceof String string) {
                        id = string;
                        required = true;
                    } else {
                        Map<String, Object> object = MiniJson.object(entry);
                        if (object == null) continue;
                        id = MiniJson.string(object.get("id"));
                        required = MiniJson.bool(object.get("required"), true);
                    }
                    if (id == null) continue;
                    try {
                        // Nested tags share the active set, so a cycle is detected at any depth.
                        if (id.startsWith("#")) {
                            result.addAll(resolveTag(id.substring(1), active));
                        } else {
                            result.add(id);
                        }
                    } catch (IOException exception) {
                        // Only IOException from a missing or invalid file is tolerated, and only
                        // for optional entries; cycle and namespace errors propagate either way.
                        if (required) throw exception;
                    }
                }
            }
            // The tag leaves the active set before caching, so later references to it reach the
            // cache instead of the cycle check.
            active.remove(tagId);
            Set<String> immutable = Collections.unmodifiableSet(result);
            cache.put(tagId, immutable);
            return immutable;
        }
    }
}
