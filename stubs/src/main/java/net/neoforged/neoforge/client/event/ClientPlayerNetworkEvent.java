package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ClientPlayerNetworkEvent (NeoForge cannot be fetched here). */
public abstract class ClientPlayerNetworkEvent extends Event {
    public static final class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
