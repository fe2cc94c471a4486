package net.minecraft.world.level.levelgen;

import java.util.OptionalLong;

/** Stand-in for the game's WorldOptions (Minecraft cannot be fetched here): the world seed. */
public record WorldOptions(long seed) {
    /** Blank text gives no seed; a number is the seed; other text gives its hash code. */
    public static OptionalLong parseSeed(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return OptionalLong.empty();
        try {
            return OptionalLong.of(Long.parseLong(trimmed));
        } catch (NumberFormatException notNumeric) {
            return OptionalLong.of(trimmed.hashCode());
        }
    }
}
