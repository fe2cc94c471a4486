package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's Player (Minecraft cannot be fetched here): a name, an inventory and chat lines. */
public abstract class Player {
    private final String name;
    private final Inventory inventory = new Inventory();
    private final List<String> messages = new ArrayList<>();

    protected Player(String name) { this.name = name; }

    public String getScoreboardName() { return name; }

    public Inventory getInventory() { return inventory; }

    public void sendSystemMessage(Component message) { messages.add(message.getString()); }

    /** The chat lines this player was sent, for the host to read. */
    public List<String> messages() { return List.copyOf(messages); }
}
