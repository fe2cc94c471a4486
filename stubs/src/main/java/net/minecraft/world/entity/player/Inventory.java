package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

/** Stand-in for the game's player Inventory (Minecraft cannot be fetched here): 36 slots. */
public final class Inventory {
    private final ItemStack[] slots = new ItemStack[36];

    public Inventory() { Arrays.fill(slots, ItemStack.EMPTY); }

    public int getContainerSize() { return slots.length; }

    public ItemStack getItem(int slot) { return slots[slot]; }

    public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }
}
