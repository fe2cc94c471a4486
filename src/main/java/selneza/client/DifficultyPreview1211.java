/*
 * Shows a difficulty phrase under the seed field of the Create World screen. register hooks three
 * NeoForge screen events: init gives each CreateWorldScreen a State in a weak map, every render
 * draws through that State, and closing removes and cancels it. On each frame the State reads the
 * seed widget by reflection, and when the text changes it schedules a debounced evaluation on a
 * single daemon worker. The worker writes phrase and color back into volatile fields that
 * rendering reads, while a generation counter, a closed flag and the State's lock keep stale
 * results from overwriting newer ones.
 */
package selneza.client;

import selneza.SelneZa;
import selneza.diagnostics.YbsDiagnostics;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class DifficultyPreview1211 {
    /**
     * Each text change cancels the previous task, so keystrokes 100 ms apart keep postponing work
     * until typing pauses for more than 350 ms.
     */
    private static final long DEBOUNCE_MS = 350L;
    /**
     * Weak keys let a discarded screen and its State be collected even if no closing event
     * arrives, and the wrapper synchronizes every map call.
     */
    private static final Map<Screen, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A single thread runs evaluations one at a time, and its daemon threads do not keep the JVM
     * alive.
     */
    private static final ScheduledThreadPoolExecutor WORKER =
            new ScheduledThreadPoolExecutor(1, new DaemonFactory());
    /**
     * Read and written only inside the synchronized register method.
     */
    private static boolean registered;

    static {
        // Cancelled debounced tasks leave the queue at once instead of sitting there until their
        // delay expires.
        WORKER.setRemoveOnCancelPolicy(true);
    }

    private DifficultyPreview1211() {
    }

    /**
     * The flag is set before the listeners are added, so a registration that throws is logged once
     * and never retried, and the preview is simply absent.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        try {
            NeoForge.EVENT_BUS.addListener(DifficultyPreview1211::afterInit);
            NeoForge.EVENT_BUS.addListener(DifficultyPreview1211::afterRender);
            NeoForge.EVENT_BUS.addListener(DifficultyPreview1211::onClosing);
            YbsDiagnostics.event("difficulty_preview_registered");
        } catch (Throwable throwable) {
            SelneZa.LOGGER.warn(
                    "Create World difficulty preview unavailable", throwable);
            YbsDiagnostics.failure("difficulty_preview_registration_failed",
                    throwable, Map.of());
        }
    }

    /**
     * A repeated init of the same screen replaces its State, and the old one is cancelled so its
     * pending task cannot write into the new display.
     */
    private static void afterInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (!(screen instanceof CreateWorldScreen)) {
            return;
        }
        State old = STATES.put(screen, new State(screen));
        if (old != null) {
            old.cancel();
        }
        YbsDiagnostics.event("difficulty_preview_screen_initialized");
    }

    /**
     * Draw failures are logged only once per State and then swallowed on every later frame so the
     * screen keeps rendering.
     */
    private static void afterRender(ScreenEvent.Render.Post event) {
        State state = STATES.get(event.getScreen());
        if (state == null) {
            return;
        }
        try {
            state.draw(event.getGuiGraphics());
        } catch (Throwable throwable) {
            if (state.loggedFailure) {
                return;
            }
            state.loggedFailure = true;
            SelneZa.LOGGER.warn(
                    "Create World difficulty preview draw failed", throwable);
            YbsDiagnostics.failure("difficulty_preview_draw_failed",
                    throwable, Map.of());
        }
    }

    private static void onClosing(ScreenEvent.Closing event) {
        State state = STATES.remove(event.getScreen());
        if (state != null) {
            state.cancel();
            YbsDiagnostics.event("difficulty_preview_screen_closed");
        }
    }

    /**
     * Reads the tabManager field and calls getCurrentTab, accepting only a tab whose simple class
     * name is WorldTab; any missing member along the way yields null.
     */
    private static Object currentWorldTab(Object screen) {
        Object manager = namedField(screen, "tabManager");
        Object tab = invokeNoArgs(manager, "getCurrentTab");
        return tab != null && tab.getClass().getSimpleName().equals("WorldTab")
                ? tab
                : null;
    }

    /**
     * When parseSeed returns no value, the input's String.hashCode widened to long is used
     * instead, so "abc" becomes 96354.
     */
    static long parseMinecraftSeed(String input) {
        OptionalLong parsed = WorldOptions.parseSeed(input);
        return parsed.isPresent() ? parsed.getAsLong() : input.hashCode();
    }

    /**
     * A missing or non-string value reads as empty text, which schedule treats as having no seed.
     */
    private static String textOf(Object widget) {
        Object value = invokeNoArgs(widget, "getValue");
        return value instanceof String text ? text : "";
    }

    /**
     * Tries the accessor method first, then the named field, then the fallback.
     */
    private static int widgetInt(Object widget, String method,
                                 String field, int fallback) {
        Object value = invokeNoArgs(widget, method);
        return value instanceof Number number ? number.intValue() :
                intField(widget, field, fallback);
    }

    /**
     * Same order as widgetInt: method result, then field value, then fallback, accepting only
     * Boolean values.
     */
    private static boolean booleanValue(Object target, String method,
                                        String field, boolean fallback) {
        Object value = invokeNoArgs(target, method);
        if (value instanceof Boolean result) {
            return result;
        }
        Object fieldValue = namedField(target, field);
        return fieldValue instanceof Boolean result ? result : fallback;
    }

    /**
     * Tries each name in order, walking from the runtime class up through its superclasses; any
     * reflective failure, including an exception thrown by the invoked method, moves the search
     * upward, and null is returned when nothing succeeds.
     */
    private static Object invokeNoArgs(Object target, String... names) {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method.invoke(target);
                } catch (ReflectiveOperationException ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Returns the value of the nearest field with this name, starting at the runtime class, or
     * null when no class in the chain declares it.
     */
    private static Object namedField(Object target, String name) {
        if (target == null) {
            return null;
        }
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

    private static int intField(Object target, String name, int fallback) {
        Object value = namedField(target, name);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * Returns the first field value, scanned per class from the runtime class upward, that is an
     * instance of wanted; null values never match because isInstance(null) is false.
     */
    private static Object findByType(Object target, Class<?> wanted) {
        if (target == null) {
            return null;
        }
        for (Class<?> type = target.getClass(); type != null;
             type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(target);
                    if (wanted.isInstance(value)) {
                        return value;
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Per-screen preview data, written by the worker thread and read on the render thread.
     */
    private static final class State {
        /**
         * Held weakly, because the state is the value under this screen's weak key in STATES.
         */
        private final WeakReference<Screen> screen;
        private final AtomicInteger generation = new AtomicInteger();
        private volatile Future<?> pending;
        /**
         * Starts as null so the very first draw schedules for whatever text is present.
         */
        private volatile String lastText;
        private volatile String phrase = "Enter a seed to analyze.";
        private volatile int color = 0xA0A0A0;
        private volatile boolean loggedFailure;
        /**
         * Set once by cancel and never cleared.
         */
        private volatile boolean closed;

        private State(Screen screen) {
            this.screen = new WeakReference<>(screen);
        }

        /**
         * Scheduling happens before the font lookup, so analysis starts even on frames where no
         * Font field is found.
         */
        private void draw(GuiGraphics graphics) {
            if (closed) {
                return;
            }
            Screen screen = this.screen.get();
            Object tab = currentWorldTab(screen);
            if (tab == null) {
                return;
            }
            Object seedEdit = namedField(tab, "seedEdit");
            if (seedEdit == null || !booleanValue(seedEdit, "isVisible", "visible", true)) {
                return;
            }
            String text = textOf(seedEdit).trim();
            if (!Objects.equals(text, lastText)) {
                lastText = text;
                schedule(text);
            }
            Font font = (Font) findByType(screen, Font.class);
            if (font == null) {
                return;
            }
            int width = intField(screen, "width", 320);
            int height = intField(screen, "height", 240);
            int editY = widgetInt(seedEdit, "getY", "y", 0);
            int editHeight = widgetInt(seedEdit, "getHeight", "height", 20);
            int y = Math.min(height - 55, editY + editHeight + 62);
            graphics.drawCenteredString(font, "YellowBedSticks", width / 2, y, 0xA0A0A0);
            graphics.drawCenteredString(font, phrase, width / 2, y + 12, color);
        }

        /**
         * Synchronized on the same lock as the worker's result block; cancel(false) lets an
         * already running task finish, and its result is then dropped by the generation check.
         */
        private synchronized void schedule(String text) {
            // Each new request bumps the generation so stale results are discarded.
            int requestedGeneration = generation.incrementAndGet();
            Future<?> old = pending;
            if (old != null) {
                old.cancel(false);
            }
            // Empty text restores the placeholder and schedules nothing.
            if (text.isEmpty()) {
                phrase = "Enter a seed to analyze.";
                color = 0xA0A0A0;
                pending = null;
                return;
            }
            // Shown immediately and kept until the worker writes a result.
            phrase = "Analyzing recipes...";
            color = 0xAAAAAA;
            long seed = parseMinecraftSeed(text);
            pending = WORKER.schedule(() -> {
                try {
                    String resultPhrase = DifficultyV5Engine.phrase(seed);
                    int resultColor = DifficultyV5Engine.color(seed);
                    // The result is applied only while the state is open, no newer request exists,
                    // and the field still holds the same text. Holding the lock that schedule takes
                    // keeps a newer request from landing between this check and the write.
                    synchronized (State.this) {
                        if (!closed && generation.get() == requestedGeneration
                                && Objects.equals(lastText, text)) {
                            phrase = resultPhrase;
                            color = resultColor;
                            YbsDiagnostics.event("difficulty_preview_complete",
                                    Map.of("seed", seed,
                                            "phrase", resultPhrase,
                                            "color", Integer.toHexString(resultColor)));
                        }
                    }
                } catch (Throwable throwable) {
                    // The error phrase replaces the display only if no newer request or close has
                    // happened since this task was scheduled.
                    synchronized (State.this) {
                        if (!closed && generation.get() == requestedGeneration) {
                            phrase = "Could be Unknown to beat.";
                            color = 0xFF5555;
                        }
                    }
                    YbsDiagnostics.failure("difficulty_preview_evaluation_failed",
                            throwable, Map.of("seed", seed));
                }
            }, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
        }

        /**
         * Marking closed and bumping the generation makes the worker's checks reject any result
         * still in flight; the pending task is cancelled without interrupting it.
         */
        private void cancel() {
            closed = true;
            generation.incrementAndGet();
            Future<?> work = pending;
            if (work != null) {
                work.cancel(false);
            }
            pending = null;
        }
    }

    /**
     * Gives every worker thread a fixed name and daemon status, so the preview never holds the JVM
     * open at exit.
     */
    private static final class DaemonFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable,
                    "yellowbedsticks-alpha8m-preview");
            thread.setDaemon(true);
            return thread;
        }
    }
}
