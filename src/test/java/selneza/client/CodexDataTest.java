/*
 * Checks the codex data that CodexData.load builds for a seed. The acts-as mapping, from a
 * physical item to the item it stands for in recipes, must be the same for equal seeds, map no
 * item to itself, use the same items as keys and values, and agree with its inverse. Shaped
 * recipes are laid out row-major with padded slots and grouped ingredients. Tag references are
 * resolved through the private nested Resolver, reached by reflection. Single-input processing
 * recipes are merged or collapsed.
 */
package selneza.client;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CodexDataTest {
    @Test
    void mappingIsADerangementDeterministicPerSeed() throws Exception {
        CodexData first = CodexData.load(5L);
        CodexData again = CodexData.load(5L);
        // Loading twice with seed 5 must give equal mappings and fingerprints; nothing in the
        // result may depend on call order or time.
        assertEquals(first.actsAs(), again.actsAs());
        assertEquals(first.fingerprint(), again.fingerprint());
        assertTrue(first.ingredientCount() >= 100);
        first.actsAs().forEach((physical, conceptual) -> {
            // No item acts as itself, and inverse() maps each conceptual item back to the physical
            // one.
            assertNotEquals(physical, conceptual);
            assertEquals(physical, first.inverse().get(conceptual));
        });
        // Equal key and value sets make the mapping a permutation of one item set, and with no
        // fixed point it is a derangement.
        assertEquals(first.actsAs().keySet(), new HashSet<>(first.actsAs().values()));
        // A neighbouring seed must change the fingerprint.
        assertNotEquals(first.fingerprint(), CodexData.load(6L).fingerprint());
    }

    /** Rows are padded to the widest; equal original lists share a group; substitute k stands in for original k. */
    @Test
    void shapedRecipeSlotsAndGroups() throws Exception {
        CodexData data = CodexData.load(5L);
        // Slots are indexed row * width + column, so in this 3 × 3 pattern the top row is 0, 1 and
        // 2 and the two sticks in the middle column sit at 1 * 3 + 1 = 4 and 2 * 3 + 1 = 7,
        // leaving 3, 5, 6 and 8 blank.
        CodexData.RecipeDef pickaxe = data.recipes().get("minecraft:wooden_pickaxe");
        assertEquals(3, pickaxe.width());
        assertEquals(3, pickaxe.height());
        assertEquals(9, pickaxe.slots().size());
        for (int blank : new int[] {3, 5, 6, 8}) assertTrue(pickaxe.slots().get(blank).empty());
        // Slots whose original ingredient lists are equal form one group, giving two groups here,
        // planks first.
        assertEquals(2, pickaxe.groups().size());
        CodexData.IngredientGroup planks = pickaxe.groups().get(0);
        assertEquals(List.of(0, 1, 2), planks.slotIndexes());
        // The group's count is the number of slots it fills, here the three top-row slots.
        assertEquals(3, planks.count());
        assertEquals(11, planks.originals().size());
        for (int i = 0; i < planks.originals().size(); i++) {
            // Substitute i is the physical item whose acts-as target is original i, so the two
            // lists line up by index.
            assertEquals(data.inverse().get(planks.originals().get(i)), planks.substitutes().get(i));
        }
        CodexData.IngredientGroup stick = pickaxe.groups().get(1);
        assertEquals(List.of("minecraft:stick"), stick.originals());
        assertEquals(List.of(4, 7), stick.slotIndexes());
        assertTrue(pickaxe.transformed());
    }

    @Test
    void tagResolution() throws Exception {
        // Keys are bare tag names while references carry "minecraft:", and e refers to d with no
        // namespace at all; d and e point at each other to form a cycle.
        Map<String, Object> tags = Map.of(
                "a", MiniJson.parse("{\"values\": [\"minecraft:x\", \"#minecraft:b\"]}"),
                "b", MiniJson.parse("{\"values\": [\"minecraft:y\", {\"id\": \"#minecraft:gone\", \"required\": false}]}"),
                "c", MiniJson.parse("{\"values\": [\"#minecraft:gone\"]}"),
                "d", MiniJson.parse("{\"values\": [\"#minecraft:e\"]}"),
                "e", MiniJson.parse("{\"values\": [\"#d\"]}"));
        // a takes x and b's contents; b's optional reference to the missing tag is skipped, so the
        // result is {x, y}.
        assertEquals(Set.of("minecraft:x", "minecraft:y"), resolve(tags, "{\"tag\": \"minecraft:a\"}"));
        // In c the same missing tag is required, so resolution fails with an IOException.
        assertEquals("missing packaged item tag: minecraft:gone",
                assertThrows(IOException.class, () -> resolve(tags, "{\"tag\": \"minecraft:c\"}")).getMessage());
        // d refers to e and e to d, so the resolver must detect the loop instead of recursing
        // without end.
        assertTrue(assertThrows(IllegalStateException.class, () -> resolve(tags, "{\"tag\": \"minecraft:d\"}")).getMessage()
                .startsWith("cyclic item tag reference"));
        // An ingredient list is resolved element by element, and a tag outside the minecraft
        // namespace is rejected even after a valid item.
        assertEquals("unsupported non-vanilla item tag: c:ingots",
                assertThrows(IllegalStateException.class, () -> resolve(tags, "[{\"item\": \"minecraft:z\"}, {\"tag\": \"c:ingots\"}]")).getMessage());
    }

    /** Single-input processing recipes with the same station, output and count merge; ones with the same input collapse. */
    @Test
    void processingRecipesMerge() throws Exception {
        CodexData data = CodexData.load(5L);
        // Merged ids follow merged/<station>/<output>/x<count>, and the single group's substitutes
        // list every input that made iron ingots at that station.
        CodexData.RecipeDef iron = data.recipes().get("mossycanal:merged/blast_furnace/iron_ingot/x1");
        assertEquals(List.of("minecraft:deepslate_iron_ore", "minecraft:iron_ore", "minecraft:raw_iron"), iron.groups().get(0).substitutes());
        // The vanilla recipe absorbed into the merge no longer exists under its own id.
        assertFalse(data.recipes().containsKey("minecraft:iron_ingot_from_smelting_raw_iron"));
        // Cooking recipes for beef that share an input collapse into one recipe that keeps the
        // vanilla id, with smoker as its station.
        assertEquals(List.of("minecraft:cooked_beef"), data.recipesForOutput("minecraft:cooked_beef"));
        assertEquals("smoker", data.recipes().get("minecraft:cooked_beef").station());
        assertEquals("blast_furnace", data.recipes().get("minecraft:charcoal").station());
    }

    private static Set<String> resolve(Map<String, Object> tags, String ingredient) throws Exception {
        // Resolver is private and nested, so it is found by its binary name with the $ separator
        // and opened with setAccessible.
        Class<?> resolverType = Class.forName("selneza.client.CodexData$Resolver");
        Constructor<?> constructor = resolverType.getDeclaredConstructor(Map.class);
        constructor.setAccessible(true);
        Method resolveIngredient = resolverType.getDeclaredMethod("resolveIngredient", Object.class);
        resolveIngredient.setAccessible(true);
        try {
            @SuppressWarnings("unchecked")
            Set<String> items = (Set<String>) resolveIngredient.invoke(constructor.newInstance(tags), MiniJson.parse(ingredient));
            // Copies into an immutable set so callers get a plain snapshot of the result.
            return Set.copyOf(items);
        } catch (InvocationTargetException wrapped) {
            // Unwraps the reflective wrapper so assertThrows sees the resolver's own exception
            // type and message.
            throw (Exception) wrapped.getCause();
        }
    }
}
