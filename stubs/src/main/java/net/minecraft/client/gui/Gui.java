package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Stand-in for the game's Gui (Minecraft cannot be fetched here): the screen that is showing, in a
 * window of fixed GUI size. A render draws the screen, then posts ScreenEvent.Render.Post.
 */
public final class Gui {
    private final Minecraft minecraft;
    private final int width;
    private final int height;
    private Screen screen;

    public Gui(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
    }

    public Screen screen() { return screen; }

    /** The old screen is removed and its Closing posted; the new one is initialised and its Init.Post posted. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) {
            old.removed();
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
        }
        screen = next;
        if (next != null) {
            next.init(minecraft, width, height);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(next));
        }
    }

    /** One frame with the mouse at (mouseX, mouseY); the returned graphics hold every string drawn. */
    public GuiGraphicsExtractor render(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, height);
        Screen current = screen;
        if (current != null) {
            current.render(graphics, mouseX, mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(current, graphics));
        }
        return graphics;
    }
}
