/*
 * Drives the Crafting Compass the way a player would: key J to open and close, client ticks,
 * clicks at fixed screen coordinates, typing and mouse drags or wheel turns. Each frame is read
 * back as a list of rendered strings through TestGame.frame. open() joins the temporary world with
 * SEED, ticks the server once so the pack reload completes, then presses J and ticks the client.
 * Saved layouts live in session memory and in files under config/selneza-codex; both are cleared
 * before each test, and the world is left after it. Several tests leave and rejoin within one test
 * to check what survives.
 */
package selneza.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import selneza.TestGame;
import selneza.core.RuntimeRecipeIndex;
import selneza.network.ClientWorldState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Crafting Compass as a player reaches it: key J, client ticks, clicks and typing on the stand-in client. */
class CompassTest {
    private static final long SEED = 8675309L;
    /**
     * Screen y of the first result row in the search list; clicks at x = 20 land on it.
     */
    private static final int FIRST_ROW_Y = 46;
    /**
     * Screen y of the plan tree's root node, which is drawn at the horizontal centre of the
     * screen.
     */
    private static final int ROOT_Y = 50;
    /**
     * Screen y of the root node's recipe line, the one reading "[-] recipe n/m station".
     */
    private static final int ROOT_RECIPE_LINE_Y = 71;
    /**
     * Relative to the working directory, shared by every test in the run, which is why it is
     * emptied before each one.
     */
    private static final Path LAYOUTS = Path.of("config", "selneza-codex");
    @TempDir
    Path world;
    private Minecraft minecraft;
    private MinecraftServer server;

    /** Each test starts with no saved compass layout, in memory or on disk. */
    @BeforeEach
    void forgetLayouts() throws Exception {
        PlannerPersistence.clearSession();
        // createDirectories returns the path, so listing works on the first run too; the stream is
        // closed before the test body runs.
        try (Stream<Path> layouts = Files.list(Files.createDirectories(LAYOUTS))) {
            for (Path layout : layouts.toList()) Files.delete(layout);
        }
    }

    @AfterEach
    void leave() {
        // server stays null in a test that never joined, and then there is nothing to leave.
        if (server != null) TestGame.leave(server);
    }

    @Test
    void jOpensOnlyAfterValidationAndCloses() throws Exception {
        // No tick after joining, so the reload is still pending when J is pressed.
        server = TestGame.join(world, SEED);
        minecraft = TestGame.boot();
        pressJ();
        pressJ();
        assertNull(minecraft.gui.screen());
        // Two presses while pending leave no screen, and the assertion expects exactly one chat
        // line after both.
        assertEquals(List.of("YellowBedSticks: Recipes are still activating (reload_pending)"), minecraft.player.messages());

        server.tick();
        pressJ();
        assertInstanceOf(CodexScreen.class, minecraft.gui.screen());
        // Closing works on the key press alone, with no client tick, unlike opening, which pressJ
        // follows with a tick.
        minecraft.pressKey(GLFW.GLFW_KEY_J);
        assertNull(minecraft.gui.screen());
    }

    @Test
    void searchNarrowsTheListAndBackspaceReturnsToIt() throws Exception {
        CodexScreen compass = open();
        // Typed text goes to the search box, which has focus when the screen opens.
        minecraft.type("pickaxe");
        // The mouse at (0, 0) hovers nothing, so the frame holds only the list.
        List<String> browse = TestGame.frame(0, 0);
        assertTrue(browse.contains("5 items"), browse.toString());
        assertTrue(browse.contains("  Wooden Pickaxe"), browse.toString());
        assertFalse(browse.contains("  Bread"), browse.toString());

        // The first row of the "pickaxe" results is the Diamond Pickaxe, as the plan title checked
        // next shows.
        minecraft.click(20, FIRST_ROW_Y);
        assertTrue(TestGame.frame(0, 0).contains("Plan: Diamond Pickaxe   (Backspace: search)"));
        minecraft.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        // Backspace from a plan returns to search with the query kept and the box focused again.
        assertTrue(compass.getFocused() instanceof EditBox search && search.isFocused() && search.getValue().equals("pickaxe"));
        assertTrue(TestGame.frame(0, 0).contains("5 items"));
    }

