/*
 * While the box is focused and visible, typing appends printable characters and Backspace drops
 * the last one; each change reaches the responder through setValue.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

/**
 * Stand-in for the game's EditBox (Minecraft cannot be fetched here): a one-line text box that takes
 * typed characters and Backspace while it is focused and visible; the caret stays at the end.
 */
public class EditBox implements GuiEventListener, Renderable {
    private static final int BACKSPACE = 259;
    private final Font font;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private String value = "";
    private boolean focused;
    private boolean visible = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setValue(String text) {
        value = text;
        if (responder != null) responder.accept(value);
    }

    public String getValue() { return value; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean isFocused() { return focused; }

    /**
     * Empty in this stub, because the caret never leaves the end; the game's EditBox moves its
     * caret to the end here.
     */
    public void moveCursorToEnd(boolean select) {}

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public int getY() { return y; }

    public int getHeight() { return height; }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!focused || !visible || character < ' ') return false;
        setValue(value + character);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!focused || !visible || keyCode != BACKSPACE) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return visible && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        graphics.outline(x, y, width, height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        if (!value.isEmpty()) graphics.text(font, value, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
