package selneza;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import java.nio.file.Path;
import java.util.List;

/**
 * The game's part for the tests, as the example start plays it: the mod is loaded once per JVM with
 * the client stand-in; a world is a stand-in server with one player on this client.
 */
public final class TestGame {
    private static Minecraft minecraft;

    private TestGame() {}

    public static synchronized Minecraft boot() throws Exception {
        if (minecraft == null) {
            FMLEnvironment.setDist(Dist.CLIENT);
            minecraft = new Minecraft(Path.of("").toAbsolutePath().toFile());
            ModLoader.load(SelneZa.class);
        }
        return minecraft;
    }

    /** Starts the world's server with the player connected, then logs the player in; the reload is still pending. */
    public static MinecraftServer join(Path world, long seed, ItemStack... inventory) throws Exception {
        Minecraft client = boot();
        MinecraftServer server = new MinecraftServer(world, seed);
        client.setSingleplayerServer(server);
        ServerPlayer player = new ServerPlayer("Dev");
        server.getPlayers().add(player);
        client.player = new LocalPlayer("Dev");
        for (int slot = 0; slot < inventory.length; slot++) client.player.getInventory().setItem(slot, inventory[slot]);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return server;
    }

    /** Closes any screen, logs the player out and stops the server. */
    public static void leave(MinecraftServer server) {
        minecraft.gui.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        minecraft.player = null;
        minecraft.setSingleplayerServer(null);
    }

    public static List<String> frame(int mouseX, int mouseY) {
        return minecraft.gui.render(mouseX, mouseY).strings();
    }
}
