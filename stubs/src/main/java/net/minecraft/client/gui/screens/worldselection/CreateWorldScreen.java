/*
 * Builds a World tab around a focused seed box and draws the title and a label above it; the
 * game's screen has further tabs and controls.
 */
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's Create World screen (Minecraft cannot be fetched here): the World tab with its seed box. */
public final class CreateWorldScreen extends Screen {
    private final TabManager tabManager = new TabManager();

    public CreateWorldScreen() { super(Component.literal("Create New World")); }

    @Override
    protected void init() {
        WorldTab tab = new WorldTab(addRenderableWidget(new EditBox(font, width / 2 - 100, 60, 200, 20, Component.literal("Seed"))));
        tabManager.setCurrentTab(tab);
        setFocused(tab.seedEdit);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title.getString(), width / 2, 12, 0xFFFFFFFF);
        graphics.text(font, "Seed for the world generator", width / 2 - 100, 48, 0xFFA0A0A0, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    public static final class WorldTab implements Tab {
        private final EditBox seedEdit;

        WorldTab(EditBox seedEdit) { this.seedEdit = seedEdit; }
    }
}
