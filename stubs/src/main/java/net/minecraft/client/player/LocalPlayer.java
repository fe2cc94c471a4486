package net.minecraft.client.player;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the game's LocalPlayer (Minecraft cannot be fetched here): the client's player and recipe book. */
public final class LocalPlayer extends Player {
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();

    public LocalPlayer(String name) { super(name); }

    public ClientRecipeBook getRecipeBook() { return recipeBook; }
}
