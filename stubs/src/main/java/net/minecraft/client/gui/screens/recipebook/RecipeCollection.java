package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

import java.util.List;

/** Stand-in for the game's RecipeCollection (Minecraft cannot be fetched here). */
public final class RecipeCollection {
    private final List<RecipeDisplayEntry> recipes;

    public RecipeCollection(List<RecipeDisplayEntry> recipes) { this.recipes = List.copyOf(recipes); }

    public List<RecipeDisplayEntry> getRecipes() { return recipes; }
}
