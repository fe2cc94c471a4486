/*
 * Scores how hard each generated seed is to progress through. Every item gets a base
 * world-acquisition cost, and that cost is then repeatedly lowered through cheaper recipe routes.
 * main builds the seed list, loads each seed's data and calls evaluateSeed. evaluateSeed runs
 * solve once for a baseline, turns the solved costs into weighted capability difficulties and
 * writes per-seed CSV files and a Markdown report. In marginal mode, evaluateMappings reruns solve
 * with one physical substitute excluded at a time and compares the results with the baseline. The
 * only shared state is the constant EXPLICIT table and CAPABILITIES list; every later step reads
 * the immutable Solution that solve returns.
 */
package selneza.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.StringJoiner;
import java.util.TreeSet;

/**
 * Recipe-faithful difficulty evaluator.
 *
 * <p>Crafting semantics are:
 * <ul>
 *   <li>a physical item may satisfy a recipe slot by expressing a conceptual identity;</li>
 *   <li>a recipe emits its ordinary physical output;</li>
 *   <li>the physical item itself never becomes the crafted item.</li>
 * </ul>
 *
 * <p>This generator therefore solves shortest acquisition/crafting routes through the actual recipe
 * graph, evaluates quantity-aware progression capabilities, and (optionally) reruns all scores after
 * removing each individual physical substitute to measure its effect.
 */
public final class DifficultyV3ReportGenerator {
    /**
     * Sentinel cost for unreachable items. Every check below treats a cost at or above INF / 2 as
     * unreachable, and f prints such values as INF.
     */
    private static final double INF = 1.0e12;
    /**
     * Upper bound on relaxation passes in solve. Each pass carries an improvement at least one
     * recipe step further along a chain, so very long chains may stop before reaching their
     * cheapest cost.
     */
    private static final int MAX_ITERS = 80;

    private DifficultyV3ReportGenerator() {}

    /**
     * World-acquisition estimate for one item. cost and variance are in the same abstract units
     * the solver adds up, and confidence is one of "low", "medium" or "high", which the confidence
     * method counts.
     */
    record Acquisition(double cost, double variance, String acquisitionClass, String confidence, String reason) {}
    /**
     * How solve priced an item. method is "world:<class>" with no inputs for the starting
     * estimate, or "recipe" together with the recipe id, station, output count and the chosen
     * input for each ingredient group.
     */
    record Choice(String method, String recipeId, String station, int outputCount, List<InputChoice> inputs) {}
    /**
     * The pick for one ingredient group: the physical item used, the conceptual role it fills in
     * that slot, the group's required count, and that item's solved unit cost when the recipe last
     * improved.
     */
    record InputChoice(String physicalItem, String conceptualRole, int count, double unitCost) {}
    /**
     * Result of solve: each item's unit cost and the choice that produced it, both keyed by item
     * id and copied into unmodifiable maps.
     */
    record Solution(Map<String, Double> costs, Map<String, Choice> choices) {}
    /**
     * One scored progression need. quantity multiplies the cheapest alternative's unit cost, and
     * weight is this need's share in the weighted average built by score.
     */
    record Capability(String id, String label, double weight, int quantity, List<String> alternatives, String reason) {}
    /**
     * Outcome for one capability. chosenItem stays empty when no alternative's cost is below INF,
     * totalCost is INF when nothing is reachable, and normalized is totalCost mapped onto 0..10.
     */
    record CapabilityResult(Capability def, String chosenItem, double unitCost, double totalCost, double normalized, String routeSummary) {}
    /**
     * Effect of one physical-to-conceptual mapping. scoreDelta is the baseline score minus the
     * score with the source excluded, so a negative value means the mapping makes the seed easier.
     */
    record MappingImpact(String source, String conceptual, double sourceBaseCost, int recipeCount, double scoreDelta,
                         List<String> affectedCapabilities, String bestImmediateOutput, double bestImmediateGain,
                         String verdict, String explanation) {}

    public static void main(String[] argv) throws Exception {
        Args args = Args.parse(argv);
        Files.createDirectories(args.output);
        // The list is either the single --seed value or count seeds drawn from a SplittableRandom
        // seeded with the laboratory seed, so the same arguments always reproduce the same seed
        // list.
        List<Long> seeds = new ArrayList<>();
        if (args.explicitSeed != null) seeds.add(args.explicitSeed);
        else {
            SplittableRandom rng = new SplittableRandom(args.laboratorySeed);
            for (int i = 0; i < args.count; i++) seeds.add(rng.nextLong());
        }

        List<String> summary = new ArrayList<>();
        // Only the header is written now; data rows wait until every seed is evaluated, because
        // ranks depend on sorting all summaries.
        summary.add(csv("rank", "seed", "v3_score", "v2_score", "confidence", "hardest_capability", "output_directory"));
        List<SeedSummary> summaries = new ArrayList<>();
        for (long seed : seeds) {
            CodexData data = CodexData.load(seed);
            Path dir = args.output.resolve("seed_" + seed);
            Files.createDirectories(dir);
            summaries.add(evaluateSeed(data, dir, args.marginal));
        }
        // Highest v3 score comes first, so rank 1 is the hardest seed in this run.
        summaries.sort(Comparator.comparingDouble(SeedSummary::v3Score).reversed());
        int rank = 1;
        for (SeedSummary s : summaries) {
            summary.add(csv(Integer.toString(rank++), Long.toString(s.seed), f(s.v3Score), f(s.v2Score),
                    s.confidence, s.hardestCapability, "seed_" + s.seed));
        }
        Files.write(args.output.resolve("laboratory_summary.csv"), summary, StandardCharsets.UTF_8);
        writeLabReadme(args, summaries);
        System.out.println("Difficulty v3 evaluation complete: " + args.output.toAbsolutePath());
    }

    record SeedSummary(long seed, double v3Score, double v2Score, String confidence, String hardestCapability) {}

