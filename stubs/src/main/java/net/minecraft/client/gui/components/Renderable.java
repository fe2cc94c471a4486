package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Stand-in for the game's Renderable (Minecraft cannot be fetched here). */
public interface Renderable {
    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
