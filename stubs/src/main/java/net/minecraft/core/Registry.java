package net.minecraft.core;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for the game's registries (Minecraft cannot be fetched here). The game's registry knows
 * every entry; this one makes an entry the first time its id is asked for.
 */
public final class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new HashMap<>();
    private final Supplier<T> factory;

    public Registry(Supplier<T> factory) { this.factory = factory; }

    public synchronized T getValue(Identifier id) {
        return byId.computeIfAbsent(id, key -> {
            T value = factory.get();
            byValue.put(value, key);
            return value;
        });
    }

    public synchronized Identifier getKey(T value) { return byValue.get(value); }
}