    private static SeedSummary evaluateSeed(CodexData data, Path dir, boolean marginal) throws Exception {
        // The universe is the set of items the solver gives a world cost: catalog items, both
        // sides of every acts-as mapping, and every recipe output. The TreeSet keeps the per-item
        // CSV in sorted id order.
        Set<String> universe = new TreeSet<>(data.catalogItems());
        universe.addAll(data.actsAs().keySet());
        universe.addAll(data.actsAs().values());
        for (CodexData.RecipeDef r : data.recipes().values()) universe.add(r.outputId());

        // Baseline solve with no substitute excluded. Its Solution is reused by the capability,
        // confidence, writer and mapping steps.
        Solution solution = solve(data, universe, null);
        List<CapabilityResult> caps = capabilityResults(solution);
        double score = score(caps);
        String confidence = confidence(universe, solution);

        writeMappings(data, dir.resolve("all_mappings.csv"));
        writeRecipes(data, dir.resolve("all_recipes.csv"));
        writeItems(data, universe, solution, dir.resolve("all_item_evaluations.csv"));
        writeCapabilities(caps, dir.resolve("capability_evaluations.csv"));
        writeRoutes(solution, caps, dir.resolve("capability_route_steps.csv"));
        // Mapping evaluation needs the baseline score to compute deltas, so it has to run after
        // score.
        List<MappingImpact> impacts = evaluateMappings(data, universe, solution, score, marginal);
        writeImpacts(impacts, dir.resolve("all_mapping_effects.csv"));
        writeReport(data, score, confidence, caps, impacts, dir.resolve("REPORT.md"), marginal);
        Files.writeString(dir.resolve("seed.txt"), Long.toString(data.seed()) + "\n", StandardCharsets.UTF_8);

        // The hardest capability is the one with the highest normalized difficulty. CAPABILITIES
        // is non-empty, so a maximum always exists.
        CapabilityResult worst = caps.stream().max(Comparator.comparingDouble(CapabilityResult::normalized)).orElseThrow();
        return new SeedSummary(data.seed(), score, data.difficultyScore(), confidence, worst.def.label);
    }

    /**
     * Every universe item starts at its world cost with a world choice. Each pass then walks the
     * recipes in id order and, for each ingredient group, takes the cheapest substitute by current
     * cost that is not the excluded item. A substitute outside the universe has no starting cost,
     * so it counts as INF until some recipe outputs it.
     */
    private static Solution solve(CodexData data, Set<String> universe, String removedItem) {
        Map<String, Double> cost = new HashMap<>();
        Map<String, Choice> choice = new HashMap<>();
        for (String item : universe) {
            Acquisition acquisition = acquisition(item);
            cost.put(item, acquisition.cost);
            // The starting choice records the acquisition class, so an item no recipe improves
            // reports a method such as world:common natural.
            choice.put(item, new Choice("world:" + acquisition.acquisitionClass, "", "world", 1, List.of()));
        }
        List<CodexData.RecipeDef> recipes = new ArrayList<>(data.recipes().values());
        // Sorting by id makes the pass order, and therefore tie-breaking and the final choices,
        // repeatable between runs.
        recipes.sort(Comparator.comparing(CodexData.RecipeDef::id));
        // Relax recipe costs repeatedly until no output gets cheaper or the iteration limit is reached.
        for (int iter = 0; iter < MAX_ITERS; iter++) {
            boolean changed = false;
            for (CodexData.RecipeDef recipe : recipes) {
                // Recipes with no output count or no ingredient groups are skipped; a zero output
                // count would otherwise divide by zero in the unit-cost step.
                if (recipe.outputCount() <= 0 || recipe.groups().isEmpty()) continue;
                // Station overhead is added once per craft, before the total is divided by the
                // output count.
                double craft = stationCost(recipe.station());
                List<InputChoice> inputs = new ArrayList<>();
                boolean feasible = true;
                for (CodexData.IngredientGroup g : recipe.groups()) {
                    String best = null;
                    String bestRole = "";
                    double bestCost = INF;
                    List<String> options = g.substitutes();
                    List<String> roles = g.originals();
                    for (int i = 0; i < options.size(); i++) {
                        String option = options.get(i);
                        // The removed substitute is ignored so its marginal effect can be measured.
                        if (removedItem != null && removedItem.equals(option)) continue;
                        double available = cost.getOrDefault(option, INF);
                        // Strict less-than keeps the earliest listed option when two options cost
                        // the same.
                        if (available < bestCost) {
                            bestCost = available;
                            best = option;
                            // Substitutes and conceptual originals are matched by index. When a
                            // substitute has no matching original, the first original is used, or
                            // an empty role if the group lists none.
                            bestRole = i < roles.size() ? roles.get(i) : (roles.isEmpty() ? "" : roles.get(0));
                        }
                    }
                    // A group with no usable option makes the recipe infeasible for this pass
                    // only. It can become feasible in a later pass once an input gets a recipe
                    // cost.
                    if (best == null || bestCost >= INF / 2) { feasible = false; break; }
                    craft += bestCost * g.count();
                    inputs.add(new InputChoice(best, bestRole, g.count(), bestCost));
                }
                if (!feasible) continue;
                // Worked example: a crafting_table recipe (0.04) with one group of 3 logs at 2.1
                // and an output count of 4 gives craft = 0.04 + 6.3 = 6.34 and unit = 1.585. That
                // beats the 7.0 world cost for planks.
                double unit = craft / recipe.outputCount();
                String output = recipe.outputId();
                // The 1e-9 margin ignores gains of rounding size, so passes can settle instead of
                // swapping choices on floating-point noise.
                if (unit + 1.0e-9 < cost.getOrDefault(output, INF)) {
                    cost.put(output, unit);
                    // List.copyOf stores an unmodifiable snapshot of this recipe's picks in the
                    // Choice.
                    choice.put(output, new Choice("recipe", recipe.id(), recipe.station(), recipe.outputCount(), List.copyOf(inputs)));
                    changed = true;
                }
            }
            // A pass that lowered no cost means every cost is stable, so further passes could
            // change nothing.
            if (!changed) break;
        }
        return new Solution(Map.copyOf(cost), Map.copyOf(choice));
    }

