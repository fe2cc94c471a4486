package net.minecraft.client.gui;

/** Stand-in for the game's Font (Minecraft cannot be fetched here): every character is 6 pixels wide. */
public final class Font {
    public int width(String text) { return text == null ? 0 : text.length() * 6; }
}
