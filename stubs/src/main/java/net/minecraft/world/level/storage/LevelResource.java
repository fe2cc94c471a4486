package net.minecraft.world.level.storage;

/** Stand-in for the game's LevelResource (Minecraft cannot be fetched here): a place inside the world folder. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String id() { return id; }
}
