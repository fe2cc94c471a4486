package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ClientTickEvent (NeoForge cannot be fetched here). */
public abstract class ClientTickEvent extends Event {
    public static final class Post extends ClientTickEvent {
    }
}
