/*
 * Rates how hard a seed's item mapping makes the game by estimating minutes to reach fourteen
 * progression capabilities and every item the data names. evaluate seeds a v4 Solution with
 * deterministic world-source costs, then repeats capability, world-conditional and recipe
 * relaxation until a pass changes nothing or MAX_ITERS passes have run. It then turns items and
 * capabilities into result records with phases, uncertainties and step lists. The weighted mean of
 * capped capability efforts picks the difficulty band and phrase. Results sit in a per-seed cache,
 * which phrase and color read through.
 */
package selneza.client;

import selneza.client.DifficultyV4ReportGenerator.AcquisitionOption;
import selneza.client.DifficultyV4ReportGenerator.Cap;
import selneza.client.DifficultyV4ReportGenerator.CapCost;
import selneza.client.DifficultyV4ReportGenerator.CapabilityResult;
import selneza.client.DifficultyV4ReportGenerator.Confidence;
import selneza.client.DifficultyV4ReportGenerator.ItemCost;
import selneza.client.DifficultyV4ReportGenerator.Route;
import selneza.client.DifficultyV4ReportGenerator.Solution;
import selneza.client.DifficultyV4ReportGenerator.Utility;
import selneza.client.DifficultyV4ReportGenerator.WorldCatalog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static selneza.client.DifficultyV4ReportGenerator.INF;
import static selneza.client.DifficultyV4ReportGenerator.MAX_ITERS;
import static selneza.client.DifficultyV4ReportGenerator.conf;
import static selneza.client.DifficultyV4ReportGenerator.human;
import static selneza.client.DifficultyV4ReportGenerator.minConf;

/**
 * Difficulty preview v5: one deterministic evaluation of a mapping seed. Efforts are minutes of the
 * v4 laboratory's world model taken at their expected values (median over success probability), with
 * no random sampling and without v4's catch-all source for unmodelled items: an item is proven only
 * by a rule-backed world source or by an executable recipe. Recipes are followed from physical input
 * through the conceptual slot it fills to the exact recipe and its physical output; a route that needs
 * its own output is rejected and counted as a cycle.
 */
