package net.minecraft.client.gui.components.tabs;

/** Stand-in for the game's Tab (Minecraft cannot be fetched here). */
public interface Tab {
}
