/*
 * Handles the codex open key on each client tick. A press closes the codex screen if it is
 * showing; otherwise it opens a screen for the authoritative seed from ClientWorldState, reusing
 * the cached screen only while both its seed and the world fingerprint still match. The cached
 * screen and its fingerprint are static state shared by onEndTick, close and reset: close keeps a
 * screen for later reuse and reset drops it. afterInit and focusSearch use reflection on the
 * screen's fields and methods to put the saved query back into the search box and focus it.
 */
package selneza.client;

import selneza.SelneZa;
import selneza.diagnostics.YbsDiagnostics;
import selneza.network.ClientWorldState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.OptionalLong;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Opens, reuses and closes the codex screen and restores its search focus via reflection. */
public final class Alpha27ScreenCompat {
    /**
     * Screen handed back on the next open; close stores it and reset clears it.
     */
    private static CodexScreen saved;
    /**
     * Fingerprint recorded when saved was built, checked alongside the seed before reuse.
     */
    private static String savedFingerprint = "";
    /**
     * Wall-clock millis of the last not-ready chat message, used to throttle those messages to one
     * per second.
     */
    private static long lastNotReadyMessage;

    private Alpha27ScreenCompat() {}

    public static void onEndTick(Minecraft minecraft, KeyMapping open) {
        try {
            // Each queued press is handled in turn, so two presses in one tick open the screen and
            // then close it again.
            while (open.consumeClick()) {
                if (minecraft.gui.screen() instanceof CodexScreen screen) {
                    close(screen);
                    continue;
                }
                OptionalLong resolved = resolveSeed(minecraft);
                if (resolved.isEmpty()) {
                    notifyNotReady(minecraft);
                    continue;
                }
                long seed = resolved.getAsLong();
                String fingerprint = ClientWorldState.fingerprint();
                // readSeed yields Long.MIN_VALUE for an unreadable screen, which blocks reuse for
                // any other seed. Example: a screen cached for seed 42 with fingerprint "a" is
                // rebuilt when the fingerprint becomes "b", even though the seed is unchanged.
                boolean reused = saved != null && readSeed(saved) == seed && savedFingerprint.equals(fingerprint);
                if (!reused) {
                    saved = new CodexScreen(seed);
                    savedFingerprint = fingerprint;
                }
                minecraft.gui.setScreen(saved);
                YbsDiagnostics.event("compass_opened", Map.of("seed", seed, "fingerprint", fingerprint, "reused", reused));
            }
        } catch (Throwable failure) {
            // A failure ends the loop for this tick and is logged and reported instead of escaping
            // the tick handler.
            SelneZa.LOGGER.error("Crafting Compass key handler failed", failure);
            YbsDiagnostics.failure("compass_open_failed", failure, Map.of());
        }
    }

    public static void close(CodexScreen screen) {
        // The closed screen becomes the cached one, but savedFingerprint is left as it was, so
        // reuse still depends on the fingerprint stored when the cached screen was first built.
        saved = screen;
        Minecraft minecraft = Minecraft.getInstance();
        // Clears the display only when this screen is the one showing, so closing a screen that is
        // no longer shown leaves the current screen alone.
        if (minecraft.gui.screen() == screen) {
            minecraft.gui.setScreen(null);
        }
        YbsDiagnostics.event("compass_closed", Map.of("seed", readSeed(screen)));
    }

    public static void reset(String reason) {
        saved = null;
        savedFingerprint = "";
        YbsDiagnostics.event("compass_state_reset", Map.of("reason", reason));
    }

    public static void afterInit(CodexScreen screen) {
        try {
            Object search = field(screen, "search");
            String query = String.valueOf(field(screen, "query"));
            // String.valueOf turns a null query into the text "null", and that text is replaced by
            // an empty box.
            invoke(search, "setValue", String.class, "null".equals(query) ? "" : query);
            Object mode = field(screen, "mode");
            // Only the browser mode gets the search box focused again.
            if (String.valueOf(mode).endsWith("BROWSE")) {
                focusSearch(screen);
            }
            YbsDiagnostics.event(
                "search_focus_restored",
                Map.of("mode", String.valueOf(mode), "query_length", "null".equals(query) ? 0 : query.length())
            );
        } catch (Throwable failure) {
            YbsDiagnostics.failure("search_focus_restore_failed", failure, Map.of());
        }
    }

    public static void focusSearch(CodexScreen screen) {
        try {
            Object search = field(screen, "search");
            // getMethod matches parameter types exactly, so the listener interface is loaded by
            // name to find setFocused(GuiEventListener).
            Class<?> listener = Class.forName("net.minecraft.client.gui.components.events.GuiEventListener");
            // The screen's focus is set first, then the box's own focused flag, so both agree.
            invoke(screen, "setFocused", listener, search);
            invoke(search, "setFocused", boolean.class, true);
            // Moving the caret is optional; a missing method is ignored.
            try { invoke(search, "moveCursorToEnd", boolean.class, false); } catch (Throwable ignored) {}
        } catch (Throwable failure) {
            YbsDiagnostics.failure("search_focus_failed", failure, Map.of());
        }
    }

    private static OptionalLong resolveSeed(Minecraft minecraft) {
        // Never consume a vanilla/top-level seed here.
        return ClientWorldState.authoritativeSeed();
    }

    private static void notifyNotReady(Minecraft minecraft) {
        long now = System.currentTimeMillis();
        // Example: presses at 0 ms and 600 ms give one message, and a press at 1200 ms gives a
        // second.
        if (now - lastNotReadyMessage < 1000L) return;
        lastNotReadyMessage = now;
        String problem = ClientWorldState.validationProblem();
        // The chat line needs a player, but the blocked event is recorded either way.
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(Component.literal("YellowBedSticks: " + problem));
        }
        YbsDiagnostics.event("compass_open_blocked", Map.of("phase", ClientWorldState.phase(), "problem", problem));
    }

    private static long readSeed(CodexScreen screen) {
        try {
            return ((Number) field(screen, "seed")).longValue();
        } catch (Throwable ignored) {
            // Sentinel value meaning the seed field could not be read.
            return Long.MIN_VALUE;
        }
    }

    private static Object invoke(Object target, String name, Class<?> parameter, Object argument) throws ReflectiveOperationException {
        // getMethod finds only public methods, inherited ones included, whose single parameter
        // type is exactly the one given.
        Method method = target.getClass().getMethod(name, parameter);
        return method.invoke(target, argument);
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Class<?> type = target.getClass();
        // getDeclaredField sees only one class's own fields, so the superclass chain is searched
        // and NoSuchFieldException is thrown after the last class.
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
