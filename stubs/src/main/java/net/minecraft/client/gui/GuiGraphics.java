package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's GuiGraphics (Minecraft cannot be fetched here). Nothing is rendered: every
 * string drawn is recorded, so the host can print what a screen showed.
 */
public class GuiGraphics {
    private final int width;
    private final int height;
    private final List<String> strings = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { strings.add(text); }

    /** The strings drawn so far, in order. */
    public List<String> strings() { return List.copyOf(strings); }

    protected void record(String text) { strings.add(text); }
}