    /**
     * Works through the capabilities in CAPABILITIES order. For each one it picks the alternative
     * with the lowest solved unit cost and prices the required quantity. evaluateMappings relies
     * on this fixed order to pair rows from two runs by index.
     */
    private static List<CapabilityResult> capabilityResults(Solution solution) {
        List<CapabilityResult> rows = new ArrayList<>();
        for (Capability cap : CAPABILITIES) {
            String item = "";
            double unit = INF;
            for (String alternative : cap.alternatives) {
                double value = solution.costs.getOrDefault(alternative, INF);
                if (value < unit) {
                    unit = value;
                    item = alternative;
                }
            }
            boolean available = unit < INF / 2;
            // Example: 16 bread at 4.0 gives a total of 64.0, normalized to about 8.03. An
            // unreachable capability gets INF and therefore difficulty 10.
            double total = available ? unit * cap.quantity : INF;
            double normalized = normalize(total);
            // The route shows only the top choice for the chosen item; the full tree is written by
            // writeRoutes.
            String route = item.isEmpty() ? "unresolved" : summarizeChoice(item, solution.choices.get(item));
            rows.add(new CapabilityResult(cap, item, unit, total, normalized, route));
        }
        return rows;
    }

    /**
     * Weighted average of the normalized capability difficulties, clamped to 0..10.
     */
    private static double score(List<CapabilityResult> rows) {
        double weighted = 0.0;
        double totalWeight = 0.0;
        for (CapabilityResult row : rows) {
            double weight = row.def.weight;
            // Blaze, pearl and ignition weights shrink when the selected eye route is already cheap.
            if (row.def.id.equals("blaze") || row.def.id.equals("pearls") || row.def.id.equals("nether_ignition")) {
                // When 16 eyes cost under 90 in total (a unit cost below 5.625), each of these
                // three weights is multiplied by 0.18; blaze, for example, drops from 0.70 to
                // 0.126. The total weight then falls from 14.7 to 13.06.
                CapabilityResult eye = rows.stream().filter(x -> x.def.id.equals("eyes")).findFirst().orElse(null);
                if (eye != null && eye.totalCost < 90.0) weight *= 0.18;
            }
            weighted += weight * row.normalized;
            totalWeight += weight;
        }
        // The 0.001 floor prevents division by zero; an empty list would score 0.
        return clamp(weighted / Math.max(0.001, totalWeight), 0.0, 10.0);
    }

    /**
     * Compressive normalization: wide differences remain credible while no individual prerequisite
     * dominates the whole score. 180 cost units is the practical maximum.
     */
    private static double normalize(double cost) {
        // Maps a total cost c to 10 * ln(1 + c) / ln(181), so 0 gives 0 and 180 gives exactly 10.
        // A crafting table at 4.5 gives about 3.28, while 16 eyes at 14.0 (224) compute to about
        // 10.42 and clamp to 10. Unreachable costs return 10 directly.
        if (cost >= INF / 2) return 10.0;
        return clamp(10.0 * Math.log1p(Math.max(0.0, cost)) / Math.log(181.0), 0.0, 10.0);
    }

    /**
     * Processes each acts-as mapping in physical-id order. It estimates the best single-step gain
     * from recipes listed for the source and, in marginal mode, reruns solve without that source
     * to measure score and capability changes. The result is sorted by scoreDelta ascending, so
     * the strongest easing effects come first; the report lists only the first 40.
     */
    private static List<MappingImpact> evaluateMappings(CodexData data, Set<String> universe, Solution baseline, double baseScore, boolean marginal) {
        List<MappingImpact> impacts = new ArrayList<>();
        List<Map.Entry<String, String>> entries = new ArrayList<>(data.actsAs().entrySet());
        entries.sort(Map.Entry.comparingByKey());
        for (Map.Entry<String, String> mapping : entries) {
            String physical = mapping.getKey();
            String role = mapping.getValue();
            List<String> recipes = data.recipesForSubstitute(physical);
            Immediate immediate = bestImmediate(data, baseline, physical, recipes);
            double delta = 0.0;
            List<String> affected = new ArrayList<>();
            // The full rerun happens only when recipesForSubstitute lists at least one recipe.
            // Otherwise delta stays 0 and no capability is listed as affected.
            if (marginal && !recipes.isEmpty()) {
                Solution changed = solve(data, universe, physical);
                List<CapabilityResult> changedCaps = capabilityResults(changed);
                // Removing a useful source raises the rerun score, so delta goes negative. For
                // example, a baseline of 5.0 and a rerun of 5.4 give -0.4, which is a Meaningful
                // easing effect.
                delta = baseScore - score(changedCaps);
                List<CapabilityResult> before = capabilityResults(baseline);
                for (int i = 0; i < before.size(); i++) {
                    double costIncrease = changedCaps.get(i).totalCost - before.get(i).totalCost;
                    double difficultyIncrease = changedCaps.get(i).normalized - before.get(i).normalized;
                    // A capability counts as affected only if its bundle cost rises by more than
                    // 0.05 and its normalized difficulty also rises by more than 0.010.
                    if (costIncrease > 0.05 && difficultyIncrease > 0.010) {
                        affected.add(before.get(i).def.label + " (cost " + f(before.get(i).totalCost) + " -> " + f(changedCaps.get(i).totalCost) + ")");
                    }
                }
            }
            String verdict;
            // With the rerun disabled, only the immediate gain decides the verdict, and a gain
            // above 2.0 reads as potentially useful. With the rerun enabled, the thresholds apply
            // to delta from most to least negative.
            if (recipes.isEmpty()) verdict = "No transformed crafting effect";
            else if (!marginal) verdict = immediate.gain > 2.0 ? "Potentially useful; marginal rerun disabled" : "Low immediate evidence";
            else if (delta < -0.60) verdict = "Major easing effect";
            else if (delta < -0.15) verdict = "Meaningful easing effect";
            else if (delta < -0.03) verdict = "Small easing effect";
            else verdict = "No proven capability-level effect";
            String explanation = "Physical " + human(physical) + " is accepted as conceptual " + human(role)
                    + " in " + recipes.size() + " recipe(s). It never becomes " + human(role) + ". "
                    + (immediate.output.isEmpty() ? "No reachable output beat its world-acquisition baseline."
                    : "Best immediate reachable physical output: " + human(immediate.output) + " via "
                    + immediate.recipeId + ", improvement index " + f(immediate.gain) + ".")
                    + (affected.isEmpty() ? " No scored capability depended uniquely on this source."
                    : " Capability changes when this source is removed: " + String.join("; ", affected) + ".");
            // sourceBaseCost is the source's world-acquisition estimate, not its solved cost.
            impacts.add(new MappingImpact(physical, role, acquisition(physical).cost, recipes.size(), delta,
                    List.copyOf(affected), immediate.output, immediate.gain, verdict, explanation));
        }
        impacts.sort(Comparator.comparingDouble(MappingImpact::scoreDelta));
        return impacts;
    }

