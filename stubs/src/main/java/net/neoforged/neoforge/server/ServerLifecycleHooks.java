package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for NeoForge's ServerLifecycleHooks (NeoForge cannot be fetched here): the running server. */
public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() { return currentServer; }

    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
