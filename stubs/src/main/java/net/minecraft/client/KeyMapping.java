package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

/** Stand-in for the game's KeyMapping (Minecraft cannot be fetched here): a named key and its queued presses. */
public class KeyMapping {
    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }

    public int getKey() { return key; }

    /** Queues one press, as the game's keyboard handler does. */
    public synchronized void click() { clickCount++; }

    /** True once per queued press. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {}
}