    record Immediate(String output, String recipeId, double gain) {}

    /**
     * Prices each listed recipe from baseline solved costs, taking the cheapest option per group
     * with the source included, and compares the unit cost with the output's world cost. A recipe
     * counts only if some group actually offers the source and every group is reachable. The
     * largest positive gain wins; for example, a unit cost of 1.585 against a 7.0 world cost gives
     * 5.415. An empty output with gain 0 means no such recipe beat its output's world cost.
     */
    private static Immediate bestImmediate(CodexData data, Solution baseline, String physical, List<String> recipes) {
        String bestOutput = "";
        String bestRecipe = "";
        double bestGain = 0.0;
        for (String recipeId : recipes) {
            CodexData.RecipeDef recipe = data.recipes().get(recipeId);
            // Recipe ids that are missing from the recipe map are skipped.
            if (recipe == null) continue;
            double total = stationCost(recipe.station());
            boolean usesTarget = false;
            boolean complete = true;
            for (CodexData.IngredientGroup group : recipe.groups()) {
                double best = INF;
                for (String option : group.substitutes()) {
                    if (option.equals(physical)) usesTarget = true;
                    best = Math.min(best, baseline.costs.getOrDefault(option, INF));
                }
                if (best >= INF / 2) { complete = false; break; }
                total += best * group.count();
            }
            if (!usesTarget || !complete || recipe.outputCount() <= 0) continue;
            double unit = total / recipe.outputCount();
            double gain = acquisition(recipe.outputId()).cost - unit;
            if (gain > bestGain) {
                bestGain = gain;
                bestOutput = recipe.outputId();
                bestRecipe = recipe.id();
            }
        }
        return new Immediate(bestOutput, bestRecipe, bestGain);
    }

    /**
     * EXPLICIT is matched on the full namespaced id; every later rule tests the id with its
     * namespace stripped. The first matching rule wins, so order matters: deepslate_diamond_ore
     * hits the diamond rule (10.5) before the ore rule (6.0), and copper ores hit the copper rule
     * (4.7). Anything that matches no rule gets 8.0 with low confidence.
     */
    private static Acquisition acquisition(String item) {
        String p = strip(item);
        Acquisition explicit = EXPLICIT.get(item);
        if (explicit != null) return explicit;
        if (p.endsWith("_log") || p.endsWith("_stem") || p.endsWith("_wood") || p.endsWith("_hyphae"))
            return acq(2.1, 1.2, "biome natural", "medium", "Common once the matching biome is found; no advanced tool required.");
        // Wood-product shapes get a deliberately high 7.0 with low confidence, so any working
        // recipe route tends to undercut it in solve.
        if (p.endsWith("_planks") || p.endsWith("_slab") || p.endsWith("_stairs") || p.endsWith("_fence")
                || p.endsWith("_door") || p.endsWith("_trapdoor"))
            return acq(7.0, 3.0, "crafted or structure", "low", "Do not assume vanilla wood crafting remains available; transformed recipe or structure source must be solved.");
        if (p.contains("wool") || p.endsWith("_carpet") || p.endsWith("_bed"))
            return acq(5.0, 2.5, "mob/crafted/structure", "medium", "Sheep, villages and transformed recipes provide alternatives.");
        if (p.endsWith("_dye")) return acq(4.2, 2.5, "biome/crafted", "medium", "Usually flower or material dependent; transformed recipes may alter access.");
        if (p.contains("smithing_template") || p.contains("pottery_sherd") || p.contains("music_disc"))
            return acq(11.0, 6.0, "structure loot", "medium", "Structure-dependent, high travel variance and often finite.");
        // This rule comes before the iron, gold, copper and ore rules, so any id containing
        // diamond or netherite that is not listed explicitly gets 10.5.
        if (p.contains("diamond") || p.contains("netherite")) return acq(10.5, 4.0, "late mining/loot", "high", "Rare progression material unless a transformed recipe creates the physical output.");
        if (p.contains("raw_iron") || p.equals("iron_ingot") || p.equals("iron_nugget"))
            return acq(5.5, 2.0, "mining/smelting", "high", "Requires mining access and usually furnace processing.");
        if (p.contains("raw_gold") || p.equals("gold_ingot") || p.equals("gold_nugget"))
            return acq(6.5, 2.5, "mining/loot", "high", "Mining, Nether or structure route; not an automatic early resource.");
        if (p.contains("copper")) return acq(4.7, 2.2, "mining/structure/crafted", "medium", "Copper family access varies sharply by exact physical block and processing chain.");
        if (p.contains("ore") || p.contains("deepslate")) return acq(6.0, 2.0, "mined block", "medium", "Tool tier and Silk Touch/drop identity may matter.");
        if (p.contains("flower") || p.contains("tulip") || p.equals("dandelion") || p.equals("poppy")
                || p.equals("blue_orchid") || p.equals("allium") || p.equals("azure_bluet")
                || p.equals("oxeye_daisy") || p.equals("cornflower") || p.equals("lily_of_the_valley")
                || p.equals("wither_rose") || p.equals("sunflower") || p.equals("lilac")
                || p.equals("rose_bush") || p.equals("peony"))
            return acq(p.equals("wither_rose") ? 9.0 : 3.4, 2.8, "biome natural", "medium", "No tool required, but biome and exact flower availability create travel variance.");
        // contains("sand") also matches longer ids such as sandstone or red_sand, pricing them as
        // common natural at 1.5. The explicit minecraft:sand entry takes priority with 1.0.
        if (p.contains("sand") || p.equals("gravel") || p.equals("dirt") || p.equals("clay_ball")
                || p.equals("clay") || p.equals("stone") || p.equals("cobblestone") || p.equals("tuff") || p.equals("calcite"))
            return acq(1.5, 0.8, "common natural", "high", "Broadly available with little or no progression requirement.");
        if (p.contains("sapling") || p.contains("seeds") || p.equals("bamboo") || p.equals("sugar_cane") || p.equals("cactus") || p.equals("kelp"))
            return acq(3.2, 2.0, "renewable biome resource", "medium", "Renewable after first acquisition; initial biome can matter.");
        if (p.contains("cooked_") || p.equals("bread") || p.equals("baked_potato") || p.equals("golden_carrot"))
            return acq(4.0, 1.8, "food/crafted/trade", "medium", "Practical food depends on crop, mob, village or station route.");
        // These ids are reached only if no earlier rule matched. Their INF cost keeps them
        // unreachable in solve unless some recipe outputs them.
        if (p.contains("spawn_egg") || p.contains("command_block") || p.contains("barrier") || p.contains("structure_void") || p.contains("debug"))
            return acq(INF, 0.0, "unobtainable survival", "high", "Not obtainable in ordinary survival.");
        return acq(8.0, 4.5, "unclassified/conditional", "low", "Unknown is represented as uncertainty, not silently treated as a precise rarity.");
    }

