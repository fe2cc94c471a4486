package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

/** Stand-in for the game's ServerPlayer (Minecraft cannot be fetched here): a player on the server. */
public final class ServerPlayer extends Player {
    public ServerPlayer(String name) {
        super(name);
    }
}
