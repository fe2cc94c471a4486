/*
 * Shows a difficulty estimate for the typed seed on the create-world screen, reaching Minecraft
 * and Fabric only through reflection. init registers a Fabric AFTER_INIT listener as a dynamic
 * proxy. For each screen of the CREATE_WORLD_SCREEN class, afterInit builds a PreviewState and
 * registers a per-screen afterRender proxy. Each frame, afterRender finds the text renderer, the
 * selected tab and the seed text field, passes the seed text to updateEvaluation, and draws a
 * label and the current status below the seed field. updateEvaluation debounces changes onto one
 * daemon thread, and evaluate writes results back into the shared PreviewState under its monitor.
 */
package selneza.client;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Difficulty preview on the world-creation screen.
 *
 * All Minecraft and Fabric API crossings are reflective; the screen, tab and
 * seed objects are discovered at runtime.
 */
public final class DifficultyPreviewClient {
    /**
     * Runtime class names compared by isInstance; nested types use the binary $ form, as in
     * WORLD_TAB.
     */
    private static final String CREATE_WORLD_SCREEN = "net.minecraft.class_525";
    private static final String WORLD_TAB = "net.minecraft.class_525$class_8095";
    private static final String TEXT_FIELD = "net.minecraft.class_342";
    private static final String DRAW_CONTEXT = "net.minecraft.class_332";
    private static final String TEXT_RENDERER = "net.minecraft.class_327";

    /**
     * Makes init run once; a second call returns without registering a second AFTER_INIT listener.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * One state per create-world screen. A later init of the same screen replaces its entry with a
     * fresh state. The state is held weakly, because it holds its screen, the weak key; the
     * screen's render listener keeps it alive.
     */
    private static final Map<Object, WeakReference<PreviewState>> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keys already printed by reportOnce, so a failure repeated every frame is logged once;
     * entries are never removed.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();
    /**
     * One daemon thread runs every scheduled evaluate in submission order and does not keep the
     * JVM alive at exit.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "yellowbedsticks-alpha8k-preview");
                thread.setDaemon(true);
                return thread;
            });

    @SuppressWarnings("unused") // Kept alive in a static field for the client lifetime.
    private static volatile Object afterInitProxy;

    private DifficultyPreviewClient() {
    }

    /**
     * Loads ScreenEvents and its AfterInit interface without initializing them, wraps afterInit in
     * a proxy, and registers it through Event.register. Any failure, such as the Fabric screen API
     * being absent, is reported and leaves the preview off; INITIALIZED stays true, so calling
     * init again does nothing.
     */
    public static void init() {
        if (!INITIALIZED.compareAndSet(false, true)) return;
        try {
            ClassLoader loader = DifficultyPreviewClient.class.getClassLoader();
            Class<?> screenEvents = Class.forName(
                    "net.fabricmc.fabric.api.client.screen.v1.ScreenEvents", false, loader);
            Class<?> afterInitType = Class.forName(
                    "net.fabricmc.fabric.api.client.screen.v1.ScreenEvents$AfterInit", false, loader);
            Object afterInitEvent = screenEvents.getField("AFTER_INIT").get(null);
            Object afterInitProxy = Proxy.newProxyInstance(loader, new Class<?>[] {afterInitType},
                    (proxy, method, args) -> {
                        // The proxy ignores which method was called; a call without arguments
                        // arrives with null args and is skipped.
                        if (args != null) afterInit(args);
                        return null;
                    });
            register(afterInitEvent, afterInitProxy);
            DifficultyPreviewClient.afterInitProxy = afterInitProxy;
        } catch (Throwable throwable) {
            report("init", throwable);
        }
    }

    /**
     * Picks the screen and its size out of the listener arguments by type, not position: the first
     * Integer becomes width and any later one height. For arguments (client, screen, 854, 480),
     * width is 854 and height is 480. If no argument has the exact create-world class name, it
     * returns without doing anything.
     */
    private static void afterInit(Object[] args) {
        Object screen = null;
        int width = 0;
        int height = 0;
        int intSeen = 0;
        if (args != null) {
            for (Object arg : args) {
                // Exact class-name match, so a subclass of that screen is not picked up.
                if (arg != null && CREATE_WORLD_SCREEN.equals(arg.getClass().getName())) screen = arg;
                if (arg instanceof Integer value) {
                    if (intSeen++ == 0) width = value;
                    else height = value;
                }
            }
        }
        if (screen == null) return;

        try {
            PreviewState state = new PreviewState(screen, width, height);
            STATES.put(screen, new WeakReference<>(state));
            registerAfterRender(screen, state);
        } catch (Throwable throwable) {
            report("screen-init", throwable);
        }
    }

