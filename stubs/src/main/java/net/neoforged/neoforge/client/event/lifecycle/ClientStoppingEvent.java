package net.neoforged.neoforge.client.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ClientStoppingEvent (NeoForge cannot be fetched here). */
public final class ClientStoppingEvent extends Event {
}
