/*
 * Runs the mod through one scripted single-player session from the command line, printing what
 * each step shows. It loads the mod and types the seed into the Create World screen, then polls
 * renders until a line starting with "Could be" appears or 600 frames of 50 ms pass. It then
 * starts the server, lists the generated datapack and logs a player in. J is pressed before and
 * after a server tick, and the compass is driven with typing, clicks and a Shift-click. Finally it
 * posts the stop events and prints the files written under the world and game folders.
 */
package example;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.lifecycle.ClientStoppingEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.lwjgl.glfw.GLFW;

import selneza.network.ClientWorldState;

/**
 * The example start (not part of the mod): plays the game's part on the stand-ins, so the mod runs
 * end to end, and prints what each step showed. Usage: PlayExample &lt;seed&gt; &lt;world folder&gt;.
 * The game directory is the current folder: the mod writes logs/ and config/ there.
 */
public final class PlayExample {
    private PlayExample() {}

    public static void main(String[] args) throws Exception {
        long seed = Long.parseLong(args[0]);
        Path world = Path.of(args[1]).toAbsolutePath();
        FMLEnvironment.setDist(Dist.CLIENT);
        Minecraft minecraft = new Minecraft(Path.of("").toAbsolutePath().toFile());

        step("Mod start: the loader constructs selneza.SelneZa and posts the registration events");
        ModLoader.load(Class.forName("selneza.SelneZa"));
        for (KeyMapping mapping : minecraft.keyMappings) System.out.println("  key mapping " + mapping.getName() + " on key code " + mapping.getKey());

        step("Create World screen: seed " + seed + " typed into the seed box");
        minecraft.gui.setScreen(new CreateWorldScreen());
        minecraft.type(Long.toString(seed));
        List<String> shown = minecraft.gui.render(0, 0).strings();
        for (int frame = 0; frame < 600 && shown.stream().noneMatch(line -> line.startsWith("Could be")); frame++) {
            Thread.sleep(50);
            shown = minecraft.gui.render(0, 0).strings();
        }
        System.out.println("  drew " + shown);
        for (int i = 0; i < Long.toString(seed).length(); i++) minecraft.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        System.out.println("  seed box cleared, drew " + minecraft.gui.render(0, 0).strings());
        minecraft.gui.setScreen(null);

        step("Server start for world " + world);
        MinecraftServer server = new MinecraftServer(world, seed);
        minecraft.setSingleplayerServer(server);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        Path pack = world.resolve("datapacks").resolve("yellowbedsticks_generated");
        try (Stream<Path> files = Files.list(pack)) {
            files.sorted().forEach(file -> System.out.println("  wrote " + world.relativize(file)));
        }
        try (Stream<Path> recipes = Files.list(pack.resolve("data/minecraft/recipe"))) {
            System.out.println("  swapped recipe files: " + recipes.count());
        }
        System.out.println("  selected packs " + server.getPackRepository().getSelectedIds());

        step("A player logs in with a few items and one unlocked recipe");
        ServerPlayer serverPlayer = new ServerPlayer("Dev");
        server.getPlayers().add(serverPlayer);
        LocalPlayer player = new LocalPlayer("Dev");
        player.getInventory().setItem(0, ItemStack.of("minecraft:oak_log", 8));
        player.getInventory().setItem(1, ItemStack.of("minecraft:cobblestone", 16));
        player.getInventory().setItem(2, ItemStack.of("minecraft:string", 3));
        player.getRecipeBook().add(new RecipeCollection(List.of(new RecipeDisplayEntry(List.of(ItemStack.of("minecraft:stick", 4))))));
        minecraft.player = player;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        clientState();

        step("J before the reload completed");
        minecraft.pressKey(GLFW.GLFW_KEY_J);
        minecraft.tick();
        System.out.println("  chat " + player.messages());

        step("The server ticks: the reload completes");
        server.tick();
        clientState();

        step("J opens the Crafting Compass (mouse on the help box)");
        minecraft.pressKey(GLFW.GLFW_KEY_J);
        minecraft.tick();
        Screen compass = minecraft.gui.screen();
        System.out.println("  screen " + (compass == null ? "none" : compass.getClass().getSimpleName()));
        frame(minecraft, compass.width - 13, 10);

        step("Typing \"iron ingot\" in the search, then clicking the first row");
        minecraft.type("iron ingot");
        frame(minecraft, 0, 0);
        minecraft.click(20, 46);
        frame(minecraft, 0, 0);

        step("Clicking the root's recipe line moves to the next recipe");
        minecraft.click(compass.width / 2.0, 71);
        frame(minecraft, 0, 0);

        step("Backspace returns to the search; Shift+click marks the first row a favourite");
        minecraft.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        System.out.println("  search focused: " + (compass.getFocused() instanceof EditBox box && box.isFocused()));
        frame(minecraft, 0, 0);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        minecraft.click(20, 46);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        frame(minecraft, 0, 0);

        step("J closes the compass; the player logs out; server and client stop");
        minecraft.pressKey(GLFW.GLFW_KEY_J);
        System.out.println("  screen after J: " + minecraft.gui.screen());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ClientStoppingEvent());
        clientState();
        print(world.resolve("data").resolve("yellowbedsticks-client-knowledge.properties"));
        Path game = Path.of(System.getProperty("user.dir"));
        try (Stream<Path> layouts = Files.list(game.resolve("config").resolve("selneza-codex"))) {
            layouts.forEach(PlayExample::print);
        }
        print(game.resolve("logs/yellowbedsticks-diagnostics/latest.jsonl"));
        print(game.resolve("logs/yellowbedsticks-diagnostics/latest-assessment.json"));
    }

    private static void step(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    private static void frame(Minecraft minecraft, int mouseX, int mouseY) {
        System.out.println("  frame:");
        for (String line : minecraft.gui.render(mouseX, mouseY).strings()) System.out.println("    | " + line);
    }

    private static void clientState() {
        System.out.println("  client: phase=" + ClientWorldState.phase() + " validated=" + ClientWorldState.ready()
                + " seed=" + ClientWorldState.authoritativeSeed() + " problem=\"" + ClientWorldState.validationProblem() + "\"");
    }

    private static void print(Path file) {
        System.out.println("  -- " + file);
        try {
            for (String line : Files.readAllLines(file)) System.out.println("     " + line);
        } catch (Exception failure) {
            System.out.println("     (not readable: " + failure + ")");
        }
    }
}
