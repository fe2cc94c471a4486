package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

import java.util.List;

/** Stand-in for NeoForge's RegisterKeyMappingsEvent (NeoForge cannot be fetched here): adds to the game's key mappings. */
public final class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keyMappings;

    public RegisterKeyMappingsEvent(List<KeyMapping> keyMappings) { this.keyMappings = keyMappings; }

    public void registerCategory(KeyMapping.Category category) {}

    public void register(KeyMapping mapping) { keyMappings.add(mapping); }
}
