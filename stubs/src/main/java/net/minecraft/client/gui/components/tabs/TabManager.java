package net.minecraft.client.gui.components.tabs;

/** Stand-in for the game's TabManager (Minecraft cannot be fetched here): the tab that is showing. */
public final class TabManager {
    private Tab currentTab;

    public void setCurrentTab(Tab tab) { currentTab = tab; }

    public Tab getCurrentTab() { return currentTab; }
}