    private static Acquisition acq(double cost, double variance, String cls, String confidence, String reason) {
        return new Acquisition(cost, variance, cls, confidence, reason);
    }

    /** Explicit overrides for important items. Everything else is generic. */
    private static final Map<String, Acquisition> EXPLICIT = Map.ofEntries(
            Map.entry("minecraft:air", acq(INF, 0.0, "unobtainable item", "high", "Air is not an inventory ingredient.")),
            Map.entry("minecraft:string", acq(2.5, 1.5, "renewable mob/loot", "high", "Spiders, cobwebs, fishing, cats and loot.")),
            Map.entry("minecraft:sand", acq(1.0, 0.5, "very common natural", "high", "No tool required.")),
            Map.entry("minecraft:gravel", acq(1.2, 0.6, "common natural", "high", "No advanced tool required.")),
            Map.entry("minecraft:crafting_table", acq(4.5, 3.0, "crafted/structure", "medium", "Transformed crafting may block vanilla plank route; villages can bypass.")),
            Map.entry("minecraft:furnace", acq(3.0, 1.2, "crafted/structure", "high", "Common stone plus crafting access or village structure.")),
            Map.entry("minecraft:stonecutter", acq(6.0, 4.5, "village/crafted", "medium", "Mason village is a major bypass; transformed recipe otherwise matters.")),
            (Map.entry("minecraft:stone_pickaxe", acq(9.0, 3.0, "transformed crafting/rare loot", "high", "Requires 3x3 crafting and transformed ingredient roles."))),
            Map.entry("minecraft:iron_pickaxe", acq(12.0, 4.0, "transformed crafting/structure loot", "high", "Requires transformed iron and stick roles or structure loot.")),
            Map.entry("minecraft:diamond_pickaxe", acq(15.0, 5.0, "transformed crafting/rare loot", "high", "Physical tool remains top-tier outside crafting.")),
            (Map.entry("minecraft:netherite_pickaxe", acq(15.0, 5.0, "smithing/loot chain", "high", "Late-game physical tool."))),
            (Map.entry("minecraft:bucket", acq(11.0, 4.0, "transformed crafting/rare loot", "high", "Physical bucket is a major capability."))),
            (Map.entry("minecraft:water_bucket", acq(7.5, 3.0, "bucket + water", "high", "Requires physical bucket access."))),
            (Map.entry("minecraft:lava_bucket", acq(8.0, 3.5, "bucket + lava", "high", "Requires physical bucket and lava access."))),
            (Map.entry("minecraft:flint_and_steel", acq(11.0, 4.0, "transformed crafting/structure loot", "high", "Physical ignition utility remains vanilla."))),
            (Map.entry("minecraft:fire_charge", acq(8.0, 3.5, "crafted/loot", "medium", "Can ignite but acquisition is conditional."))),
            (Map.entry("minecraft:ender_pearl", acq(8.0, 4.0, "mob/trade/loot", "high", "Combat, trading or structure dependent."))),
            (Map.entry("minecraft:blaze_powder", acq(9.0, 4.0, "Nether mob + crafting", "high", "Normally requires fortress access and blaze rods."))),
            (Map.entry("minecraft:ender_eye", acq(14.0, 5.0, "transformed crafting/rare loot", "high", "Physical eye works normally; completion needs quantity, not one."))),
            (Map.entry("minecraft:obsidian", acq(8.5, 3.5, "mining/loot/portal technique", "high", "Requires diamond-tier mining or alternate portal construction."))),
            (Map.entry("minecraft:diamond", acq(9.0, 3.5, "rare mining/loot", "high", "Physical diamond may have transformed crafting identity."))),
            (Map.entry("minecraft:emerald", acq(6.0, 3.0, "trade/mining/loot", "high", "Villager economy can make it renewable."))),
            (Map.entry("minecraft:polished_tuff", acq(7.5, 5.0, "trial chamber/stonecutting", "high", "Trial chamber or stonecutter plus tuff; high structure variance."))),
            (Map.entry("minecraft:tuff", acq(3.0, 1.3, "common underground", "high", "Stone-tier pickaxe normally sufficient."))),
            (Map.entry("minecraft:copper_bulb", acq(8.5, 5.5, "trial chamber/crafted", "high", "Structure access can dominate."))),
            (Map.entry("minecraft:host_armor_trim_smithing_template", acq(10.5, 6.0, "archaeology/crafted duplication", "high", "Structure or demanding duplication chain.")))
    );

