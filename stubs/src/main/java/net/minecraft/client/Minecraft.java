package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game client (Minecraft cannot be fetched here). Besides the fields the game has,
 * it carries the keyboard and mouse handlers' part: a key press goes to the open screen, or else
 * queues a click on every key mapping bound to that key.
 */
public final class Minecraft {
    private static volatile Minecraft instance;
    public final Gui gui = new Gui(this, 427, 240);
    public final Font font = new Font();
    public final File gameDirectory;
    /** The game's options.keyMappings. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public LocalPlayer player;
    private MinecraftServer singleplayerServer;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    public void setSingleplayerServer(MinecraftServer server) { singleplayerServer = server; }

    /** One client tick: the screen ticks, then ClientTickEvent.Post is posted. */
    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void pressKey(int key) {
        Screen screen = gui.screen();
        if (screen != null) {
            screen.keyPressed(key, 0, 0);
            return;
        }
        for (KeyMapping mapping : keyMappings) if (mapping.getKey() == key) mapping.click();
    }

    public void type(String text) {
        Screen screen = gui.screen();
        if (screen != null) for (char character : text.toCharArray()) screen.charTyped(character, 0);
    }

    public void click(double mouseX, double mouseY) {
        Screen screen = gui.screen();
        if (screen != null) screen.mouseClicked(mouseX, mouseY, 0);
    }

    public void drag(double mouseX, double mouseY, double dragX, double dragY) {
        Screen screen = gui.screen();
        if (screen != null) screen.mouseDragged(mouseX, mouseY, 0, dragX, dragY);
    }

    public void scroll(double mouseX, double mouseY, double amount) {
        Screen screen = gui.screen();
        if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, amount);
    }
}
