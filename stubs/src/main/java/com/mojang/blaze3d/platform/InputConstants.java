package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the game's InputConstants (Minecraft cannot be fetched here): key types and held keys. */
public final class InputConstants {
    private static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {}

    public enum Type { KEYSYM }

    public static synchronized boolean isKeyDown(int key) { return HELD.contains(key); }

    /** The host's keyboard: holds or releases a key. */
    public static synchronized void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key); else HELD.remove(key);
    }
}