    /**
     * A swap stays hidden until discovered; the root collapses and expands; its recipe line moves to
     * the next route; dragging and the wheel move and zoom the tree, and closing saves the layout.
     */
    @Test
    void planShowsThePhysicalItemsOfKnownSwapsOnly() throws Exception {
        // The physical item that acts as wheat, found through the inverse mapping.
        String wheatStandIn = CodexData.load(SEED).inverse().get("minecraft:wheat");
        open();
        minecraft.type("bread");
        TestGame.frame(0, 0);
        minecraft.click(20, FIRST_ROW_Y);
        List<String> hidden = TestGame.frame(0, 0);
        // Until the player has seen the swap, the plan hides which item to use and names only what
        // it stands for.
        assertTrue(hidden.containsAll(List.of("3 × Unknown swap", "needs Wheat", "discover to reveal")), hidden.toString());

        minecraft.player.getInventory().setItem(0, ItemStack.of(wheatStandIn, 3));
        // Knowledge is refreshed from the inventory at once, without waiting for a client tick.
        ClientKnowledge262.refresh(true);
        assertTrue(TestGame.frame(0, 0).contains("3 × " + GraphModel.humanizeItem(wheatStandIn)));

        int center = minecraft.gui.screen().width / 2;
        // Clicking the root collapses it, so its child line "needs Wheat" disappears; a second
        // click expands it.
        minecraft.click(center, ROOT_Y);
        assertFalse(TestGame.frame(0, 0).contains("needs Wheat"));
        minecraft.click(center, ROOT_Y);
        assertTrue(TestGame.frame(0, 0).contains("needs Wheat"));

        minecraft.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        // One Backspace leaves the plan, then one more per letter empties the query before the
        // next search.
        for (int i = 0; i < "bread".length(); i++) minecraft.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        minecraft.type("iron ingot");
        TestGame.frame(0, 0);
        minecraft.click(20, FIRST_ROW_Y);
        assertTrue(TestGame.frame(0, 0).contains("[-] recipe 1/3 crafting"));
        // Clicking the recipe line moves the root to its next route, from 1/3 to 2/3.
        minecraft.click(center, ROOT_RECIPE_LINE_Y);
        assertTrue(TestGame.frame(0, 0).contains("[-] recipe 2/3 crafting"));

        // A drag of (30, 20) pans the camera to x = 30, y = 20, and one wheel notch zooms from 1
        // to 1.1, as the saved camera line shows.
        minecraft.drag(center, ROOT_Y, 30, 20);
        minecraft.scroll(center, ROOT_Y, 1);
        // J closes the screen, and closing is what writes the layout file.
        minecraft.pressKey(GLFW.GLFW_KEY_J);
        String layout = Files.readString(LAYOUTS.resolve(
                String.format("planner-v1-%016x-%s.dat", SEED, CodexData.load(SEED).fingerprint())));
        // route is zero-based, so the second route shown as 2/3 is stored as 1.
        assertTrue(layout.contains("\ntab=PLAN\n") && layout.contains("\nroute=1\n"), layout);
        assertTrue(layout.contains("\ncamera=30.000000,20.000000,1.100000\n"), layout);
    }

