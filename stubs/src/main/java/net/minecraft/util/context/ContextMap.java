package net.minecraft.util.context;

import java.util.Map;

/** Stand-in for the game's ContextMap (Minecraft cannot be fetched here): parameters for recipe displays. */
public final class ContextMap {
    private final Map<Object, Object> parameters;

    ContextMap(Map<Object, Object> parameters) { this.parameters = Map.copyOf(parameters); }
}
