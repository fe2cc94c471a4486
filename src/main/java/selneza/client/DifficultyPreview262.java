/*
 * Shows a difficulty phrase for the typed seed under the seed box of the create-world screen's
 * World tab, and computes it off the render thread. The init event attaches a per-screen State to
 * STATES, each post-render pass calls draw on it, and the closing event removes and cancels it.
 * draw reads the seed box and the layout by reflection. When the trimmed text changes, schedule
 * queues a debounced job on the shared WORKER, and that job writes phrase and color back only if
 * its generation and text are still current. The render side and the worker share phrase, color,
 * lastText and generation through volatile fields and the State lock.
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
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class DifficultyPreview262
{
    /**
     * A job runs only after this delay, and each new keystroke cancels the queued one first, so
     * typing "123" quickly yields one evaluation, for "123", about 275 ms after the last key.
     */
    private static final long DEBOUNCE_MS = 275L;

    /**
     * The screen is a weak key, so a screen dropped without a closing event is not kept reachable;
     * the synchronized wrapper serializes access to the WeakHashMap, which is not thread-safe by
     * itself.
     */
    private static final Map<Screen, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static final ScheduledThreadPoolExecutor WORKER =
            new ScheduledThreadPoolExecutor(2, new DaemonFactory());

    private static boolean registered;

    static
    {
        // Cancelled jobs leave the queue at once instead of waiting out their delay, so rapid
        // typing does not pile up dead entries.
        WORKER.setRemoveOnCancelPolicy(true);
    }

    private DifficultyPreview262()
    {
    }

    /**
     * The lock and the flag add the three listeners at most once however often this is called; the
     * flag is set before the try, so a failed registration is logged and never retried.
     */
    public static synchronized void register()
    {
        if (registered)
            return;
        registered = true;
        try
        {
            NeoForge.EVENT_BUS.addListener(DifficultyPreview262::afterInit);
            NeoForge.EVENT_BUS.addListener(DifficultyPreview262::afterRender);
            NeoForge.EVENT_BUS.addListener(DifficultyPreview262::onClosing);
            SelneZa.LOGGER.info("Create World async World-tab difficulty preview registered");
            YbsDiagnostics.event("difficulty_preview_registered");
        }
        catch (Throwable failure)
        {
            SelneZa.LOGGER.warn("Create World difficulty preview unavailable", failure);
            YbsDiagnostics.failure("difficulty_preview_registration_failed", failure, Map.of());
        }
    }

    private static void afterInit(final ScreenEvent.Init.Post event)
    {
        final Screen screen = event.getScreen();
        // Matching is by class-name suffix, so any screen class whose name ends in
        // CreateWorldScreen gets a preview.
        if (!screen.getClass().getName().endsWith("CreateWorldScreen"))
            return;

        // Init can fire again for the same screen, so the new State replaces the old one, which is
        // cancelled so that its pending job cannot write into a discarded state.
        final State old = STATES.put(screen, new State(screen));
        if (old != null)
            old.cancel();
        YbsDiagnostics.event("difficulty_preview_screen_initialized",
                Map.of("screen", screen.getClass().getName()));
    }

    private static void afterRender(final ScreenEvent.Render.Post event)
    {
        final State state = STATES.get(event.getScreen());
        if (state == null)
            return;
        try
        {
            state.draw(event.getGuiGraphics());
        }
        catch (Throwable failure)
        {
            // Only the first draw failure per State is logged, because this handler runs every
            // frame.
            if (state.loggedFailure)
                return;
            state.loggedFailure = true;
            SelneZa.LOGGER.warn("Create World difficulty preview draw failed", failure);
            YbsDiagnostics.failure("difficulty_preview_draw_failed", failure, Map.of());
        }
    }

    private static void onClosing(final ScreenEvent.Closing event)
    {
        final State state = STATES.remove(event.getScreen());
        if (state != null)
        {
            state.cancel();
            YbsDiagnostics.event("difficulty_preview_screen_closed");
        }
    }

    /**
     * Returns the current tab only when its simple class name is WorldTab; another tab or any
     * reflective failure yields null, and draw then skips the frame.
     */
    private static Object currentWorldTab(final Object screen)
    {
        try
        {
            final Object manager = namedField(screen, "tabManager");
            if (manager == null)
                return null;
            final Object tab = invokeNoArgs(manager, "getCurrentTab");
            return tab != null && tab.getClass().getSimpleName().equals("WorldTab") ? tab : null;
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    private static String textOf(final Object widget)
    {
        // getValue is tried before getText; no such method or a non-String result gives the empty
        // string, which schedule treats as no seed.
        final Object value = invokeNoArgs(widget, "getValue", "getText");
        return value instanceof String string ? string : "";
    }

    /**
     * Numeric text is used as is, e.g. "-5" gives -5; anything else, including a number beyond the
     * long range, falls back to String.hashCode, so "abc" gives 97*31*31 + 98*31 + 99 = 96354.
     */
    static long parseMinecraftSeed(final String text)
    {
        try
        {
            return Long.parseLong(text);
        }
        catch (final NumberFormatException ignored)
        {
            return text.hashCode();
        }
    }

    private static int widgetInt(
            final Object widget,
            final String method,
            final String field,
            final int fallback)
    {
        // Tries the getter first, then the named field, then the fallback.
        final Object value = invokeNoArgs(widget, method);
        return value instanceof Number number
                ? number.intValue()
                : intField(widget, field, fallback);
    }

    private static boolean booleanValue(
            final Object target,
            final String method,
            final String field,
            final boolean fallback)
    {
        final Object value = invokeNoArgs(target, method);
        if (value instanceof Boolean result)
            return result;
        final Object fieldValue = namedField(target, field);
        return fieldValue instanceof Boolean fieldBoolean ? fieldBoolean : fallback;
    }

    /**
     * Each name is tried in order, and for each one the search walks from the runtime class up
     * through its superclasses and invokes the first declared no-arg method found.
     * InvocationTargetException is also a ReflectiveOperationException, so a method that throws is
     * treated like a missing one; other exceptions reach the caller.
     */
    private static Object invokeNoArgs(final Object target, final String... names)
    {
        if (target == null)
            return null;
        for (final String name : names)
        {
            Class<?> type = target.getClass();
            while (type != null)
            {
                try
                {
                    final Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method.invoke(target);
                }
                catch (final ReflectiveOperationException ignored)
                {
                    type = type.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * The nearest declaration wins, so a subclass field hides a same-named field above it.
     */
    private static Object namedField(final Object target, final String name)
    {
        if (target == null)
            return null;
        Class<?> type = target.getClass();
        while (type != null)
        {
            try
            {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            }
            catch (final ReflectiveOperationException ignored)
            {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    private static int intField(final Object target, final String name, final int fallback)
    {
        final Object value = namedField(target, name);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * Returns the first non-null field value whose runtime class has the given simple name,
     * checking the object's own class before its superclasses; draw finds the screen's Font this
     * way without knowing the field name.
     */
    private static Object findByTypeSimpleName(final Object target, final String simpleName)
    {
        if (target == null)
            return null;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
        {
            for (final Field field : type.getDeclaredFields())
            {
                try
                {
                    field.setAccessible(true);
                    final Object value = field.get(target);
                    if (value != null && value.getClass().getSimpleName().equals(simpleName))
                        return value;
                }
                catch (final ReflectiveOperationException ignored)
                {
                }
            }
        }
        return null;
    }

    private static final class State
    {
        /**
         * Held weakly, because the state is the value under this screen's weak key in STATES.
         */
        private final WeakReference<Screen> screen;
        /**
         * Bumped by each schedule and by cancel; a job compares the number it captured with this
         * one to tell whether it is still the latest request.
         */
        private final AtomicInteger generation = new AtomicInteger();
        private volatile Future<?> pending;
        /**
         * The trimmed text draw saw last; a change against it triggers schedule, and jobs check it
         * again before writing.
         */
        private volatile String lastText;
        private volatile String phrase = "Enter a seed to analyze.";
        private volatile int color = 0xFF9FA7B4;
        private volatile boolean loggedFailure;
        private volatile boolean closed;

        private State(final Screen screen)
        {
            this.screen = new WeakReference<>(screen);
        }

        private void draw(final GuiGraphicsExtractor graphics) throws Exception
        {
            // Once cancelled, a State neither draws nor schedules, even if render events still
            // reach it.
            if (closed)
                return;
            final Screen screen = this.screen.get();
            final Object tab = currentWorldTab(screen);
            if (tab == null)
                return;

            final Object seedEdit = namedField(tab, "seedEdit");
            // A hidden seed box suppresses the preview; if neither isVisible nor visible is found,
            // the box counts as visible.
            if (seedEdit == null
                    || !booleanValue(seedEdit, "isVisible", "visible", true))
                return;

            final String text = textOf(seedEdit).trim();
            // lastText starts null, so the first frame schedules even for empty text, which sets
            // the prompt; after that, schedule runs once per change and not once per frame.
            if (!Objects.equals(text, lastText))
            {
                lastText = text;
                schedule(text);
            }

            // Scheduling happens before this check, so evaluation still proceeds when no Font is
            // found and only the drawing is skipped.
            final Font font = (Font) findByTypeSimpleName(screen, "Font");
            if (font == null)
                return;

            final int width = intField(screen, "width", graphics.guiWidth());
            final int height = intField(screen, "height", graphics.guiHeight());
            final int editY = widgetInt(seedEdit, "getY", "y", 160);
            final int editHeight = widgetInt(seedEdit, "getHeight", "height", 20);
            final int center = width / 2;
            // Aims 132 px below the seed box but stays 92 px above the bottom: with editY 160,
            // editHeight 20 and height 240, the candidate 312 is capped to 148, and the phrase is
            // drawn at 163.
            final int y = Math.min(height - 92, editY + editHeight + 132);

            graphics.centeredText(
                    font,
                    "YellowBedSticks",
                    center,
                    y,
                    0xFFA09BB0);
            graphics.centeredText(font, phrase, center, y + 15, color);
        }

        private synchronized void schedule(final String text)
        {
            // Incremented first, so a job that is already running sees a newer generation and
            // discards its result.
            final int requestedGeneration = generation.incrementAndGet();
            final Future<?> old = pending;
            // cancel(true) drops a job still waiting out the delay and interrupts one that is
            // already running.
            if (old != null)
                old.cancel(true);
            if (text.isEmpty())
            {
                phrase = "Enter a seed to analyze.";
                color = 0xFF9FA7B4;
                pending = null;
                return;
            }
            phrase = "Analyzing recipes...";
            color = 0xFFA09BB0;
            final long seed = parseMinecraftSeed(text);
            pending = WORKER.schedule(() -> {
                try
                {
                    final String resultPhrase = DifficultyV5Engine.phrase(seed);
                    // OR-ing in 0xff000000 forces full alpha, e.g. 0x33AA55 becomes 0xFF33AA55, so
                    // a zero alpha cannot hide the text.
                    final int resultColor = 0xff000000 | DifficultyV5Engine.color(seed);
                    // The result is dropped if the screen closed, a newer request exists, or the
                    // text changed meanwhile. Holding the lock that schedule takes keeps a newer
                    // request from landing between this check and the write.
                    synchronized (State.this)
                    {
                        if (!closed && generation.get() == requestedGeneration && Objects.equals(lastText, text))
                        {
                            phrase = resultPhrase;
                            color = resultColor;
                            YbsDiagnostics.event("difficulty_preview_complete", Map.of(
                                    "seed", seed,
                                    "phrase", resultPhrase,
                                    "color", Integer.toHexString(resultColor)));
                        }
                    }
                }
                catch (Throwable failure)
                {
                    // Failures follow the same staleness check as results, so an outdated job
                    // cannot replace a newer phrase with the error text; logging happens either
                    // way.
                    synchronized (State.this)
                    {
                        if (!closed && generation.get() == requestedGeneration && Objects.equals(lastText, text))
                        {
                            phrase = "Difficulty preview unavailable";
                            color = 0xFFFF7777;
                        }
                    }
                    SelneZa.LOGGER.debug("Async difficulty preview failed for seed {}", seed, failure);
                    YbsDiagnostics.failure("difficulty_preview_evaluation_failed", failure,
                            Map.of("seed", seed));
                }
            }, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
        }

        /**
         * closed and generation change before the future is cancelled, so a job already past
         * cancellation still fails its check and writes nothing.
         */
        private void cancel()
        {
            closed = true;
            generation.incrementAndGet();
            final Future<?> work = pending;
            if (work != null)
                work.cancel(true);
            pending = null;
        }
    }

    /**
     * The threads are daemons so pending previews never keep the JVM alive; they are named with 1,
     * 2, … in creation order and run one step below normal priority.
     */
    private static final class DaemonFactory implements ThreadFactory
    {
        private final AtomicInteger sequence = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable runnable)
        {
            final Thread thread = new Thread(runnable,
                    "YellowBedSticks-Difficulty-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    }
}
