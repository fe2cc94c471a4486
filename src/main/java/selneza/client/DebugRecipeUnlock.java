/*
 * Developer-only shortcut that, on a left click over a screen's help area, marks every item known
 * to the codex state as discovered and seen, then saves that state. handle checks the button, then
 * the player name, then whether the click hit the help region, and only then calls unlockAll.
 * Every game and codex member is reached by reflection through the small field and method lookup
 * helpers at the bottom. unlockAll edits static fields of the codex state class that other code
 * shares.
 */
package selneza.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DebugRecipeUnlock {
    /**
     * Compared with equals, so the match is exact and case-sensitive; any other player name makes
     * handle return false.
     */
    private static final String ALLOWED_USERNAME = "Example_Dev";
    private DebugRecipeUnlock() {}

    /**
     * Returns true only when unlockAll ran; any reflection error is caught, logged and turned into
     * false, so failures never reach the caller.
     */
    public static boolean handle(Object screen, double mouseX, double mouseY, int button) {
        if (button != 0 || screen == null) return false;
        try {
            if (!ALLOWED_USERNAME.equals(currentUsername(screen))) return false;
            if (!clickedHelp(screen, mouseX, mouseY)) return false;
            return unlockAll();
        } catch (Throwable t) {
            System.err.println("[YellowBedSticks] Developer recipe unlock failed: " + t);
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Walks the hits list from its last entry to its first, and only the first HELP entry found
     * decides the result; HELP entries earlier in the list are never tested.
     */
    private static boolean clickedHelp(Object screen, double mouseX, double mouseY) throws Exception {
        Object hitsObject = fieldValue(screen, "hits");
        if (!(hitsObject instanceof List<?> hits)) return false;
        for (int i = hits.size() - 1; i >= 0; i--) {
            Object hit = hits.get(i);
            if (hit == null) continue;
            Object kind = fieldValue(hit, "kind");
            if (kind instanceof Enum<?> enumKind && "HELP".equals(enumKind.name())) {
                Method contains = findMethod(hit.getClass(), "contains", double.class, double.class);
                contains.setAccessible(true);
                Object value = contains.invoke(hit, mouseX, mouseY);
                return Boolean.TRUE.equals(value);
            }
        }
        return false;
    }

    // Walks screen -> client -> player -> name through intermediary field names.
    private static String currentUsername(Object screen) throws Exception {
        Object client = fieldValue(screen, "field_22787");
        // Returns an empty string instead of null so the equals check in handle fails cleanly.
        if (client == null) return "";
        Object player = fieldValue(client, "field_1726");
        if (player == null) return "";
        Object name = fieldValue(player, "field_1982");
        return name == null ? "" : String.valueOf(name);
    }

    @SuppressWarnings("unchecked")
    private static boolean unlockAll() throws Exception {
        Class<?> state = Class.forName("selneza.client.CodexState");
        Object data = state.getMethod("data").invoke(null);
        if (data == null) return true;
        Object actsAs = data.getClass().getMethod("actsAs").invoke(data);
        if (!(actsAs instanceof Map<?, ?> map)) return true;

        Field discoveriesField = findField(state, "DISCOVERIES");
        discoveriesField.setAccessible(true);
        Object discoveriesObject = discoveriesField.get(null);
        if (!(discoveriesObject instanceof Set<?> discoveriesSet)) return true;
        Set<Object> discoveries = (Set<Object>) discoveriesSet;
        // Kept for the log line: with 10 discoveries and 25 map keys, 10 of them already present,
        // the set ignores duplicates and the log shows 10 -> 25.
        int before = discoveries.size();
        for (Object key : map.keySet()) {
            if (key instanceof String itemId && !itemId.isBlank()) discoveries.add(itemId);
        }

        Field seenField = findField(state, "SEEN_ITEMS");
        seenField.setAccessible(true);
        Object seenObject = seenField.get(null);
        // Only DISCOVERIES must be a Set; if SEEN_ITEMS is not a Set it is skipped without error.
        if (seenObject instanceof Set<?> seenSet) {
            Set<Object> seen = (Set<Object>) seenSet;
            for (Object key : map.keySet()) {
                if (key instanceof String itemId && !itemId.isBlank()) seen.add(itemId);
            }
        }

        // Bumping the revision, setting dirty and clearing the planner cache all happen before
        // saveNow, so the save runs with the changed state already in place.
        bumpLong(state, "revision");
        setBoolean(state, "dirty", true);
        clearCollectionField(state, "PLANNER_CACHE");
        state.getMethod("saveNow").invoke(null);
        System.out.println("[YellowBedSticks] Developer recipe unlock: " + before + " -> " + discoveries.size());
        return true;
    }

    private static void clearCollectionField(Class<?> owner, String name) throws Exception {
        Field field = findField(owner, name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof Map<?, ?> map) map.clear();
        else if (value instanceof Collection<?> collection) collection.clear();
    }

    private static void bumpLong(Class<?> owner, String name) throws Exception {
        Field field = findField(owner, name);
        field.setAccessible(true);
        // Plain long addition, so Long.MAX_VALUE would wrap to Long.MIN_VALUE.
        field.setLong(null, field.getLong(null) + 1L);
    }

    private static void setBoolean(Class<?> owner, String name, boolean value) throws Exception {
        Field field = findField(owner, name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    private static Object fieldValue(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Checks the given class first, then each superclass, so a subclass field hides a parent field
     * with the same name.
     */
    private static Field findField(Class<?> owner, String name) throws NoSuchFieldException {
        Class<?> current = owner;
        while (current != null) {
            try { return current.getDeclaredField(name); }
            catch (NoSuchFieldException ignored) { current = current.getSuperclass(); }
        }
        throw new NoSuchFieldException(owner.getName() + "." + name);
    }

    /**
     * Parameter types must match exactly, because each class in the chain is searched with
     * getDeclaredMethod.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> current = owner;
        while (current != null) {
            try { return current.getDeclaredMethod(name, parameterTypes); }
            catch (NoSuchMethodException ignored) { current = current.getSuperclass(); }
        }
        throw new NoSuchMethodException(owner.getName() + "." + name);
    }
}
