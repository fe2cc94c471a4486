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
    /** Each generated ingredient holds the physical substitutes of the packaged one; a pack left over is replaced. */
    @Test
    void generatedRecipesTakeTheSubstitutesOfThePackagedOnes(@TempDir Path world) throws Exception {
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
        assertEquals(Map.of("item", data.inverse().get("minecraft:stick")), key.get("#"));
        List<Object> planks = MiniJson.array(key.get("X"));
        assertEquals(11, planks.size());
        assertEquals(Map.of("item", data.inverse().get("minecraft:acacia_planks")), planks.get(0));
        assertEquals(List.of("XXX", " # ", " # "), pickaxe.get("pattern"));
        assertEquals(Map.of("count", 1L, "id", "minecraft:wooden_pickaxe"), pickaxe.get("result"));
        assertEquals(List.of(Map.of("item", data.inverse().get("minecraft:iron_ingot")), Map.of("item", data.inverse().get("minecraft:flint"))),
                read(recipes.resolve("flint_and_steel.json")).get("ingredients"));
    }

    private static Map<String, Object> read(Path file) throws Exception {
        return MiniJson.object(MiniJson.parse(Files.readString(file)));
    }
}