    /** Favourite and layout come back after the screen, the world and the game reopen. */
    @Test
    void favouriteSurvivesReopeningScreenWorldAndGame() throws Exception {
        open();
        minecraft.type("bread");
        TestGame.frame(0, 0);
        // Shift held during the click makes it mark a favourite instead of opening a plan; finally
        // releases the key so later input is not shifted.
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        try {
            minecraft.click(20, FIRST_ROW_Y);
        } finally {
            InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        }
        // A plain click on the same row opens the Bread plan, which the reopens below must
        // restore.
        minecraft.click(20, FIRST_ROW_Y);
        minecraft.pressKey(GLFW.GLFW_KEY_J);
        pressJ();
        assertTrue(TestGame.frame(0, 0).contains("Plan: Bread   (Backspace: search)"));

        // Leaving and rejoining the same world within one session keeps the open plan.
        TestGame.leave(server);
        open();
        assertTrue(TestGame.frame(0, 0).contains("Plan: Bread   (Backspace: search)"));
        minecraft.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        // The favourite is listed first with a star, as the third rendered line.
        assertEquals("★ Bread", TestGame.frame(0, 0).get(2));

        TestGame.leave(server);
        // Clearing the session forces the next open to read the favourite back from the layout
        // file on disk.
        PlannerPersistence.clearSession();
        open();
        assertEquals("★ Bread", TestGame.frame(0, 0).get(2));
        // Opens the plan again so that the final reopen, also after clearing the session, must
        // restore it from disk.
        minecraft.click(20, FIRST_ROW_Y);

        TestGame.leave(server);
        PlannerPersistence.clearSession();
        open();
        assertTrue(TestGame.frame(0, 0).contains("Plan: Bread   (Backspace: search)"));
    }

    @Test
    void helpBoxShowsThePanelWithTheSeedsPhrase() throws Exception {
        CodexScreen compass = open();
        assertFalse(TestGame.frame(0, 0).contains("J / Esc: close"));
        // x = width - 13, y = 10 hovers the help box at the top right; without hovering, the panel
        // is not drawn.
        List<String> hovered = TestGame.frame(compass.width - 13, 10);
        assertTrue(hovered.contains("J / Esc: close"), hovered.toString());
        // The panel's last line is the seed's phrase, the same one DifficultyV5Engine.phrase gives
        // for SEED.
        assertEquals(DifficultyV5Engine.phrase(SEED), hovered.get(hovered.size() - 1));
    }

    @Test
    void pickedUpSwapIsDiscoveredShownAndKept() throws Exception {
        // The readable name of the item that flint acts as.
        String conceptual = GraphModel.humanizeItem(CodexData.load(SEED).actsAs().get("minecraft:flint"));
        open(ItemStack.of("minecraft:flint", 1));
        minecraft.type("flint");
        List<String> shown = TestGame.frame(0, 0);
        assertTrue(shown.contains("Discovered: Flint acts as " + conceptual), shown.toString());
        assertTrue(shown.contains("acts as " + conceptual), shown.toString());
        // The file is in properties format, which escapes ':' as "\:", so the stored flint id
        // appears as minecraft\:flint.
        String knowledge = Files.readString(world.resolve("data/yellowbedsticks-client-knowledge.properties"));
        assertTrue(knowledge.contains("=minecraft\\:flint"), knowledge);
    }

    /** Logging out, while the player still exists, drops the world state and the mapping: a swap picked up then stays undiscovered. */
    @Test
    void logoutResetsCompassKnowledgeAndWorldState() throws Exception {
        CodexScreen first = open();
        // The screen is closed first so that the logout meets no open compass.
        minecraft.pressKey(GLFW.GLFW_KEY_J);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertTrue(ClientWorldState.authoritativeSeed().isEmpty());
        minecraft.player.getInventory().setItem(0, ItemStack.of("minecraft:flint", 1));
        // With the mapping dropped, picking up a swap discovers nothing, so refresh reports false.
        assertFalse(ClientKnowledge262.refresh(true));

        TestGame.leave(server);
        // Rejoining builds a new screen instead of reusing the one from before the logout.
        assertNotSame(first, open());
    }

