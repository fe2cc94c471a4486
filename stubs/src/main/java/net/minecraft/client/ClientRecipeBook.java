package net.minecraft.client;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's ClientRecipeBook (Minecraft cannot be fetched here): the unlocked recipe collections. */
public final class ClientRecipeBook {
    private final List<RecipeCollection> collections = new ArrayList<>();

    public List<RecipeCollection> getCollections() { return List.copyOf(collections); }

    /** The server unlocking recipes for this player. */
    public void add(RecipeCollection collection) { collections.add(collection); }
}
