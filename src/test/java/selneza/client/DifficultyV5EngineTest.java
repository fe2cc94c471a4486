/*
 * Tests the difficulty report generator's command line and DifficultyV5Engine's evaluation of a
 * seed's recipes. The engine must give equal results for equal inputs, block recipes whose station
 * is not proven, reject routes that need their own output, and rank a seed whose Ender Eyes are
 * proven as easier. Small recipe sets are built with recipe() and wrapped by data(), which calls
 * CodexData's private constructor through reflection, so the engine can be tested apart from any
 * real seed.
 */
package selneza.client;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DifficultyV5EngineTest {
    @Test
    void reportWritesEachSeedAndTheSummary(@TempDir Path temp) throws Exception {
        // One seed writes its files under seed_123 in the output directory.
        DifficultyV5ReportGenerator.main(new String[] {"--seed", "123", "--output", temp.resolve("one").toString()});
        DifficultyV5ReportGenerator.main(new String[] {"--count", "2", "--laboratory-seed", "20260504", "--output", temp.resolve("lab").toString()});
        Path seed = temp.resolve("one/seed_123");
        for (String file : List.of("capabilities.csv", "capability_route_steps.csv", "all_items_and_blocks.csv", "coverage.csv")) {
            assertTrue(Files.isRegularFile(seed.resolve(file)), file);
        }
        assertTrue(Files.readString(seed.resolve("REPORT.md")).contains("## " + DifficultyV5Engine.phrase(123L)));
        // Two laboratory seeds give a header line plus two rows, three lines in all.
        assertEquals(3, Files.readAllLines(temp.resolve("lab/laboratory_summary.csv")).size());
        assertTrue(Files.isRegularFile(temp.resolve("lab/README.md")));
        // An unknown flag makes main throw instead of being ignored.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> DifficultyV5ReportGenerator.main(new String[] {"--bogus"}));
        assertEquals("Unknown argument: --bogus", error.getMessage());
    }

    @Test
    void sameSeedGivesTheSameEvaluation() throws Exception {
        DifficultyV5Engine.Evaluation first = DifficultyV5Engine.evaluate(77L);
        // Clearing the cache forces the second evaluation to be computed again rather than
        // returned from the first.
        DifficultyV5Engine.clearCache();
        DifficultyV5Engine.Evaluation second = DifficultyV5Engine.evaluate(77L);
        assertEquals(first.phrase(), second.phrase());
        assertEquals(first.summary(), second.summary());
        assertEquals(first.capabilities(), second.capabilities());
        assertEquals(first.items(), second.items());
        assertEquals(first.executableRecipes(), second.executableRecipes());
    }

    /**
     * Farmland needs a hoe. Without one the recipe is not executable, and wheat, which has no world
     * source of its own, stays unproven instead of getting a fallback cost; a craftable hoe proves both.
     */
    @Test
    void unprovenStationBlocksARecipeAndLeavesItsOutputUnproven() throws Exception {
        // Wheat made from seeds at farmland, with no recipe yet that proves a hoe.
        CodexData.RecipeDef farm = recipe("t:wheat", "farmland", "minecraft:wheat", 1, "minecraft:wheat_seeds");
        DifficultyV5Engine.Evaluation without = DifficultyV5Engine.evaluate(data(farm));
        DifficultyV5Engine.ItemResult wheat = without.items().get("minecraft:wheat");
        assertEquals(0, without.executableRecipes());
        assertFalse(wheat.reachable());
        // Unproven items get a huge effort instead of a finite fallback, so anything above 1e14
        // counts as unreachable here.
        assertTrue(wheat.effortOne() > 1e14);
        assertEquals(DifficultyV5Engine.Phase.UNPROVEN, wheat.phase());

        // A hoe crafted from oak logs proves farmland, so both recipes become executable.
        DifficultyV5Engine.Evaluation with = DifficultyV5Engine.evaluate(data(farm, recipe("t:hoe", "crafting", "minecraft:wooden_hoe", 1, "minecraft:oak_log")));
        assertEquals(2, with.executableRecipes());
        assertTrue(with.items().get("minecraft:wheat").reachable());
        assertEquals("recipe at farmland", with.items().get("minecraft:wheat").acquisitionClass());
    }

    /** Planks that would make more planks need their own output: the route is rejected and counted. */
    @Test
    void routeNeedingItsOwnOutputIsRejectedAsACycle() throws Exception {
        DifficultyV5Engine.Evaluation evaluation = DifficultyV5Engine.evaluate(data(
                recipe("t:planks", "crafting", "minecraft:oak_planks", 4, "minecraft:oak_log"),
                recipe("t:more_planks", "crafting", "minecraft:oak_planks", 4, "minecraft:oak_planks")));
        // The route for more planks that goes through planks is the single rejected cycle, yet
        // both recipes stay executable because planks are also reachable from logs.
        assertEquals(1, evaluation.invalidCycleRoutes());
        assertEquals(2, evaluation.executableRecipes());
        // The best route is the one through logs.
        assertTrue(evaluation.items().get("minecraft:oak_planks").bestRoute().startsWith("Exact recipe t:planks "));
    }

    /**
     * The eye supply weighs most: seed 42's recipes prove the eyes cheaply, and the same recipes without
     * the Eye of Ender one leave them unproven and the seed harder, with another phrase. The seed's phrase is the cheap one.
     */
    @Test
    void unprovenEyesOfEnderMakeTheSeedHarder() throws Exception {
        // Seed 42's own recipes, so the cheap evaluation should match the phrase the seed gets on
        // its own.
        CodexData.RecipeDef[] recipes = CodexData.load(42L).recipes().values().toArray(CodexData.RecipeDef[]::new);
        DifficultyV5Engine.Evaluation cheap = DifficultyV5Engine.evaluate(data(recipes));
        // Every recipe whose output is the Eye of Ender is removed.
        DifficultyV5Engine.Evaluation blocked = DifficultyV5Engine.evaluate(data(Arrays.stream(recipes)
                .filter(recipe -> !recipe.outputId().equals("minecraft:ender_eye")).toArray(CodexData.RecipeDef[]::new)));
        assertTrue(cheap.capabilities().get("ender_eyes").proven());
        assertFalse(blocked.capabilities().get("ender_eyes").proven());
        // The difficulty values compare, and the smaller one is the easier seed.
        assertTrue(cheap.difficulty().compareTo(blocked.difficulty()) < 0, cheap.difficulty() + " vs " + blocked.difficulty());
        assertNotEquals(cheap.phrase(), blocked.phrase());
        assertEquals(cheap.phrase(), DifficultyV5Engine.phrase(42L));
    }

    /** A one-slot-per-input recipe with unswapped ingredients. */
    private static CodexData.RecipeDef recipe(String id, String station, String output, int count, String... inputs) {
        // Input i gets slot i and its own group of count 1 on that slot, with the original equal
        // to the substitute, giving a recipe one row high and as wide as the input count.
        List<CodexData.SlotDef> slots = new ArrayList<>();
        List<CodexData.IngredientGroup> groups = new ArrayList<>();
        for (int i = 0; i < inputs.length; i++) {
            slots.add(new CodexData.SlotDef(List.of(inputs[i]), List.of(inputs[i]), false));
            groups.add(new CodexData.IngredientGroup(List.of(inputs[i]), List.of(inputs[i]), 1, List.of(i)));
        }
        return new CodexData.RecipeDef(id, false, inputs.length, 1, slots, groups, output, count, "misc", station, false);
    }

    private static CodexData data(CodexData.RecipeDef... recipes) throws Exception {
        // Keyed by id in insertion order; a repeated id keeps the later recipe.
        Map<String, CodexData.RecipeDef> byId = new LinkedHashMap<>();
        for (CodexData.RecipeDef recipe : recipes) byId.put(recipe.id(), recipe);
        // Parameter types must match the private constructor exactly, or getDeclaredConstructor
        // throws NoSuchMethodException.
        Constructor<CodexData> constructor = CodexData.class.getDeclaredConstructor(long.class, Map.class, Map.class, Map.class,
                Map.class, String.class, double.class, List.class, List.class);
        constructor.setAccessible(true);
        // Seed 1, fingerprint "test" and every other collection empty, so only the given recipes
        // reach the engine.
        return constructor.newInstance(1L, Map.of(), Map.of(), byId, Map.of(), "test", 0.0, List.of(), List.of());
    }
}
