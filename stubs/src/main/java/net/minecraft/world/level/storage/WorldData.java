package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

/** Stand-in for the game's WorldData (Minecraft cannot be fetched here): the world's generation options. */
public interface WorldData {
    WorldOptions worldGenOptions();
}
