/*
 * After a codex screen renders with its help hover flag set, draws a help panel listing fixed key
 * hints, followed by the difficulty phrase for that screen's seed in the phrase's color. Screen
 * fields are read by reflection: a missing help flag counts as not hovering, and a missing seed is
 * read as 0. Each screen instance is reported to diagnostics once, tracked in a weak set.
 */
package selneza.client;

import selneza.diagnostics.YbsDiagnostics;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Redraws the codex help panel together with the seed's difficulty phrase. */
public final class CodexOverlayCorrections {
    private static final List<String> HELP = List.of("J / Esc: close", "Drag: move tree", "Wheel: zoom / scroll", "Backspace: return to search", "Shift+click: favourite");
    /**
     * Weak keys let closed screens be garbage collected; access is synchronized because the set
     * itself is not thread-safe.
     */
    private static final Set<CodexScreen> LOGGED = Collections.newSetFromMap(new WeakHashMap<>());

    private CodexOverlayCorrections() {}

    public static void afterRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof CodexScreen screen) || !booleanField(screen, "helpHovered")) return;
        long seed = longField(screen, "seed", 0L);
        String phrase = DifficultyV5Engine.phrase(seed);
        // Forces a fully opaque alpha onto the engine's RGB color.
        int color = 0xff000000 | DifficultyV5Engine.color(seed);
        drawCorrectedHelp(event.getGuiGraphics(), phrase, color);
        synchronized (LOGGED) {
            if (LOGGED.add(screen)) {
                YbsDiagnostics.event("help_difficulty_corrected", Map.of("seed", seed, "phrase", phrase, "color", Integer.toHexString(color)));
            }
        }
    }

    private static void drawCorrectedHelp(GuiGraphicsExtractor graphics, String phrase, int phraseColor) {
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(phrase);
        for (String line : HELP) textWidth = Math.max(textWidth, font.width(line));
        // The panel is as wide as the widest hint or phrase, plus 18 px of padding, with the text
        // inset 8 px from the left edge.
        int panelWidth = textWidth + 18;
        // Example: five hints give a height of 5 × 12 + 25 = 85 px.
        int panelHeight = HELP.size() * 12 + 25;
        // Right-aligned 22 px from the screen edge, but never closer than 5 px to the left edge.
        int panelX = Math.max(5, graphics.guiWidth() - panelWidth - 22);
        // The inner min never exceeds 22 and the outer max never goes below 22, so the panel top
        // is 22 on any screen height.
        int panelY = Math.max(22, Math.min(graphics.guiHeight() - panelHeight - 5, 22));
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xFF111722);
        graphics.outline(panelX, panelY, panelWidth, panelHeight, 0xFF39465A);
        int y = panelY + 7;
        for (String line : HELP) {
            graphics.text(font, line, panelX + 8, y, 0xFFE7EDF7, false);
            y += 12;
        }
        // The phrase sits 2 px below the slot after the last hint.
        graphics.text(font, phrase, panelX + 8, y + 2, phraseColor, false);
    }

    private static boolean booleanField(Object target, String name) {
        Object value = field(target, name);
        return value instanceof Boolean result && result;
    }

    private static long longField(Object target, String name, long fallback) {
        Object value = field(target, name);
        return value instanceof Number number ? number.longValue() : fallback;
    }

    /**
     * Searches the superclass chain and returns null when no class declares the field.
     */
    private static Object field(Object target, String name) {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }
}