    /**
     * Finds the static one-argument afterRender method on ScreenEvents by name and arity, and
     * calls it with the screen to get that screen's event. It then registers a proxy that forwards
     * each call to afterRender with this state. Storing the proxy on the state gives it a strong
     * reference for as long as the state is reachable.
     */
    private static void registerAfterRender(Object screen, PreviewState state) throws Exception {
        ClassLoader loader = DifficultyPreviewClient.class.getClassLoader();
        Class<?> screenEvents = Class.forName(
                "net.fabricmc.fabric.api.client.screen.v1.ScreenEvents", false, loader);
        Class<?> afterRenderType = Class.forName(
                "net.fabricmc.fabric.api.client.screen.v1.ScreenEvents$AfterRender", false, loader);

        Method afterRenderMethod = null;
        for (Method method : screenEvents.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    && method.getName().equals("afterRender")
                    && method.getParameterCount() == 1) {
                afterRenderMethod = method;
                break;
            }
        }
        if (afterRenderMethod == null) {
            // Propagates to afterInit, which reports it under screen-init.
            throw new NoSuchMethodException("ScreenEvents.afterRender(Screen)");
        }
        Object afterRenderEvent = afterRenderMethod.invoke(null, screen);

        Object proxy = Proxy.newProxyInstance(loader, new Class<?>[] {afterRenderType},
                (p, method, args) -> {
                    afterRender(state, args);
                    return null;
                });
        state.afterRenderProxy = proxy;
        register(afterRenderEvent, proxy);
    }

    /**
     * Re-reads size, tab and seed field from the live screen on every call instead of caching
     * them, so tab switches and layout changes show up on the next frame. Any failure is logged
     * once per distinct message, and that frame draws nothing.
     */
    private static void afterRender(PreviewState state, Object[] args) {
        try {
            state.frameCount++;
            Object context = findArgAssignable(args, DRAW_CONTEXT);
            if (context == null) return;

            // Prefers the field named field_22793, falling back to the first field of
            // TEXT_RENDERER type when that field is missing or of another type.
            Object renderer = readNamedField(state.screen, "field_22793");
            if (renderer == null || !isInstance(renderer, TEXT_RENDERER)) {
                renderer = findFieldByType(state.screen, TEXT_RENDERER);
            }
            if (renderer == null) return;

            // Keeps the last known size when the field is absent or not numeric.
            int width = intField(state.screen, "field_22789", state.width);
            int height = intField(state.screen, "field_22790", state.height);
            state.width = width;
            state.height = height;

            Object selectedTab = findCurrentTab(state.screen);
            // isInstance also accepts subclasses of WORLD_TAB.
            boolean worldTab = selectedTab != null && isInstance(selectedTab, WORLD_TAB);
            state.currentTab = selectedTab;

            Object seedField = null;
            if (worldTab) {
                seedField = readNamedField(selectedTab, "field_42191");
                if (seedField == null || !isInstance(seedField, TEXT_FIELD)) {
                    // When the named field is missing or not a text field, it searches the
                    // screen's object graph and takes the best-scoring text field.
                    seedField = chooseSeedFieldByCandidates(state.screen, selectedTab);
                }
            }
            state.seedField = seedField;

            String currentSeed = seedField == null ? null : readText(seedField);
            // Runs whenever the World tab is shown, even without a seed field, in which case the
            // empty string resets the status; unchanged text returns early, so a call every frame
            // costs little.
            if (worldTab) updateEvaluation(state, currentSeed == null ? "" : currentSeed);

            // Only drawn on the World tab once a seed field has been found.
            if (!worldTab || seedField == null) return;
            String text;
            int colour;
            // evaluate writes status and color from the executor thread, so both are read together
            // under the monitor and a text is never paired with another result's colour.
            synchronized (state) {
                text = state.status;
                colour = state.color;
            }
            // Covers a blank status; the initial and reset status already hold this text.
            if (text == null || text.isBlank()) text = "Enter a seed to analyze.";

            String label = "YellowBedSticks";
            int centre = width / 2;
            int seedY = intField(seedField, "field_22761", 0);
            int seedH = intField(seedField, "field_22759", 20);
            // The label goes 62 px below the seed field's bottom edge, but no lower than 55 px
            // above the screen bottom. With seedY 60, seedH 20 and height 240, min(185, 142) gives
            // 142, and the status line goes at 154.
            int labelY = Math.min(height - 55, seedY + seedH + 62);
            int labelY2 = labelY + 12;
            drawCenteredText(context, renderer, label, centre, labelY, 0xA0A0A0);
            drawCenteredText(context, renderer, text, centre, labelY2, colour);
        } catch (Throwable throwable) {
            reportOnce("render", throwable);
        }
    }

    /**
     * Finds the tab manager through field_42172 or, failing that, any field of type class_8088,
     * and asks it for the current tab with method_48614. If that method is missing, it reads
     * field_42143. As a last resort it returns the first field value that is a WORLD_TAB or whose
     * class name contains class_809. It returns null when nothing matches or when any step throws.
     */
    private static Object findCurrentTab(Object screen) {
        try {
            Object manager = readNamedField(screen, "field_42172");
            if (manager == null || !isInstance(manager, "net.minecraft.class_8088")) {
                manager = findFieldByType(screen, "net.minecraft.class_8088");
            }
            if (manager == null) return null;

            Method method = findMethod(manager.getClass(), "method_48614", 0);
            if (method != null) return method.invoke(manager);

            Object direct = readNamedField(manager, "field_42143");
            if (direct != null) return direct;
            for (Field field : allFields(manager.getClass())) {
                field.setAccessible(true);
                Object value = field.get(manager);
                if (value != null && (isInstance(value, WORLD_TAB)
                        || value.getClass().getName().contains("class_809"))) {
                    return value;
                }
            }
        } catch (Throwable throwable) {
            reportOnce("current-tab", throwable);
        }
        return null;
    }

    /**
     * Scores every TEXT_FIELD reachable from the screen (depth 9, 1800 visits) and returns the
     * highest. On a tie the first one found wins, which in breadth-first order is the shallowest.
     * Points: +1000 for a path through field_42191, +250 for a path naming class_8095 or WorldTab,
     * +50 if the field is empty, and -1000 for the text "New World" or for the candidate being the
     * selected tab. An empty field at root.field_42191 scores 1050. With no text fields the result
     * is null.
     */
    private static Object chooseSeedFieldByCandidates(Object screen, Object selectedTab) {
        List<Found> fields = findObjects(screen, TEXT_FIELD, 9, 1800);
        Object best = null;
        int bestScore = Integer.MIN_VALUE;
        StringBuilder dump = new StringBuilder();
        for (Found found : fields) {
            Object candidate = found.value;
            String text = readText(candidate);
            int score = 0;
            if (found.path.contains("field_42191")) score += 1000;
            if (found.path.contains("class_8095") || found.path.contains("WorldTab")) score += 250;
            if (text == null || text.isBlank()) score += 50;
            if ("New World".equals(text)) score -= 1000;
            if (candidate == selectedTab) score -= 1000;
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
            dump.append("\n  score=").append(score).append(" path=").append(found.path)
                    .append(" ").append(describeTextField(candidate));
        }
        return best;
    }

    /**
     * Called every frame with the seed field text; it trims the text and returns if nothing
     * changed. A change bumps generation and cancels the pending job without interrupting a
     * running one. Blank text resets the status; other text shows the analyzing message and
     * schedules evaluate 350 ms later. Typing "1", "12", "123" less than 350 ms apart cancels the
     * first two jobs, so only "123" is analysed.
     */
    private static void updateEvaluation(PreviewState state, String rawSeed) {
        String seedText = rawSeed == null ? "" : rawSeed.trim();
        synchronized (state) {
            if (Objects.equals(seedText, state.seedText)) return;
            state.seedText = seedText;
            state.generation++;
            long generation = state.generation;
            if (state.pending != null) state.pending.cancel(false);
            state.pending = null;

            if (seedText.isBlank()) {
                state.status = "Enter a seed to analyze.";
                state.color = 0xA0A0A0;
                return;
            }

            // Parsing happens while holding the monitor, so the seed stored here matches seedText
            // for evaluate's later check.
            long seed = parseSeed(seedText);
            state.seed = seed;
            state.status = "Analyzing recipes...";
            state.color = 0xAAAAAA;
            state.pending = EXECUTOR.schedule(
                    () -> evaluate(state, seedText, seed, generation),
                    350L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs on the executor thread, with the engine call outside the lock. The result is published
     * only if generation, text and seed still match what was scheduled, so a result for text that
     * was typed over is dropped. On failure the error status appears only for the current
     * generation, while the throwable is reported in every case.
     */
    private static void evaluate(PreviewState state, String seedText, long seed, long generation) {
        try {
            DifficultyV5Engine.Evaluation evaluation = DifficultyV5Engine.evaluate(seed);
            synchronized (state) {
                if (state.generation == generation
                        && Objects.equals(state.seedText, seedText)
                        && state.seed == seed) {
                    state.status = evaluation.phrase();
                    state.color = evaluation.difficulty().color;
                }
            }
        } catch (Throwable throwable) {
            synchronized (state) {
                if (state.generation == generation) {
                    state.status = "Could be Unknown to beat.";
                    state.color = 0xFF5555;
                }
            }
            report("evaluation", throwable);
        }
    }

    /**
     * Tries the game's seed parser, method_46720 on class_5285, which returns an OptionalLong. If
     * that method is missing, returns empty or throws, it falls back to Long.parseLong and then to
     * String.hashCode widened to long. For example, "12345" gives 12345 and "abc" gives 96354.
     */
    private static long parseSeed(String text) {
        try {
            Class<?> worldGenSettings = Class.forName(
                    "net.minecraft.class_5285", false, DifficultyPreviewClient.class.getClassLoader());
            Method method = findMethod(worldGenSettings, "method_46720", 1);
            if (method != null) {
                Object optional = method.invoke(null, text);
                if (optional instanceof OptionalLong optionalLong && optionalLong.isPresent()) {
                    return optionalLong.getAsLong();
                }
            }
        } catch (Throwable throwable) {
            reportOnce("seed-parse", throwable);
        }

        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
            return text.hashCode();
        }
    }

    /**
     * Only the first five-parameter method_25300 that findMethod finds is checked. It must take
     * (renderer-compatible type, String, int, int, int); any other shape throws
     * NoSuchMethodException instead of being invoked with mismatched arguments.
     */
    private static void drawCenteredText(Object context, Object renderer, String text,
                                         int centreX, int y, int colour) throws Exception {
        Method method = findMethod(context.getClass(), "method_25300", 5);
        if (method == null) throw new NoSuchMethodException("DrawContext.method_25300(String centered text)");
        Class<?>[] parameters = method.getParameterTypes();
        if (parameters.length != 5
                || !isAssignableType(parameters[0], renderer)
                || parameters[1] != String.class
                || parameters[2] != int.class
                || parameters[3] != int.class
                || parameters[4] != int.class) {
            throw new NoSuchMethodException("Unexpected method_25300 descriptor");
        }
        method.invoke(context, renderer, text, centreX, y, colour);
    }

    private static int textWidth(Object renderer, String text) {
        try {
            Method method = findMethod(renderer.getClass(), "method_1727", 1);
            if (method != null) return ((Number) method.invoke(renderer, text)).intValue();
        } catch (Throwable ignored) {
        }
        return text.length() * 6;
    }

    /**
     * Reads the content with method_1882, or else from field_2092, converting it with
     * String.valueOf. Returns null for a null field, an absent value, or a reflective failure,
     * which is logged once.
     */
    private static String readText(Object textField) {
        if (textField == null) return null;
        try {
            Method method = findMethod(textField.getClass(), "method_1882", 0);
            if (method != null) return String.valueOf(method.invoke(textField));
            Object fieldValue = readNamedField(textField, "field_2092");
            return fieldValue == null ? null : String.valueOf(fieldValue);
        } catch (Throwable throwable) {
            reportOnce("read-text", throwable);
            return null;
        }
    }

    private static void dumpScreenGraph(Object root, String reason) {
        try {
            List<Found> tabs = findObjects(root, WORLD_TAB, 9, 1800);
            List<Found> fields = findObjects(root, TEXT_FIELD, 9, 1800);
            StringBuilder text = new StringBuilder();
            text.append("reason=").append(reason)
                    .append(" worldTabs=").append(tabs.size())
                    .append(" textFields=").append(fields.size());
            for (Found tab : tabs) text.append("\n  TAB ").append(tab.path).append(" ").append(describe(tab.value));
            for (Found field : fields) text.append("\n  FIELD ").append(field.path).append(" ")
                    .append(describeTextField(field.value));
        } catch (Throwable throwable) {
            reportOnce("dump-graph", throwable);
        }
    }

    /**
     * Breadth-first walk from root through every declared and inherited field. It collects each
     * object that isInstance of exactType, with a dotted path such as root.tabs[2].field. The
     * IdentityHashMap keeps cycles and shared objects from being visited twice. maxDepth stops
     * descent and maxVisits caps dequeues, including skipped nulls and repeats. Iterables and
     * non-primitive arrays are expanded element by element one level deeper; leaf types are
     * matched but not entered.
     */
    private static List<Found> findObjects(Object root, String exactType, int maxDepth, int maxVisits) {
        ArrayList<Found> result = new ArrayList<>();
        if (root == null) return result;
        IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<>();
        ArrayDeque<FoundDepth> queue = new ArrayDeque<>();
        queue.add(new FoundDepth(root, "root", 0));
        int visits = 0;
        while (!queue.isEmpty() && visits++ < maxVisits) {
            FoundDepth node = queue.removeFirst();
            Object value = node.value;
            // put returns the previous mapping, so a non-null result means this exact object was
            // already handled.
            if (value == null || visited.put(value, Boolean.TRUE) != null) continue;
            if (isInstance(value, exactType)) result.add(new Found(value, node.path));
            if (node.depth >= maxDepth || isLeaf(value.getClass())) continue;

            for (Field field : allFields(value.getClass())) {
                try {
                    field.setAccessible(true);
                    Object child = field.get(value);
                    if (child == null) continue;
                    // If iteration throws, the catch skips the rest of the collection; elements
                    // queued before the throw stay queued.
                    if (child instanceof Iterable<?> iterable) {
                        int index = 0;
                        for (Object item : iterable) queue.add(new FoundDepth(item,
                                node.path + "." + field.getName() + "[" + index++ + "]", node.depth + 1));
                    } else if (child.getClass().isArray() && !child.getClass().getComponentType().isPrimitive()) {
                        int length = Array.getLength(child);
                        for (int i = 0; i < length; i++) queue.add(new FoundDepth(Array.get(child, i),
                                node.path + "." + field.getName() + "[" + i + "]", node.depth + 1));
                    } else {
                        queue.add(new FoundDepth(child, node.path + "." + field.getName(), node.depth + 1));
                    }
                } catch (Throwable ignored) {
                    // Skip fields that cannot be read.
                }
            }
        }
        return result;
    }

    /**
     * Types the walk does not enter: primitives, enums, and JDK classes in these packages, such as
     * strings, boxed numbers, threads and executors.
     */
    private static boolean isLeaf(Class<?> type) {
        String name = type.getName();
        return type.isPrimitive() || type.isEnum()
                || name.startsWith("java.lang.")
                || name.startsWith("java.time.")
                || name.startsWith("java.nio.")
                || name.startsWith("java.util.concurrent.");
    }

    private static Object findArgAssignable(Object[] args, String typeName) {
        if (args == null) return null;
        for (Object arg : args) if (arg != null && isInstance(arg, typeName)) return arg;
        return null;
    }

    /**
     * Tests by loading the named class without initializing it. If the class cannot be loaded, it
     * compares names along the superclass chain instead, which ignores interfaces.
     */
    private static boolean isInstance(Object value, String typeName) {
        if (value == null) return false;
        try {
            return Class.forName(typeName, false, DifficultyPreviewClient.class.getClassLoader())
                    .isInstance(value);
        } catch (Throwable ignored) {
            for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
                if (typeName.equals(type.getName())) return true;
            }
            return false;
        }
    }

    private static boolean isAssignableType(Class<?> parameter, Object value) {
        return value != null && parameter.isAssignableFrom(value.getClass());
    }

    /**
     * Returns the first non-null field value, own class first then superclasses, that is an
     * instance of typeName; fields that cannot be read are skipped.
     */
    private static Object findFieldByType(Object root, String typeName) {
        if (root == null) return null;
        for (Field field : allFields(root.getClass())) {
            try {
                field.setAccessible(true);
                Object value = field.get(root);
                if (value != null && isInstance(value, typeName)) return value;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Object readNamedField(Object root, String name) {
        if (root == null) return null;
        Field field = findField(root.getClass(), name);
        if (field == null) return null;
        try {
            field.setAccessible(true);
            return field.get(root);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int intField(Object root, String name, int fallback) {
        Object value = readNamedField(root, name);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * Checks the class and then each superclass for a declared field of any visibility, so with
     * shadowing the nearest declaration wins.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static List<Field> allFields(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            fields.addAll(Arrays.asList(current.getDeclaredFields()));
        }
        return fields;
    }

    /**
     * Prefers declared methods of any visibility, nearest class first, made accessible. Then it
     * tries public methods, including inherited interface ones, via getMethods. Only name and
     * parameter count are compared, so among overloads of the same arity it returns the first one
     * reflection lists.
     */
    private static Method findMethod(Class<?> type, String name, int parameters) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) return method;
        }
        return null;
    }

    private static List<Method> allMethods(Class<?> type) {
        ArrayList<Method> methods = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            methods.addAll(Arrays.asList(current.getDeclaredMethods()));
        }
        return methods;
    }

    /**
     * Looks up register with the erased listener parameter type Object, matching Fabric's generic
     * Event.register.
     */
    private static void register(Object event, Object listener) throws Exception {
        Class<?> eventType = Class.forName("net.fabricmc.fabric.api.event.Event", false,
                DifficultyPreviewClient.class.getClassLoader());
        Method register = eventType.getMethod("register", Object.class);
        register.invoke(event, listener);
    }

    private static String describe(Object value) {
        if (value == null) return "null";
        return value.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(value));
    }

    private static String describeTextField(Object field) {
        if (field == null) return "null";
        return describe(field)
                + " text=" + quote(readText(field))
                + " x=" + intField(field, "field_22760", -1)
                + " y=" + intField(field, "field_22761", -1)
                + " w=" + intField(field, "field_22758", -1)
                + " h=" + intField(field, "field_22759", -1);
    }

    private static String describeArgs(Object[] args) {
        if (args == null) return "null";
        ArrayList<String> parts = new ArrayList<>();
        for (Object arg : args) parts.add(describe(arg));
        return parts.toString();
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\n", "\\n") + "\"";
    }

    /**
     * Deduplicates on stage, exception class and message, so two failures that differ only in
     * message are both printed.
     */
    private static void reportOnce(String key, Throwable throwable) {
        if (REPORTED.add(key + ":" + throwable.getClass().getName() + ":" + throwable.getMessage())) {
            report(key, throwable);
        }
    }

    private static void report(String stage, Throwable throwable) {
        System.err.println("[YellowBedSticks alpha8j] preview " + stage + " failed: " + throwable);
        throwable.printStackTrace(System.err);
    }

    /**
     * Per-screen state shared by render callbacks and the executor thread. seedText, seed,
     * generation, pending, status and color are read and written only under this object's monitor;
     * the other mutable fields are updated by afterRender.
     */
    private static final class PreviewState {
        final Object screen;
        final int initialWidth;
        final int initialHeight;
        int width;
        int height;
        Object afterRenderProxy;
        Object currentTab;
        Object seedField;
        long frameCount;
        /**
         * Starts null, not empty, so the first updateEvaluation counts as a change even for empty
         * text and sets the status.
         */
        String seedText = null;
        long seed;
        /**
         * Incremented on every seed text change; evaluate compares it to the value captured at
         * scheduling time and drops stale results.
         */
        long generation;
        ScheduledFuture<?> pending;
        String status = "Enter a seed to analyze.";
        int color = 0xA0A0A0;

        PreviewState(Object screen, int width, int height) {
            this.screen = screen;
            this.initialWidth = width;
            this.initialHeight = height;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A findObjects match with its field path from the walk root.
     */
    private record Found(Object value, String path) { }
    /**
     * findObjects queue entry; depth counts fields and elements from the root.
     */
    private record FoundDepth(Object value, String path, int depth) { }
}
