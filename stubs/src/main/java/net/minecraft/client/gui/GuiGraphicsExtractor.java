package net.minecraft.client.gui;

/** Stand-in for the game's GuiGraphicsExtractor (Minecraft cannot be fetched here): records strings, draws nothing. */
public final class GuiGraphicsExtractor extends GuiGraphics {
    public GuiGraphicsExtractor(int width, int height) { super(width, height); }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void outline(int x, int y, int width, int height, int color) {}

    public void text(Font font, String text, int x, int y, int color, boolean shadow) { record(text); }

    public void centeredText(Font font, String text, int x, int y, int color) { record(text); }
}
