package net.minecraft.client.gui.components.events;

/** Stand-in for the game's GuiEventListener (Minecraft cannot be fetched here). */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    default boolean charTyped(char character, int modifiers) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