    /** A log reveals the swaps of the swapped crafting recipes that take it, not every log through the charcoal recipe. */
    @Test
    void discoveredLogRevealsNoUnrelatedLog() throws Exception {
        // A birch log is held while searching for acacia log; sharing the charcoal recipe with
        // birch must not reveal acacia's swap.
        open(ItemStack.of("minecraft:birch_log", 1));
        minecraft.type("acacia log");
        List<String> shown = TestGame.frame(0, 0);
        assertTrue(shown.contains("  Acacia Log"), shown.toString());
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("acts as")), shown.toString());
    }

    @Test
    void treeFollowsRoutesAndStopsAtACycle() throws Exception {
        // Three hand-built recipes: lamp from 2 glow, lamp_b from 1 dust standing in for glow and
        // marked transformed, and glow (4 of them) from 1 lamp, so lamp and glow need each other.
        CodexData.RecipeDef lamp = new CodexData.RecipeDef("t:lamp", false, 1, 1, List.of(), List.of(
                new CodexData.IngredientGroup(List.of("t:glow"), List.of("t:glow"), 2, List.of(0))), "t:lamp", 1, "misc", "crafting", false);
        CodexData.RecipeDef lampFromSwap = new CodexData.RecipeDef("t:lamp_b", false, 1, 1, List.of(), List.of(
                new CodexData.IngredientGroup(List.of("t:glow"), List.of("t:dust"), 1, List.of(0))), "t:lamp", 1, "misc", "crafting", true);
        CodexData.RecipeDef glow = new CodexData.RecipeDef("t:glow", false, 1, 1, List.of(), List.of(
                new CodexData.IngredientGroup(List.of("t:lamp"), List.of("t:lamp"), 1, List.of(0))), "t:glow", 4, "misc", "crafting", false);
        TreeMap<String, RuntimeRecipeIndex.Recipe> recipes = new TreeMap<>();
        for (CodexData.RecipeDef recipe : List.of(lamp, lampFromSwap, glow)) recipes.put(recipe.id(), RuntimeModelCompat.convert(recipe));
        // A model built only from these recipes, with seed 1, empty mappings and fingerprint
        // "test".
        GraphModel graph = new GraphModel(new RuntimeRecipeIndex.Model(1L, new TreeMap<>(), new TreeMap<>(),
                recipes, new TreeSet<>(), "test"));

        // Route 0 with node paths "0" and "0.0" expanded, no route choices and no known items.
        GraphModel.Node first = graph.tree("t:lamp", 0, Set.of("0", "0.0"), Map.of(), item -> false);
        // Two recipes make t:lamp, and the root reports both.
        assertEquals(2, first.recipeCount());
        GraphModel.Node glowNode = first.children().get(0);
        assertEquals("t:glow", glowNode.item());
        // The child's count comes from the group count of 2 in the chosen recipe.
        assertEquals(2, glowNode.count());
        GraphModel.Node again = glowNode.children().get(0);
        // The lamp below glow repeats an item already on the path, so it is marked as a cycle and
        // given no recipe instead of being expanded.
        assertTrue(again.cycle());
        assertNull(again.recipe());

        // Route 1 selects the second recipe for t:lamp.
        GraphModel.Node second = graph.tree("t:lamp", 1, Set.of("0"), Map.of(), item -> false);
        assertEquals("t:lamp_b", second.recipe().id());
        // Without knowing the swap, the child stays unknown.
        assertFalse(second.children().get(0).known());
        // Once t:dust is known, the child shows the physical item the player must use.
        assertEquals("t:dust", graph.tree("t:lamp", 1, Set.of("0"), Map.of(), "t:dust"::equals).children().get(0).item());
    }

    /** Joins the test's world (once, or again after leaving) holding these items, lets the reload complete and presses J. */
    private CodexScreen open(ItemStack... inventory) throws Exception {
        // In a test that has already left, this rejoins the same temporary world, carrying over
        // what was saved in it.
        server = TestGame.join(world, SEED, inventory);
        // One server tick completes the pending reload, so the J press that follows can open the
        // screen.
        server.tick();
        minecraft = TestGame.boot();
        pressJ();
        return (CodexScreen) minecraft.gui.screen();
    }

    /**
     * Opening is handled on the client tick, so a press alone would leave no screen.
     */
    private void pressJ() {
        minecraft.pressKey(GLFW.GLFW_KEY_J);
        minecraft.tick();
    }
}
