package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the game's ServerPlayer (Minecraft cannot be fetched here): a player connected to a server. */
public final class ServerPlayer extends Player {
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, String name) {
        super(name);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
}
