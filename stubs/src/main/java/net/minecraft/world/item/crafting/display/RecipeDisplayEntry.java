package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;

import java.util.List;

/** Stand-in for the game's RecipeDisplayEntry (Minecraft cannot be fetched here): a recipe shown in the book. */
public final class RecipeDisplayEntry {
    private final List<ItemStack> results;

    public RecipeDisplayEntry(List<ItemStack> results) { this.results = List.copyOf(results); }

    public List<ItemStack> resultItems(ContextMap context) { return results; }
}
