/*
 * Saves and restores the planner screen's UI state (tab, target, camera, scroll, expanded tree
 * paths, branch choices, favorites) as one key=value text file per seed and fingerprint under
 * config/selneza-codex in the working directory. load first returns an in-memory session copy when
 * it matches, and that copy is dropped whenever CodexState.data() returns a different object.
 * Otherwise load parses the file, skipping malformed lines, and falls back to defaults when the
 * file's format, seed or fingerprint do not match. save replaces the session copy before writing,
 * so a later load for the same seed and fingerprint skips the disk. Free-form strings are stored
 * as unpadded URL-safe Base64.
 */
package selneza.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Local UI-only planner persistence. */
public final class PlannerPersistence {
  /**
   * Written both into the file and into its name; a file whose format line differs, or lacks one,
   * loads as defaults.
   */
  private static final int FORMAT_VERSION = 1;
  public static final int CURRENT_LAYOUT_VERSION = 2;
  /**
   * The URL-safe alphabet without padding never yields '=' or ',', so encoded text cannot break
   * the key=value split or the comma-joined expanded list.
   */
  private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
  private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

  /**
   * Last state loaded, saved or defaulted; load hands it back while seed and fingerprint match.
   */
  private static State sessionState;
  /**
   * Identity of the codex data the session state belongs to; compared with != so only a new data
   * object, not changed contents, clears the cache.
   */
  private static Object sessionDataToken;

  private PlannerPersistence() {}