    /** Fixed overhead added to a recipe for the station it is made at. */
    private static double stationCost(String station) {
        // The null check must come first, because switching on a null String throws. A null
        // station costs 0.20, which is more than an unknown station's 0.15; crafting costs 0.04
        // and inventory 0.01.
        if (station == null) return 0.20;
        return switch (station) {
            case "crafting", "crafting_table", "inventory" -> station.equals("inventory") ? 0.01 : 0.04;
            case "furnace", "smelting" -> 0.30;
            case "blasting", "smoking" -> 0.35;
            case "stonecutting" -> 0.12;
            case "smithing" -> 0.30;
            case "campfire" -> 0.20;
            default -> 0.15;
        };
    }

    /**
     * Collects every item on the solved routes of all chosen capability items and reports the
     * share whose world-acquisition confidence is "low". A share under 0.12 is High, under 0.32 is
     * Medium, otherwise Low; 3 low items out of 20 give 0.15, which is Medium. Items made by
     * recipe are still judged by their world estimate.
     */
    private static String confidence(Set<String> universe, Solution solution) {
        int low = 0;
        int total = 0;
        Set<String> route = new HashSet<>();
        for (CapabilityResult cap : capabilityResults(solution)) collectRouteItems(cap.chosenItem, solution, route, 0);
        for (String item : route) {
            total++;
            if (acquisition(item).confidence.equals("low")) low++;
        }
        // Confidence measures evidence quality on the selected progression path, not on every item
        // of the recipe graph.
        if (total == 0) return "Low";
        double share = (double) low / total;
        return share < 0.12 ? "High" : share < 0.32 ? "Medium" : "Low";
    }

    private static void collectRouteItems(String item, Solution solution, Set<String> out, int depth) {
        // out also serves as the visited set, so shared or cyclic inputs are walked once, and
        // depth over 30 stops the walk.
        if (item == null || item.isEmpty() || depth > 30 || !out.add(item)) return;
        Choice c = solution.choices.get(item);
        if (c != null) for (InputChoice input : c.inputs) collectRouteItems(input.physicalItem, solution, out, depth + 1);
    }

    // ---------------------------------------------------------------- CSV / report writers

