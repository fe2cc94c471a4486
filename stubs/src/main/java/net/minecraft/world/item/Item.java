package net.minecraft.world.item;

/** Stand-in for the game's Item (Minecraft cannot be fetched here); its id lives in BuiltInRegistries.ITEM. */
public class Item {
}