  public static State load(long seed, String fingerprint) {
    CodexData currentData = CodexState.data();
    if (sessionDataToken != currentData) {
      sessionState = null;
      sessionDataToken = currentData;
    }
    if (sessionState != null
        && sessionState.seed() == seed
        && fingerprint.equals(sessionState.fingerprint())) {
      return sessionState;
    }
    Path path = path(seed, fingerprint);
    // A missing file yields defaults, which State.defaults also installs as the session state.
    if (!Files.isRegularFile(path)) return State.defaults(seed, fingerprint);
    try {
      // Starting values for keys the file may omit; -1 guarantees the format check fails when no
      // format line is present.
      int format = -1;
      long fileSeed = Long.MIN_VALUE;
      String fileFingerprint = "";
      String tab = "PLAN";
      String target = "";
      String rank = "BALANCED";
      int route = 0;
      double cameraX = 0.0;
      double cameraY = 0.0;
      double zoom = 1.0;
      int catalog = 0;
      int layoutVersion = 1;
      List<String> expanded = new ArrayList<>();
      LinkedHashMap<String, String> choices = new LinkedHashMap<>();
      LinkedHashMap<String, String> recipes = new LinkedHashMap<>();
      List<String> favorites = new ArrayList<>();
      // Keys are matched by exact text; unknown keys are ignored, and for repeated single-value
      // keys the last line wins.
      for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
        if (line.isBlank() || line.startsWith("#")) continue;
        int separator = line.indexOf('=');
        if (separator < 0) continue;
        String key = line.substring(0, separator);
        String value = line.substring(separator + 1);
        // Each line is parsed in its own try, so a bad number or invalid Base64 discards only that
        // line's value.
        try {
          switch (key) {
            case "format" -> format = Integer.parseInt(value);
            case "seed" -> fileSeed = Long.parseLong(value);
            case "fingerprint" -> fileFingerprint = value;
            case "tab" -> tab = value;
            case "target" -> target = decode(value);
            case "mode" -> rank = value;
            // Negative route and scroll values are raised to 0.
            case "route" -> route = Math.max(0, Integer.parseInt(value));
            case "camera" -> {
              // The -1 limit keeps trailing empty fields, so "1,2," gives three parts and fails in
              // parseDouble instead of silently becoming two parts.
              String[] parts = value.split(",", -1);
              if (parts.length == 3) {
                cameraX = finite(Double.parseDouble(parts[0]), 0.0);
                cameraY = finite(Double.parseDouble(parts[1]), 0.0);
                // Non-finite numbers fall back, and zoom is bounded: 5.0 becomes 3.50, NaN becomes
                // 1.0.
                zoom = clamp(finite(Double.parseDouble(parts[2]), 1.0), 0.12, 3.50);
              }
            }
            case "catalogScroll" -> catalog = Math.max(0, Integer.parseInt(value));
            case "layoutVersion" -> layoutVersion = Math.max(1, Integer.parseInt(value));
            case "favorite" -> {
              String itemId = decode(value);
              // Duplicates are dropped so each favorite appears once, in file order.
              if (!itemId.isBlank() && !favorites.contains(itemId)) favorites.add(itemId);
            }
            case "expanded" -> {
              if (!value.isBlank()) {
                // Unlike favorites, expanded paths keep duplicates.
                for (String encoded : value.split(",")) {
                  String treePath = decode(encoded);
                  if (!treePath.isBlank()) expanded.add(treePath);
                }
              }
            }
            default -> {
              if (key.startsWith("choice.")) {
                String substituteId = decode(key.substring("choice.".length()));
                String recipeId = decode(value);
                if (!substituteId.isBlank() && !recipeId.isBlank()) choices.put(substituteId, recipeId);
              } else if (key.startsWith("recipe.")) {
                String treePath = decode(key.substring("recipe.".length()));
                String recipeId = decode(value);
                if (!treePath.isBlank() && !recipeId.isBlank()) recipes.put(treePath, recipeId);
              }
            }
          }
        } catch (RuntimeException ignored) {}
      }
      // Identity is checked only after all lines are read, because the format, seed and
      // fingerprint lines may appear in any order.
      if (format != FORMAT_VERSION || fileSeed != seed || !fingerprint.equals(fileFingerprint)) {
        return State.defaults(seed, fingerprint);
      }
      // A current layout comes back whole; from an older layout version only favorites carry
      // over, and the rest of the layout starts from defaults.
      State loaded = layoutVersion == CURRENT_LAYOUT_VERSION
          ? new State(seed, fingerprint, tab, target, rank, route, cameraX, cameraY, zoom, catalog,
              List.copyOf(expanded), choices, recipes, CURRENT_LAYOUT_VERSION, List.copyOf(favorites))
          : new State(seed, fingerprint, "SWAPS", "", "BALANCED",
              0, 0.0, 0.0, 1.0, 0, List.of("0"), Map.of(), Map.of(),
              CURRENT_LAYOUT_VERSION, List.copyOf(favorites));
      sessionState = loaded;
      return loaded;
    } catch (Throwable ex) {
      System.err.println("[SelneZaPlanner] UI state load failed safely: " + ex);
      return State.defaults(seed, fingerprint);
    }
  }

  public static void save(State state) {
    // The session copy is updated even if the write below fails.
    sessionState = state;
    Path path = path(state.seed(), state.fingerprint());
    try {
      Files.createDirectories(path.getParent());
      List<String> lines = new ArrayList<>();
      lines.add("# Identity Swap Crafting Compass");
      lines.add("format=" + FORMAT_VERSION);
      lines.add("seed=" + state.seed());
      lines.add("fingerprint=" + state.fingerprint());
      lines.add("tab=" + state.tab());
      lines.add("target=" + encode(state.targetItemId()));
      lines.add("mode=" + state.rankMode());
      // Values are normalised the same way load normalises them, so a save-load round trip returns
      // the same numbers.
      lines.add("route=" + Math.max(0, state.routeIndex()));
      // Locale.ROOT forces '.' as the decimal mark, so the commas between the three fields stay
      // unambiguous and Double.parseDouble accepts them on load.
      lines.add(String.format(Locale.ROOT, "camera=%.6f,%.6f,%.6f",
          finite(state.cameraX(), 0.0), finite(state.cameraY(), 0.0),
          clamp(finite(state.zoom(), 1.0), 0.12, 3.50)));
      lines.add("catalogScroll=" + Math.max(0, state.catalogScroll()));
      lines.add("layoutVersion=" + CURRENT_LAYOUT_VERSION);
      for (String favorite : state.favorites()) {
        // Null or blank favorites are skipped, since encode would turn them into an empty value
        // that load discards anyway.
        if (favorite != null && !favorite.isBlank()) lines.add("favorite=" + encode(favorite));
      }
      List<String> encodedPaths = new ArrayList<>();
      for (String treePath : state.expandedPaths()) {
        if (treePath != null && !treePath.isBlank()) encodedPaths.add(encode(treePath));
      }
      lines.add("expanded=" + String.join(",", encodedPaths));
      // A key or value that is blank but not null is written as empty and is dropped again on
      // load.
      for (var entry : state.branchSelections().entrySet()) {
        if (entry.getKey() != null && entry.getValue() != null) {
          lines.add("choice." + encode(entry.getKey()) + '=' + encode(entry.getValue()));
        }
      }
      for (var entry : state.branchRecipes().entrySet()) {
        if (entry.getKey() != null && entry.getValue() != null) {
          lines.add("recipe." + encode(entry.getKey()) + '=' + encode(entry.getValue()));
        }
      }
      // Writing to a sibling .tmp file and then moving it over the target means the target is
      // never left half-written when the file system supports atomic moves.
      Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
      Files.write(temporary, lines, StandardCharsets.UTF_8);
      try {
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException ignored) {
        // Without atomic move support the replacement still happens, only without the atomicity
        // guarantee.
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (Throwable ex) {
      System.err.println("[SelneZaPlanner] UI state save failed safely: " + ex);
    }
  }

  /**
   * Forces the next load to read the file again.
   */
  public static void clearSession() { sessionState = null; }

  private static Path path(long seed, String fingerprint) {
    // The seed is printed as 16 zero-padded hex digits of its two's-complement bits: 255 gives
    // 00000000000000ff, and -1 gives ffffffffffffffff.
    return Paths.get(System.getProperty("user.dir"), "config", "selneza-codex")
        .resolve(String.format(Locale.ROOT, "planner-v%d-%016x-%s.dat", FORMAT_VERSION, seed, fingerprint));
  }

  private static String encode(String raw) {
    // Null and blank strings both encode to "", and decode maps "" back to "", so blank ids never
    // survive a round trip.
    if (raw == null || raw.isBlank()) return "";
    return ENCODER.encodeToString(raw.getBytes(StandardCharsets.UTF_8));
  }

  private static String decode(String encoded) {
    if (encoded == null || encoded.isBlank()) return "";
    return new String(DECODER.decode(encoded), StandardCharsets.UTF_8);
  }

  private static double finite(double value, double fallback) { return Double.isFinite(value) ? value : fallback; }
  private static double clamp(double value, double minimum, double maximum) { return Math.max(minimum, Math.min(maximum, value)); }

  /**
   * Holds the complete UI snapshot; the shorter constructors fill the trailing fields with the
   * root path "0" expanded, empty maps, the current layout version and no favorites.
   */
  public record State(long seed, String fingerprint, String tab, String targetItemId,
      String rankMode, int routeIndex, double cameraX, double cameraY, double zoom,
      int catalogScroll, List<String> expandedPaths, Map<String, String> branchSelections,
      Map<String, String> branchRecipes, int layoutVersion, List<String> favorites) {
    public State(long seed, String fingerprint, String tab, String targetItemId,
        String rankMode, int routeIndex, double cameraX, double cameraY, double zoom,
        int catalogScroll) {
      this(seed, fingerprint, tab, targetItemId, rankMode, routeIndex, cameraX, cameraY,
          zoom, catalogScroll, List.of("0"), Map.of(), Map.of(), CURRENT_LAYOUT_VERSION,
          List.of());
    }
    public State(long seed, String fingerprint, String tab, String targetItemId,
        String rankMode, int routeIndex, double cameraX, double cameraY, double zoom,
        int catalogScroll, List<String> expandedPaths, Map<String, String> branchSelections) {
      this(seed, fingerprint, tab, targetItemId, rankMode, routeIndex, cameraX, cameraY,
          zoom, catalogScroll, expandedPaths, branchSelections, Map.of(),
          CURRENT_LAYOUT_VERSION, List.of());
    }
    public State(long seed, String fingerprint, String tab, String targetItemId,
        String rankMode, int routeIndex, double cameraX, double cameraY, double zoom,
        int catalogScroll, List<String> expandedPaths, Map<String, String> branchSelections,
        Map<String, String> branchRecipes) {
      this(seed, fingerprint, tab, targetItemId, rankMode, routeIndex, cameraX, cameraY,
          zoom, catalogScroll, expandedPaths, branchSelections, branchRecipes,
          CURRENT_LAYOUT_VERSION, List.of());
    }

    /**
     * Besides building the default state, this makes it the session state, so repeated loads for
     * the same seed and fingerprint reuse it.
     */
    static State defaults(long seed, String fingerprint) {
      State state = new State(seed, fingerprint, "SWAPS", "", "BALANCED", 0, 0, 0, 1, 0,
          List.of("0"), Map.of(), Map.of(), CURRENT_LAYOUT_VERSION, List.of());
      sessionState = state;
      return state;
    }
  }
}
