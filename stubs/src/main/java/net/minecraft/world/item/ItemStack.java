package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Stand-in for the game's ItemStack (Minecraft cannot be fetched here): an item and a count. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** The host's shorthand: a stack of the registered item with this id. */
    public static ItemStack of(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count);
    }

    public Item getItem() { return item; }
    public boolean isEmpty() { return item == null || count <= 0; }
}