public final class DifficultyV5Engine {
    /**
     * Options with this acquisition class are skipped, so their items need a modelled source or a
     * recipe.
     */
    private static final String UNMODELLED = "unmodeled rare/world source";
    private static final int CACHE_SIZE = 64;
    /**
     * Cap on the steps listed per capability; a deep route stops adding steps once it is reached.
     */
    private static final int MAX_STEPS = 160;
    /** Minutes; an unproven capability counts as this much, and no proven one counts for more. */
    private static final double EFFORT_CEILING = 600;
    /**
     * Keys are the capability ids added in evaluate; pressure and the reason sort look up every
     * capability here, and a missing entry would fail on unboxing. The weights sum to 13.9.
     */
    private static final Map<String, Double> WEIGHTS = Map.ofEntries(
            Map.entry("crafting_grid", 1.0), Map.entry("wood_mining", 0.8), Map.entry("stone_mining", 1.0),
            Map.entry("furnace", 0.8), Map.entry("fuel", 0.5), Map.entry("iron_mining", 1.2), Map.entry("bucket", 0.8),
            Map.entry("diamond_mining", 0.8), Map.entry("nether_access", 1.0), Map.entry("blaze", 1.0),
            Map.entry("pearls", 1.0), Map.entry("ender_eyes", 2.5), Map.entry("bed", 0.5), Map.entry("food", 1.0));
    /**
     * Access-ordered: get moves a seed to the end, and removeEldestEntry drops the least recently
     * used once more than 64 are held.
     */
    private static final Map<Long, Evaluation> CACHE = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Evaluation> eldest) {
            return size() > CACHE_SIZE;
        }
    });

    private DifficultyV5Engine() {}

    /** Each level's display word goes into the phrase; color is its RGB text colour. */
    public enum Difficulty {
        /**
         * difficulty picks these bands at pressures below 45, 90 and 180 minutes.
         */
        EASY("Easy", 0x55FF55),
        MODERATE("Moderate", 0xFFFF55),
        HARD("Hard", 0xFFAA00),
        BRUTAL("Brutal", 0xFF5555);

        public final String display;
        public final int color;

        Difficulty(String display, int color) {
            this.display = display;
            this.color = color;
        }
    }

    /** Progression phases, earliest first; an item's phase is the latest capability its route needs. */
    public enum Phase { EARLY, STONE, IRON, DIAMOND, NETHER, END, UNPROVEN }

    /**
     * reachableItems splits into direct world routes and recipe routes; unprovenItems is
     * totalItems minus reachable; recipesConsidered is every recipe in the data, and
     * executableRecipes those found runnable in any pass.
     */
    public record Evaluation(long seed, Difficulty difficulty, String phrase, String confidence, String summary,
                             List<String> reasons, Map<String, Capability> capabilities, SortedMap<String, ItemResult> items,
                             int totalItems, int reachableItems, int directReachableItems, int recipeReachableItems,
                             int unprovenItems, int recipesConsidered, int executableRecipes, int invalidCycleRoutes,
                             long elapsedMillis) {}

    /** effort is in minutes, infinite when unproven. */
    public record Capability(String id, String display, boolean proven, double effort, Phase phase, double uncertainty,
                             String routeSummary, List<Step> steps) {}

    /** One link of a route: a physical item filling a conceptual slot of a recipe, or a world source, station or bundle. */
    public record Step(int depth, String kind, String physicalItem, String conceptualIngredient, String recipeId,
                       String physicalOutput, int quantity, String detail) {}

    /** effortOne and effortFourteen are infinite for an unproven item. */
    public record ItemResult(String item, String craftingIdentity, boolean mapped, boolean reachable, double effortOne,
                             double effortFourteen, Phase phase, double uncertainty, String acquisitionClass,
                             List<String> physicalUtilities, String bestRoute) {}

    /** Cached per seed. */
    public static Evaluation evaluate(long seed) throws Exception {
        // A cache hit skips loading; a failure caches nothing, so the next call tries again.
        Evaluation cached = CACHE.get(seed);
        if (cached != null) return cached;
        Evaluation evaluation = evaluate(CodexData.load(seed));
        CACHE.put(seed, evaluation);
        return evaluation;
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /** "Could be <difficulty> to beat." for the seed, from the cached evaluation. */
    public static String phrase(long seed) {
        // The first call for a seed runs the full evaluation.
        return cachedEvaluation(seed).phrase();
    }

    public static int color(long seed) {
        return cachedEvaluation(seed).difficulty().color;
    }

    /**
     * Unchecked failures pass through unchanged; checked ones are wrapped, so phrase and color
     * need no throws clause.
     */
    private static Evaluation cachedEvaluation(long seed) {
        try {
            return evaluate(seed);
        } catch (RuntimeException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalStateException("Difficulty evaluation failed for seed " + seed, failure);
        }
    }

    static Evaluation evaluate(CodexData data) throws IOException {
        long started = System.nanoTime();
        // Every item id the data names: catalog, conceptual identities and each ingredient option.
        TreeSet<String> universe = new TreeSet<>(data.catalogItems());
        universe.addAll(data.actsAs().values());
        for (CodexData.RecipeDef recipe : data.recipes().values()) {
            for (CodexData.IngredientGroup group : recipe.groups()) {
                universe.addAll(group.originals());
                universe.addAll(group.substitutes());
            }
        }
        // The catalog's options and utility maps are read below for pricing, acquisition classes
        // and blaze or pearl items.
        WorldCatalog catalog = new WorldCatalog(universe);
        // Empty geography and the EXPERIENCED style are fixed, so the same data always gives the
        // same evaluation.
        Solution s = new Solution(data, catalog, DifficultyV4ReportGenerator.Geography.empty(),
                DifficultyV4ReportGenerator.PlayerStyle.EXPERIENCED, Set.of(), data.seed());
        for (String item : universe) {
            for (AcquisitionOption option : catalog.options.getOrDefault(item, List.of())) {
                if (UNMODELLED.equals(option.acquisitionClass())) continue;
                // Expected minutes are the median over the success probability; e.g. a 6-minute
                // median at 0.5 costs 12.
                double minutes = option.medianMinutes() / option.successProbability();
                // Options gated by capabilities are priced by updateWorldConditional from this value.
                s.sampledWorldCosts.put(option.id(), minutes);
                // Only ungated options become item costs now.
                if (!option.requiredCaps().isEmpty()) continue;
                // The share splits expected minutes into a one-off part and a per-unit part; e.g.
                // 12 minutes with share 0.25 gives 3 fixed and 9 per unit.
                double share = DifficultyV4ReportGenerator.setupShare(option.acquisitionClass());
                s.putItem(item, minutes * share, minutes * (1 - share), Route.world(item, minutes, option));
            }
        }
        // Both accumulate over all passes; as sets they count each recipe id once.
        Set<String> executable = new TreeSet<>();
        Set<String> cycles = new TreeSet<>();
        // Each pass can lower costs, which makes more capabilities and recipes affordable;
        // capabilities are recomputed after recipes so the next pass and the final reads see them.
        // The loop ends at the first pass in which s.changed stays false.
        for (int iteration = 0; iteration < MAX_ITERS; iteration++) {
            s.changed = false;
            DifficultyV4ReportGenerator.updateCapabilities(s);
            DifficultyV4ReportGenerator.updateWorldConditional(s);
            updateRecipes(s, executable, cycles);
            DifficultyV4ReportGenerator.updateCapabilities(s);
            if (!s.changed) break;
        }

        SortedMap<String, ItemResult> items = new TreeMap<>();
        int reachable = 0;
        int direct = 0;
        int viaRecipe = 0;
        for (String item : universe) {
            ItemResult result = itemResult(s, item);
            items.put(item, result);
            if (!result.reachable()) continue;
            reachable++;
            // Direct means the cheapest route is a world source; any other route kind counts as
            // via recipe.
            if (s.item(item).route().kind().equals("world")) direct++;
            else viaRecipe++;
        }

        LinkedHashMap<String, Capability> capabilities = new LinkedHashMap<>();
        // Insertion order here is the capabilities' order in the evaluation, and each id must
        // match a WEIGHTS key.
        capability(capabilities, s, "crafting_grid", "3x3 crafting grid", Cap.GRID_3X3);
        capability(capabilities, s, "wood_mining", "Wood-tier pickaxe", Cap.WOOD_MINING);
        capability(capabilities, s, "stone_mining", "Stone-tier pickaxe", Cap.STONE_MINING);
        capability(capabilities, s, "furnace", "Furnace", Cap.FURNACE);
        capability(capabilities, s, "fuel", "Fuel", Cap.FUEL);
        capability(capabilities, s, "iron_mining", "Iron-tier pickaxe", Cap.IRON_MINING);
        capability(capabilities, s, "bucket", "Bucket", Cap.BUCKET);
        capability(capabilities, s, "diamond_mining", "Diamond-tier pickaxe", Cap.DIAMOND_MINING);
        capability(capabilities, s, "nether_access", "Nether access", Cap.NETHER_ACCESS);
        // Blaze and pearls take the cheapest reachable item flagged with that utility, priced for
        // one unit.
        capability(capabilities, s, "blaze", "Blaze rods or powder", bestUtility(s, "blaze", "blaze progression item", u -> u.blaze));
        capability(capabilities, s, "pearls", "Ender pearls", bestUtility(s, "pearls", "ender pearl", u -> u.pearl));
        // The eye capability is priced as a bundle of fourteen eyes.
        capability(capabilities, s, "ender_eyes", "Fourteen Eyes of Ender", DifficultyV4ReportGenerator.eyeBundle(s, 14));
        capability(capabilities, s, "bed", "Bed", DifficultyV4ReportGenerator.bestBed(s, 1));
        capability(capabilities, s, "food", "Sustained food", DifficultyV4ReportGenerator.foodBundle(s, 72, 70));

        Capability eyes = capabilities.get("ender_eyes");
        long unproven = capabilities.values().stream().filter(capability -> !capability.proven()).count();
        double pressure = pressure(capabilities.values());
        Difficulty difficulty = difficulty(pressure);
        // Confidence follows the eye item's route when the eye capability is proven, and is LOW
        // otherwise.
        String confidence = eyes.proven() ? conf(s.item("minecraft:ender_eye").route()).name() : Confidence.LOW.name();
        String summary = String.format(Locale.ROOT, "Weighted progression effort is about %.0f minutes. ", pressure)
                + (eyes.proven()
                ? String.format(Locale.ROOT, "Fourteen Eyes of Ender are proven after about %.0f minutes (%s phase).", eyes.effort(), eyes.phase())
                : "No executable route to fourteen Eyes of Ender was proven from the modelled world sources.")
                + " " + reachable + " of " + universe.size() + " items are proven reachable; "
                + unproven + " of " + capabilities.size() + " capabilities are unproven.";
        List<String> reasons = new ArrayList<>();
        // The four capabilities with the largest weighted capped effort become reasons, ties
        // broken by id; unproven eyes score 2.5 × 600 = 1500 and no other can reach that, so they
        // come first.
        capabilities.values().stream()
                .sorted(Comparator.comparingDouble((Capability capability) -> WEIGHTS.get(capability.id()) * cappedEffort(capability)).reversed()
                        .thenComparing(Capability::id))
                .limit(4)
                .forEach(capability -> reasons.add(capability.proven()
                        ? String.format(Locale.ROOT, "%s takes about %.0f minutes (%s phase): %s", capability.display(), capability.effort(), capability.phase(), capability.routeSummary())
                        : capability.display() + " is unproven: no rule-backed world source or executable recipe reaches it."));
        return new Evaluation(data.seed(), difficulty, "Could be " + difficulty.display + " to beat.", confidence, summary,
                List.copyOf(reasons), Collections.unmodifiableMap(capabilities), Collections.unmodifiableSortedMap(items),
                universe.size(), reachable, direct, viaRecipe, universe.size() - reachable, data.recipes().size(),
                executable.size(), cycles.size(), (System.nanoTime() - started) / 1_000_000L);
    }

    /**
     * Weighted mean effort of the capabilities in minutes, with v5's own uncalibrated weights: the eye
     * supply weighs most, 2.5 as in v4's END_COMPLETION profile; furnace and bed weigh as in v4's
     * EARLY_SURVIVAL, and the rest differ from v4's capWeight. An unproven capability counts as the ceiling.
     */
    private static double pressure(Collection<Capability> capabilities) {
        // E.g. eyes unproven and the other thirteen capabilities at 30 minutes: (11.4 × 30 + 2.5 ×
        // 600) / 13.9 = 1842 / 13.9 ≈ 132.5.
        double weighted = 0;
        double weights = 0;
        for (Capability capability : capabilities) {
            double weight = WEIGHTS.get(capability.id());
            weighted += weight * cappedEffort(capability);
            weights += weight;
        }
        // An empty collection yields 0.
        return weights == 0 ? 0 : weighted / weights;
    }

    private static double cappedEffort(Capability capability) {
        // Caps proven efforts at the ceiling too, so no proven capability outweighs an unproven
        // one.
        return capability.proven() ? Math.min(EFFORT_CEILING, capability.effort()) : EFFORT_CEILING;
    }

    private static Difficulty difficulty(double pressure) {
        // E.g. a pressure of 132.5 is at least 90 and below 180, so HARD.
        return pressure < 45 ? Difficulty.EASY : pressure < 90 ? Difficulty.MODERATE : pressure < 180 ? Difficulty.HARD : Difficulty.BRUTAL;
    }

    /**
     * v4's recipe relaxation with two differences: a recipe whose stations are proven and whose every
     * group has a reachable substitute is recorded as executable, and an improvement whose inputs or
     * stations already depend on the output is rejected and recorded as a cycle.
     */
    private static void updateRecipes(Solution s, Set<String> executable, Set<String> cycles) {
        // For each recipe, stations are priced first, then each ingredient group takes its
        // cheapest reachable substitute. The total becomes the output's route only when it is
        // cheaper than the current one and does not need its own output.
        for (CodexData.RecipeDef recipe : s.data.recipes().values()) {
            double fixed = 0;
            double linear = 0;
            List<Route> inputs = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            Confidence confidence = Confidence.HIGH;
            boolean ok = true;
            for (Cap cap : DifficultyV4ReportGenerator.recipeRequirements(recipe)) {
                CapCost station = s.cap(cap);
                // A station still at INF skips the recipe for this pass; a later pass may prove
                // it.
                if (station.cost() >= INF) {
                    ok = false;
                    break;
                }
                // keys counts a repeated capability's cost once, but every station route still
                // goes into inputs.
                if (keys.add("cap:" + cap)) fixed += station.cost();
                inputs.add(station.route());
                confidence = minConf(confidence, conf(station.route()));
            }
            if (!ok) continue;
            Set<String> sources = new HashSet<>();
            List<String> chosen = new ArrayList<>();
            StringBuilder substitutions = new StringBuilder();
            for (CodexData.IngredientGroup group : recipe.groups()) {
                ItemCost best = null;
                String bestId = null;
                // Candidates come from the substitutes, priced at the group's count; the strict
                // comparison keeps the first one seen on a tie.
                for (String candidate : group.substitutes()) {
                    ItemCost cost = s.item(candidate);
                    if (cost.cost(group.count()) < INF && (best == null || cost.cost(group.count()) < best.cost(group.count()))) {
                        best = cost;
                        bestId = candidate;
                    }
                }
                // A group with no reachable substitute makes the recipe unusable in this pass.
                if (best == null) {
                    ok = false;
                    break;
                }
                // Setup is paid once per distinct source route; material scales with the count.
                if (sources.add(best.route().id())) fixed += best.fixed;
                linear += best.perUnit * group.count();
                inputs.add(best.route());
                chosen.add(bestId);
                confidence = minConf(confidence, conf(best.route()));
                if (substitutions.length() > 0) substitutions.append("; ");
                substitutions.append(human(bestId)).append(" acts as ")
                        .append(group.originals().stream().map(DifficultyV4ReportGenerator::human).collect(Collectors.joining(" or ")))
                        .append(" × ").append(group.count());
            }
            if (!ok) continue;
            // Recorded before the improvement check, so a recipe counts as executable even when it
            // does not lower the output's cost.
            executable.add(recipe.id());
            // Material plus the station's operation cost, spread over the outputs; e.g. linear 8
            // with operation 2 and output 4 gives 2.5. The max guards an output count of zero.
            double per = (linear + DifficultyV4ReportGenerator.operationCost(recipe.station(), s.style)) / Math.max(1, recipe.outputCount());
            // Only an improvement beyond 1e-8 is taken, so an equal-cost recipe leaves the current
            // route in place.
            if (fixed + per + 1e-8 >= s.item(recipe.outputId()).cost()) continue;
            // Checked only after the improvement test, so a cycle is counted only for a route that
            // would have been cheaper.
            if (dependsOn(inputs, recipe.outputId())) {
                cycles.add(recipe.id());
                continue;
            }
            // The chosen substitutes are joined with "|" in group order; steps splits them again
            // to pair each with its group.
            Route route = new Route("recipe:" + recipe.id(), "recipe", recipe.outputId(), recipe.outputCount(), fixed + per,
                    "Exact recipe " + recipe.id() + " at " + recipe.station() + ": " + substitutions + ".",
                    recipe.id(), recipe.station(), String.join("|", chosen), List.copyOf(inputs), Set.copyOf(keys), confidence);
            // fixed is paid once; per scales with the quantity asked of the item.
            s.putItem(recipe.outputId(), fixed, per, route);
        }
    }

    /** True when one of the routes, or anything they rest on, obtains the item itself. */
    private static boolean dependsOn(List<Route> routes, String item) {
        // An identity set visits shared routes once and ends any loop in the route graph; the list
        // is used as a stack.
        Set<Route> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Route> pending = new ArrayList<>(routes);
        while (!pending.isEmpty()) {
            Route route = pending.remove(pending.size() - 1);
            if (route == null || !seen.add(route)) continue;
            // A capability route never matches, but its children are still searched.
            if (!route.kind().equals("capability") && item.equals(route.result())) return true;
            pending.addAll(route.children());
        }
        return false;
    }

    /**
     * mapped is true when the item has a non-empty acts-as identity; an unpriced item gets
     * infinite efforts, UNPROVEN and the highest uncertainty.
     */
    private static ItemResult itemResult(Solution s, String item) {
        ItemCost cost = s.item(item);
        Utility utility = s.catalog.utility.get(item);
        String identity = s.data.actsAs().getOrDefault(item, "");
        List<String> utilities = utility == null ? List.of() : List.copyOf(utility.directUses);
        if (cost.cost() >= INF) {
            return new ItemResult(item, identity, !identity.isEmpty(), false, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Phase.UNPROVEN, 1.0, "unproven", utilities, "No rule-backed world source or executable recipe");
        }
        Route route = cost.route();
        String acquisition = "recipe at " + route.station();
        if (route.kind().equals("world")) {
            // A world route's class comes from the option whose id matches the route id, else
            // "world".
            acquisition = s.catalog.options.getOrDefault(item, List.of()).stream()
                    .filter(option -> option.id().equals(route.id())).map(AcquisitionOption::acquisitionClass)
                    .findFirst().orElse("world");
        }
        // effortFourteen is the cost of fourteen units, with setup paid once.
        return new ItemResult(item, identity, !identity.isEmpty(), true, cost.cost(), cost.cost(14), phase(route),
                uncertainty(conf(route)), acquisition, utilities, route.explanation());
    }

    /** The cheapest reachable item with the utility, for one unit. */
    private static CapabilityResult bestUtility(Solution s, String id, String label, Predicate<Utility> predicate) {
        ItemCost best = null;
        String bestItem = null;
        // Iterating a sorted copy makes ties go to the alphabetically first item id, so the choice
        // is stable.
        for (Map.Entry<String, Utility> entry : new TreeMap<>(s.catalog.utility).entrySet()) {
            if (!predicate.test(entry.getValue())) continue;
            ItemCost cost = s.item(entry.getKey());
            if (cost.cost() < INF && (best == null || cost.cost() < best.cost())) {
                best = cost;
                bestItem = entry.getKey();
            }
        }
        // An INF cost with a null route makes capability record it as unproven.
        if (best == null) return new CapabilityResult(id, label, INF, null, Confidence.UNKNOWN, "unreachable", "No physical " + label + " route");
        return new CapabilityResult(id, label, best.cost(), best.route(), conf(best.route()), "reachable", human(bestItem));
    }

    private static void capability(Map<String, Capability> out, Solution s, String id, String display, Cap cap) {
        List<CapabilityResult> result = new ArrayList<>();
        DifficultyV4ReportGenerator.addCap(result, id, display, s.cap(cap));
        capability(out, s, id, display, result.get(0));
    }

    private static void capability(Map<String, Capability> out, Solution s, String id, String display, CapabilityResult result) {
        // Proven needs both a finite cost and a route to list.
        boolean proven = result.cost() < INF && result.route() != null;
        List<Step> steps = new ArrayList<>();
        if (proven) steps(s.data, result.route(), 0, steps, Collections.newSetFromMap(new IdentityHashMap<>()));
        out.put(id, new Capability(id, display, proven, proven ? result.cost() : Double.POSITIVE_INFINITY,
                proven ? phase(result.route()) : Phase.UNPROVEN, proven ? uncertainty(result.confidence()) : 1.0,
                result.explanation(), List.copyOf(steps)));
    }

    /** Depth first; a sub-route shared by several links is listed once. */
    private static void steps(CodexData data, Route route, int depth, List<Step> out, Set<Route> seen) {
        // Stops at a null route, at MAX_STEPS, or at a route already listed, compared by identity.
        if (route == null || out.size() >= MAX_STEPS || !seen.add(route)) return;
        CodexData.RecipeDef recipe = route.kind().equals("recipe") ? data.recipes().get(route.recipeId()) : null;
        if (recipe != null) {
            // Input i pairs with group i; the bound on both lengths stops at the shorter of the
            // two.
            String[] inputs = route.mappingSource().split("\\|");
            for (int i = 0; i < recipe.groups().size() && i < inputs.length; i++) {
                CodexData.IngredientGroup group = recipe.groups().get(i);
                out.add(new Step(depth, "recipe", inputs[i], String.join(" or ", group.originals()), recipe.id(),
                        recipe.outputId(), group.count(), recipe.station()));
            }
        } else if (route.kind().equals("world")) {
            out.add(new Step(depth, "world", route.result(), "", "", route.result(), 1, route.explanation()));
        } else {
            // Capability and other kinds list their result, with the quantity rounded to a whole
            // number.
            out.add(new Step(depth, route.kind(), "", "", "", route.result(), (int) Math.round(route.quantity()), route.explanation()));
        }
        for (Route child : route.children()) steps(data, child, depth + 1, out, seen);
    }

    /** The latest phase among the capabilities the route rests on; EARLY when it needs none. */
    private static Phase phase(Route root) {
        // Covers every route reachable from root; capability routes name a Cap, and the latest
        // phase by enum order wins. E.g. needing STONE_MINING and NETHER_ACCESS gives NETHER, and
        // caps such as FURNACE count as EARLY.
        Phase phase = Phase.EARLY;
        Set<Route> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Route> pending = new ArrayList<>(List.of(root));
        while (!pending.isEmpty()) {
            Route route = pending.remove(pending.size() - 1);
            if (route == null || !seen.add(route)) continue;
            if (route.kind().equals("capability")) {
                Phase needed = switch (Cap.valueOf(route.result())) {
                    case STONE_MINING -> Phase.STONE;
                    case IRON_MINING -> Phase.IRON;
                    case DIAMOND_MINING -> Phase.DIAMOND;
                    case NETHER_ACCESS -> Phase.NETHER;
                    case END_ACCESS -> Phase.END;
                    default -> Phase.EARLY;
                };
                if (needed.compareTo(phase) > 0) phase = needed;
            }
            pending.addAll(route.children());
        }
        return phase;
    }

    /**
     * Fixed uncertainty per confidence level, rising as confidence falls; unproven items and
     * capabilities use 1.0 instead.
     */
    private static double uncertainty(Confidence confidence) {
        return switch (confidence) {
            case HIGH -> 0.15;
            case MEDIUM -> 0.35;
            case LOW -> 0.6;
            case UNKNOWN -> 0.85;
        };
    }
}