    private static void writeMappings(CodexData data, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("physical_item", "crafting_identity", "semantic_note"));
        // Rows are sorted by physical id, so output order does not depend on map iteration order.
        data.actsAs().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e ->
                rows.add(csv(e.getKey(), e.getValue(), "Physical item is accepted in recipe slots requiring the conceptual identity; it never turns into that item.")));
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    private static void writeRecipes(CodexData data, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("recipe_id", "station", "output_physical_item", "output_count", "group_index", "required_count", "conceptual_alternatives", "physical_substitutes"));
        List<CodexData.RecipeDef> recipes = new ArrayList<>(data.recipes().values());
        recipes.sort(Comparator.comparing(CodexData.RecipeDef::id));
        for (CodexData.RecipeDef recipe : recipes) {
            // Writes one row per ingredient group, so a recipe with n groups takes n rows sharing
            // its id, and a recipe without groups writes none.
            int groupIndex = 0;
            for (CodexData.IngredientGroup group : recipe.groups()) {
                rows.add(csv(recipe.id(), recipe.station(), recipe.outputId(), Integer.toString(recipe.outputCount()),
                        Integer.toString(groupIndex++), Integer.toString(group.count()),
                        String.join("|", group.originals()), String.join("|", group.substitutes())));
            }
        }
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    private static void writeItems(CodexData data, Set<String> universe, Solution solution, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("physical_item", "crafting_identity", "world_cost", "solved_unit_cost", "variance", "acquisition_class", "confidence", "best_method", "best_recipe", "direct_or_acquisition_note"));
        for (String item : universe) {
            Acquisition acquisition = acquisition(item);
            Choice choice = solution.choices.get(item);
            // world_cost and solved_unit_cost sit side by side, showing where a recipe route
            // undercuts world acquisition. solve records a choice for every universe item, so the
            // unresolved branch only guards the lookup.
            rows.add(csv(item, data.actsAs().getOrDefault(item, ""), f(acquisition.cost),
                    f(solution.costs.getOrDefault(item, INF)), f(acquisition.variance), acquisition.acquisitionClass,
                    acquisition.confidence, choice == null ? "unresolved" : choice.method,
                    choice == null ? "" : choice.recipeId, acquisition.reason));
        }
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    private static void writeCapabilities(List<CapabilityResult> caps, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("capability", "chosen_physical_item", "required_quantity", "unit_cost", "bundle_cost", "difficulty_0_10", "weight", "reason", "route"));
        for (CapabilityResult cap : caps) {
            rows.add(csv(cap.def.label, cap.chosenItem, Integer.toString(cap.def.quantity), f(cap.unitCost),
                    f(cap.totalCost), f(cap.normalized), f(cap.def.weight), cap.def.reason, cap.routeSummary));
        }
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    private static void writeRoutes(Solution solution, List<CapabilityResult> caps, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("capability", "depth", "physical_output", "method", "recipe_id", "station", "physical_input", "acts_as_conceptual", "input_count", "input_unit_cost"));
        // Each capability starts with a fresh visiting set, so its whole route is written even
        // when another capability shares steps.
        for (CapabilityResult cap : caps) appendRoute(rows, cap.def.label, cap.chosenItem, solution, 0, new HashSet<>());
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    private static void appendRoute(List<String> rows, String label, String item, Solution solution, int depth, Set<String> visiting) {
        // Writes one row per input of the item's choice and recurses into each input, or writes a
        // single leaf row when the item has no inputs. visiting is copied for each child, so an
        // input used on two branches appears under both, while an item already on the current path
        // is cut off. Depth over 30 also stops recursion.
        if (item == null || item.isEmpty() || depth > 30 || !visiting.add(item)) return;
        Choice choice = solution.choices.get(item);
        if (choice == null || choice.inputs.isEmpty()) {
            rows.add(csv(label, Integer.toString(depth), item, choice == null ? "unresolved" : choice.method, "", "world", "", "", "", ""));
            return;
        }
        for (InputChoice input : choice.inputs) {
            rows.add(csv(label, Integer.toString(depth), item, choice.method, choice.recipeId, choice.station,
                    input.physicalItem, input.conceptualRole, Integer.toString(input.count), f(input.unitCost)));
            appendRoute(rows, label, input.physicalItem, solution, depth + 1, new HashSet<>(visiting));
        }
    }

    private static void writeImpacts(List<MappingImpact> impacts, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("physical_source", "crafting_identity", "source_world_cost", "affected_recipe_count", "v3_score_delta_when_present", "affected_capabilities", "best_immediate_physical_output", "immediate_gain_index", "verdict", "explanation"));
        for (MappingImpact i : impacts) {
            rows.add(csv(i.source, i.conceptual, f(i.sourceBaseCost), Integer.toString(i.recipeCount), f(i.scoreDelta),
                    String.join(" | ", i.affectedCapabilities), i.bestImmediateOutput, f(i.bestImmediateGain), i.verdict, i.explanation));
        }
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    private static void writeReport(CodexData data, double score, String confidence, List<CapabilityResult> caps, List<MappingImpact> impacts, Path out, boolean marginal) throws IOException {
        // Builds the whole Markdown report in memory and writes it in one call.
        StringBuilder r = new StringBuilder();
        r.append("# YellowBedSticks difficulty v3 evaluation\n\n");
        r.append("- Seed: `").append(data.seed()).append("`\n");
        r.append("- v3 score: **").append(f(score)).append("/10**\n");
        r.append("- previous v2 score: ").append(f(data.difficultyScore())).append("/10\n");
        r.append("- confidence: **").append(confidence).append("**\n");
        r.append("- marginal mapping reruns: ").append(marginal ? "enabled" : "disabled").append("\n\n");
        r.append("## Semantic contract\n\n");
        r.append("Physical items never transform into their crafting identities. A physical item may satisfy a conceptual recipe slot; the recipe then emits its ordinary physical output. Every route in the CSV alternates physical input -> conceptual slot -> exact recipe -> physical output.\n\n");
        r.append("## Capability results\n\n");
        r.append("| Capability | Chosen physical item | Qty | Bundle cost | Difficulty | Route |\n|---|---|---:|---:|---:|---|\n");
        for (CapabilityResult cap : caps) {
            r.append("| ").append(cap.def.label)
                    .append(" | ").append(human(cap.chosenItem))
                    .append(" | ").append(cap.def.quantity)
                    .append(" | ").append(f(cap.totalCost))
                    .append(" | ").append(f(cap.normalized))
                    .append(" | ").append(escapeMd(cap.routeSummary)).append(" |\n");
        }
        r.append("\n## Largest proven mapping effects\n\n");
        int shown = 0;
        for (MappingImpact impact : impacts) {
            // The post-increment means the check sees 0 through 39 for the first 40 entries and
            // breaks on the 41st.
            if (shown++ >= 40) break;
            r.append("- **").append(human(impact.source)).append(" acts as ").append(human(impact.conceptual)).append("** — ")
                    .append(impact.verdict).append("; score delta ").append(f(impact.scoreDelta)).append(". ")
                    .append(impact.explanation).append("\n");
        }
        r.append("\n## Files\n\n");
        r.append("- `all_mappings.csv`: every physical-to-conceptual mapping.\n");
        r.append("- `all_recipes.csv`: exact conceptual slots, physical substitutes, outputs and quantities.\n");
        r.append("- `all_item_evaluations.csv`: every item with world and solved costs.\n");
        r.append("- `capability_evaluations.csv`: quantity-aware progression capabilities.\n");
        r.append("- `capability_route_steps.csv`: full physical/conceptual recipe routes.\n");
        r.append("- `all_mapping_effects.csv`: every mapping, including zero-effect rows.\n");
        Files.writeString(out, r.toString(), StandardCharsets.UTF_8);
    }

    private static void writeLabReadme(Args args, List<SeedSummary> summaries) throws IOException {
        StringBuilder r = new StringBuilder();
        r.append("# Difficulty v3 laboratory\n\n");
        r.append("This evaluator uses the correct crafting semantics: physical inputs satisfy conceptual recipe roles, and recipes emit physical outputs. It evaluates required quantities and reruns each mapping by removing that physical substitute when marginal mode is enabled.\n\n");
        // Counts the evaluated summaries, which matches the seed list because every seed produces
        // exactly one summary.
        r.append("Seeds: ").append(summaries.size()).append("\n\n");
        r.append("Open `laboratory_summary.csv`, then inspect each seed directory.\n");
        Files.writeString(args.output.resolve("README.md"), r.toString(), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- helpers

    static final class Args {
        /**
         * Defaults used when no flags are given: 20 seeds drawn from the default laboratory seed,
         * written to a relative output directory, with marginal reruns on.
         */
        int count = 20;
        long laboratorySeed = 20260720L;
        /**
         * Boxed so that null means no --seed was given. When it is set, main evaluates only that
         * seed and ignores count and laboratorySeed.
         */
        Long explicitSeed;
        Path output = Path.of("yellowbedsticks-v3-evaluations");
        boolean marginal = true;

        static Args parse(String[] argv) {
            Args a = new Args();
            for (int i = 0; i < argv.length; i++) {
                switch (argv[i]) {
                    // Each flag that takes a value reads the next argument by pre-incrementing i;
                    // count is floored at 1.
                    case "--count" -> a.count = Math.max(1, Integer.parseInt(argv[++i]));
                    case "--laboratory-seed" -> a.laboratorySeed = Long.parseLong(argv[++i]);
                    case "--seed" -> a.explicitSeed = Long.parseLong(argv[++i]);
                    case "--output" -> a.output = Path.of(argv[++i]);
                    case "--no-marginal" -> a.marginal = false;
                    // --help prints usage and ends the process before any output directory is
                    // created.
                    case "--help" -> { usage(); System.exit(0); }
                    default -> throw new IllegalArgumentException("Unknown argument: " + argv[i]);
                }
            }
            return a;
        }

        static void usage() {
            System.out.println("DifficultyV3ReportGenerator --count 20 --laboratory-seed 20260720 --output DIR [--no-marginal]");
            System.out.println("DifficultyV3ReportGenerator --seed -6673124642541993985 --output DIR");
        }
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * Drops everything up to and including the first colon; ids without a namespace are returned
     * unchanged.
     */
    private static String strip(String id) { int i = id.indexOf(':'); return i < 0 ? id : id.substring(i + 1); }

    private static String summarizeChoice(String item, Choice choice) {
        // A world-sourced item is summarized by its method, such as world:biome natural; a crafted
        // item by its recipe id and physical output.
        if (choice == null) return "unresolved";
        if (choice.inputs.isEmpty()) return choice.method;
        return choice.recipeId + " -> physical " + human(item);
    }

    private static String human(String id) {
        // Turns minecraft:ender_eye into "Ender eye" by stripping the namespace, replacing
        // underscores with spaces and capitalizing the first letter; null or empty gives
        // "Unresolved".
        if (id == null || id.isEmpty()) return "Unresolved";
        String s = strip(id).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the platform locale, so every number
     * in the CSVs is formatted the same way.
     */
    private static String f(double v) { return v >= INF / 2 ? "INF" : String.format(Locale.ROOT, "%.4f", v); }

    private static String csv(String... values) {
        // Quotes every field and doubles any embedded quotes, so commas and quotes inside values
        // survive; a null becomes an empty quoted field.
        StringJoiner out = new StringJoiner(",");
        for (String v : values) {
            if (v == null) v = "";
            out.add("\"" + v.replace("\"", "\"\"") + "\"");
        }
        return out.toString();
    }

    /**
     * Also turns newlines into spaces so a table row stays on one line.
     */
    private static String escapeMd(String text) { return text.replace("|", "\\|").replace("\n", " "); }


    // ---------------------------------------------------------------- capability model

    private static Capability cap(String id, String label, double weight, int quantity, String reason, String... alternatives) {
        // The reason parameter comes before the varargs alternatives, which is a different order
        // from the record's fields.
        return new Capability(id, label, weight, quantity, List.of(alternatives), reason);
    }

    /**
     * Order matters: evaluateMappings pairs two capability lists by index, and score finds the
     * eyes, blaze, pearls and nether_ignition rows by id. The 15 weights sum to 14.7, with eyes
     * (2.35) the heaviest. Food, blaze, pearls and eyes need 16 units each, and armor needs 4.
     */
    private static final List<Capability> CAPABILITIES = List.of(
            cap("crafting", "3x3 crafting access", 1.35, 1, "Core gate", "minecraft:crafting_table"),
            cap("food", "reliable food reserve", 1.00, 16, "Any practical food reserve",
                    "minecraft:bread", "minecraft:baked_potato", "minecraft:cooked_beef", "minecraft:cooked_porkchop",
                    "minecraft:cooked_chicken", "minecraft:golden_carrot"),
            cap("furnace", "furnace processing", 0.70, 1, "Smelting and cooking", "minecraft:furnace"),
            cap("stone_mining", "stone-tier mining", 1.20, 1, "Unlocks common underground resources",
                    "minecraft:stone_pickaxe", "minecraft:iron_pickaxe", "minecraft:diamond_pickaxe", "minecraft:netherite_pickaxe"),
            cap("iron_mining", "iron-tier mining", 1.45, 1, "Mines diamond and redstone ores",
                    "minecraft:iron_pickaxe", "minecraft:diamond_pickaxe", "minecraft:netherite_pickaxe"),
            cap("bucket", "fluid transport", 0.90, 1, "Portal building, lava and water utility",
                    "minecraft:bucket", "minecraft:water_bucket", "minecraft:lava_bucket"),
            cap("diamond_mining", "obsidian/top-tier mining", 1.30, 1, "Reliable obsidian and broad block access",
                    "minecraft:diamond_pickaxe", "minecraft:netherite_pickaxe"),
            cap("combat", "practical combat weapon", 0.85, 1, "Survival and progression combat",
                    "minecraft:iron_sword", "minecraft:diamond_sword", "minecraft:netherite_sword", "minecraft:bow", "minecraft:crossbow"),
            cap("armor", "practical armor", 0.80, 4, "Four useful armor pieces; approximate bundle",
                    "minecraft:iron_chestplate", "minecraft:diamond_chestplate", "minecraft:netherite_chestplate"),
            cap("nether_ignition", "portal ignition", 0.60, 1, "Optional when an Overworld End route exists",
                    "minecraft:flint_and_steel", "minecraft:fire_charge"),
            cap("blaze", "blaze-powder-equivalent route output", 0.70, 16, "Only important if the selected eye route really consumes it", "minecraft:blaze_powder"),
            cap("pearls", "ender-pearl-equivalent route output", 0.70, 16, "Only important if the selected eye route really consumes it", "minecraft:ender_pearl"),
            cap("eyes", "End portal supply", 2.35, 16, "Quantity-aware: portal filling plus breakage/travel allowance", "minecraft:ender_eye"),
            cap("bed", "bed access", 0.35, 1, "Spawn setting and experienced dragon-fight utility",
                    "minecraft:white_bed", "minecraft:red_bed", "minecraft:blue_bed", "minecraft:black_bed"),
            cap("ranged", "ranged combat", 0.45, 1, "Optional but valuable for dragon and general combat",
                    "minecraft:bow", "minecraft:crossbow")
    );

}
