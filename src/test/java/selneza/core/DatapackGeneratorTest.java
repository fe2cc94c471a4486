/*
 * Generates the swapped-recipe datapack for a fixed seed in a temporary world. It then reads
 * recipe files and pack.mcmeta back through MiniJson and compares their ingredient ids with those
 * CodexData.load gives for the same seed.
 */
package selneza.core;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import selneza.client.CodexData;
import selneza.client.MiniJson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class DatapackGeneratorTest {
    /**
     * Each generated ingredient holds the physical substitutes of the packaged one, as an item id or a
     * list of them; the pack declares the current format range; a pack left over is replaced.
     */
    @Test
    void generatedRecipesTakeTheSubstitutesOfThePackagedOnes(@TempDir Path world) throws Exception {
        // A leftover recipe file is planted first; generation must delete it, which the check
        // after loading confirms.
        long seed = 99L;
        Path stale = world.resolve("datapacks/yellowbedsticks_generated/data/minecraft/recipe/old_seed_recipe.json");
        Files.createDirectories(stale.getParent());
        Files.writeString(stale, "{}");

        DatapackGenerator262.Result result = DatapackGenerator262.generate(new MinecraftServer(world, seed));

        CodexData data = CodexData.load(seed);
        Path recipes = result.packDir().resolve("data/minecraft/recipe");
        assertFalse(Files.exists(stale));
        Map<String, Object> pickaxe = read(recipes.resolve("wooden_pickaxe.json"));
        Map<String, Object> key = MiniJson.object(pickaxe.get("key"));
        assertEquals(data.inverse().get("minecraft:stick"), key.get("#"));
        List<Object> planks = MiniJson.array(key.get("X"));
        // An ingredient with several choices comes out as an array, here 11 entries led by the id
        // for acacia planks, while a single choice stays a plain string.
        assertEquals(11, planks.size());
        assertEquals(data.inverse().get("minecraft:acacia_planks"), planks.get(0));
        assertEquals(List.of("XXX", " # ", " # "), pickaxe.get("pattern"));
        // MiniJson returns whole numbers as Long, so the expected count and the format bounds are
        // long values.
        assertEquals(Map.of("count", 1L, "id", "minecraft:wooden_pickaxe"), pickaxe.get("result"));
        assertEquals(List.of(data.inverse().get("minecraft:iron_ingot"), data.inverse().get("minecraft:flint")),
                read(recipes.resolve("flint_and_steel.json")).get("ingredients"));
        assertEquals(Map.of("description", "YellowBedSticks swapped recipes for seed 99 (" + data.fingerprint() + ")",
                "min_format", 88L, "max_format", (long) Integer.MAX_VALUE), read(result.packDir().resolve("pack.mcmeta")).get("pack"));
    }

    private static Map<String, Object> read(Path file) throws Exception {
        return MiniJson.object(MiniJson.parse(Files.readString(file)));
    }
}
