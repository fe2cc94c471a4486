/*
 * Estimates, for each mapping seed, how many minutes of play it takes to reach progression
 * capabilities when recipes accept physical substitute items in ingredient slots. main parses
 * Args, loads optional geography once, picks explicit or generated seeds and calls evaluateSeed
 * for each. evaluateSeed builds a WorldCatalog of per-item utility and acquisition options and
 * runs solve many times with derived random seeds. Each solve relaxes item and capability prices
 * in a shared Solution until no price falls. The samples are then aggregated into per-profile
 * quantiles and provisional 0–10 scores, and optional marginal reruns ban each used substitute.
 * The write methods export per-seed CSV and Markdown files, and writeLabSummary ranks all seeds at
 * the end.
 */
package selneza.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * YellowBedSticks difficulty v4 laboratory.
 *
 * <p>Recipe quantities, named recipe stations, exact physical inputs, direct utility,
 * stochastic world acquisition, player profiles, optional geography and grouped
 * marginal-necessity analysis are evaluated as explicit prerequisite-closed routes.</p>
 *
 * <p>No generated number below is a validated human-difficulty score. Without an external
 * calibration file the report exposes uncalibrated difficulty pressure and a
 * calibration-ready feature/playtest schema.</p>
 */
public final class DifficultyV4ReportGenerator {
    static final String VERSION = "4.0-lab";
    /**
     * Sentinel cost for unreachable. Callers test reachability with cost < INF, f and fmt print
     * anything at or above 1e11 as INF or unreachable, and provisionalNormalize maps raw pressure
     * at or above INF/10 straight to 10.
     */
    static final double INF = 1.0e12;
    /**
     * Upper bound on relaxation passes in solve. If prices are still falling after this many
     * passes, the loop stops and keeps whatever best prices it has so far.
     */
    static final int MAX_ITERS = 120;

    // ──────────────────────────────────────────────────────────────────
    // Public-ish laboratory model types
    // ──────────────────────────────────────────────────────────────────

    enum PlayerStyle { CASUAL, EXPERIENCED, SPEEDRUNNER }

    /**
     * Each profile selects a capability bundle in evaluateCapabilities, weights in capWeight and
     * score anchors in provisionalNormalize. Declaration order is the iteration order of
     * evaluateProfiles and aggregateProfiles, so it also fixes the row order in the profile
     * outputs.
     */
    enum Profile {
        EARLY_SURVIVAL,
        GENERAL_PROGRESSION,
        END_COMPLETION,
        SAFE_COMPLETION,
        CHAOS_EXPLOIT
    }

    /**
     * Declaration order is meaningful: minConf keeps the higher ordinal, so combining confidences
     * always moves toward UNKNOWN and keeps the weakest input.
     */
    enum Confidence { HIGH, MEDIUM, LOW, UNKNOWN }

    /**
     * Capabilities are priced in updateCapabilities. recipeRequirements gates recipes on them, and
     * an AcquisitionOption's requiredCaps gates its world source on them.
     */
    enum Cap {
        GRID_3X3,
        FURNACE,
        BLAST_FURNACE,
        SMOKER,
        STONECUTTER,
        SMITHING_TABLE,
        CARTOGRAPHY_TABLE,
        FUEL,
        HOE,
        WOOD_MINING,
        STONE_MINING,
        IRON_MINING,
        DIAMOND_MINING,
        BUCKET,
        SHIELD,
        IGNITION,
        NETHER_ACCESS,
        END_ACCESS
    }

    /**
     * Immutable result of command-line parsing. It is shared read-only by evaluateSeed, the
     * marginal reruns and the output writers.
     */
    record Args(
            List<Long> seeds,
            int count,
            long laboratorySeed,
            Path output,
            int simulations,
            PlayerStyle playerStyle,
            Path geographyFile,
            String marginals,
            Path calibrationFile,
            boolean quick,
            boolean selfTest
    ) {
        /**
         * Walks argv left to right. Each value flag consumes the next element through ++i, so a
         * trailing flag with no value throws ArrayIndexOutOfBoundsException. A malformed number
         * throws NumberFormatException. Repeated scalar flags keep the last value, while --seed
         * and --seeds append to one list.
         */
        static Args parse(String[] argv) {
            List<Long> seeds = new ArrayList<>();
            int count = 1;
            // Fixed default, so a run with no seed flags always derives the same seed list and the
            // same Monte Carlo streams.
            long laboratorySeed = 20_260_721L;
            Path output = Paths.get(System.getProperty("user.home"), "Downloads", "yellowbedsticks-v4-evaluations");
            int simulations = 240;
            PlayerStyle playerStyle = PlayerStyle.EXPERIENCED;
            Path geographyFile = null;
            String marginals = "all";
            Path calibrationFile = null;
            boolean quick = false;
            // Self tests run unless --no-self-test is given.
            boolean selfTest = true;
            for (int i = 0; i < argv.length; i++) {
                switch (argv[i]) {
                    case "--seed" -> seeds.add(Long.parseLong(argv[++i]));
                    case "--seeds" -> {
                        // Blank parts are skipped, so "5,,7," yields exactly two seeds.
                        for (String part : argv[++i].split(",")) {
                            if (!part.isBlank()) seeds.add(Long.parseLong(part.trim()));
                        }
                    }
                    case "--count" -> count = Integer.parseInt(argv[++i]);
                    case "--laboratory-seed" -> laboratorySeed = Long.parseLong(argv[++i]);
                    case "--output" -> output = Paths.get(argv[++i]);
                    case "--simulations" -> simulations = Integer.parseInt(argv[++i]);
                    // The value is trimmed and upper-cased before valueOf, so "casual" works. An
                    // unknown style throws IllegalArgumentException.
                    case "--player" -> playerStyle = PlayerStyle.valueOf(argv[++i].trim().toUpperCase(Locale.ROOT));
                    case "--geography" -> geographyFile = Paths.get(argv[++i]);
                    case "--marginals" -> marginals = argv[++i].trim().toLowerCase(Locale.ROOT);
                    case "--calibration" -> calibrationFile = Paths.get(argv[++i]);
                    case "--quick" -> quick = true;
                    case "--no-self-test" -> selfTest = false;
                    // Help prints and exits at once, so arguments after it are never parsed.
                    case "--help", "-h" -> { usage(); System.exit(0); }
                    default -> throw new IllegalArgumentException("Unknown argument: " + argv[i]);
                }
            }
            // --quick only lowers the count. With --simulations 20 --quick the count stays 20, and
            // with the default 240 it becomes 48.
            if (quick) simulations = Math.min(simulations, 48);
            // Guarantees at least one sample, so aggregateProfiles has data for its quantiles and
            // evaluateSeed has a representative index.
            simulations = Math.max(1, simulations);
            // The seed list is copied into an unmodifiable list. main makes its own mutable copy
            // before appending generated seeds.
            return new Args(List.copyOf(seeds), count, laboratorySeed, output, simulations, playerStyle,
                    geographyFile, marginals, calibrationFile, quick, selfTest);
        }
    }

    /**
     * Prints the flag summary for --help. Flags are matched exactly in parse, so spellings here
     * must stay in step with its switch.
     */
    static void usage() {
        System.out.println("""
YellowBedSticks difficulty-v4 laboratory
  --seed <long>             evaluate one exact mapping seed
  --seeds a,b,c             evaluate listed seeds
  --count <n>               generate n mapping seeds from laboratory seed
  --laboratory-seed <long>  deterministic seed list
  --output <folder>          output directory
  --simulations <n>          Monte Carlo samples per seed (default 240)
  --player casual|experienced|speedrunner
  --geography <csv>          optional measured world geography
  --marginals all|critical|none
  --calibration <csv>        optional fitted calibration coefficients
  --quick                    reduced simulations
""");
    }

    // ──────────────────────────────────────────────────────────────────
    // Geography, confidence and stochastic acquisition
    // ──────────────────────────────────────────────────────────────────

    record Geography(Map<String, Double> distances, Map<String, String> text, boolean measured, Path source) {
        /**
         * Unmeasured geography: every lookup returns its fallback, and AcquisitionOption.sample
         * adds no travel time.
         */
        static Geography empty() { return new Geography(new HashMap<>(), new HashMap<>(), false, null); }

        /**
         * Reads key,value rows and skips blank lines, lines starting with '#', rows with fewer
         * than two fields and a header whose first field is "key". Keys are trimmed and
         * lower-cased. Every value goes into text, but only numeric values go into distances. A
         * repeated key overwrites the earlier row. The result is marked measured even if no row
         * parsed as a number.
         */
        static Geography load(Path path) throws IOException {
            if (path == null) return empty();
            Map<String, Double> d = new LinkedHashMap<>();
            Map<String, String> t = new LinkedHashMap<>();
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.stripLeading().startsWith("#")) continue;
                List<String> f = parseCsv(line);
                if (f.size() < 2 || f.get(0).equalsIgnoreCase("key")) continue;
                String key = f.get(0).trim().toLowerCase(Locale.ROOT);
                String value = f.get(1).trim();
                t.put(key, value);
                // Non-numeric values stay available only through text(), so distance() falls back
                // for them.
                try { d.put(key, Double.parseDouble(value)); } catch (NumberFormatException ignored) {}
            }
            return new Geography(d, t, true, path);
        }

        /**
         * Lower-cases the lookup key to match the normalisation in load. Absent keys return the
         * caller's fallback unchanged.
         */
        double distance(String key, double fallback) {
            return distances.getOrDefault(key.toLowerCase(Locale.ROOT), fallback);
        }

        /**
         * Rounds the stored number to the nearest int, so 11.6 gives 12. The fallback goes through
         * the same path, so -1 stays -1.
         */
        int intValue(String key, int fallback) {
            return (int) Math.round(distance(key, fallback));
        }

        /**
         * Raw string lookup with the same lower-case key rule as distance().
         */
        String text(String key, String fallback) {
            return text.getOrDefault(key.toLowerCase(Locale.ROOT), fallback);
        }
    }

    /**
     * An independently acquirable world source. Sigma is the per-source log-space
     * uncertainty of the sampled acquisition time.
     */
    record AcquisitionOption(
            String id,
            String item,
            double medianMinutes,
            double sigma,
            double successProbability,
            String acquisitionClass,
            Confidence confidence,
            Set<Cap> requiredCaps,
            String geographyKey,
            String explanation,
            boolean renewable,
            boolean direct
    ) {
        /**
         * Draws one acquisition time in minutes. The median is scaled by a style factor, and
         * measured travel time is added to it. Failed attempts are counted geometrically, and
         * lognormal noise is applied last. Example: median 15, EXPERIENCED, measured distance 660
         * gives 15 + 660/330 = 17 minutes. Two failed draws before a success make it 17 × 1.0 × 3
         * = 51, before noise.
         */
        double sample(Random rng, Geography geo, PlayerStyle style) {
            double styleFactor = switch (style) {
                case CASUAL -> 1.35;
                case EXPERIENCED -> 1.0;
                case SPEEDRUNNER -> 0.62;
            };
            double median = medianMinutes;
            // Travel is added only when the option names a geography key, the geography is
            // measured and that key holds a non-negative number. Otherwise broad priors stand
            // alone.
            if (geographyKey != null && geo.measured()) {
                double dist = geo.distance(geographyKey, -1.0);
                if (dist >= 0) {
                    double travelBlocksPerMinute = switch (style) {
                        case CASUAL -> 220.0;
                        case EXPERIENCED -> 330.0;
                        case SPEEDRUNNER -> 470.0;
                    };
                    median += dist / travelBlocksPerMinute;
                }
            }
            int attempts = 1;
            // The probability is clamped to [1e-6, 1]. With p = 1 every draw succeeds, so attempts
            // stays 1.
            double p = Math.max(1.0e-6, Math.min(1.0, successProbability));
            while (rng.nextDouble() > p && attempts < 200) attempts++;
            double value = median * styleFactor * attempts;
            // For standard normal Z, exp(σZ − σ²/2) has mean 1. The noise therefore spreads the
            // time without shifting its expected value, although the median falls below the
            // pre-noise value.
            if (sigma > 0) value *= Math.exp(sigma * gaussian(rng) - 0.5 * sigma * sigma);
            // Keeps every sample within [0.01, INF], so a cost is never zero, negative or above
            // the sentinel.
            return Math.min(INF, Math.max(0.01, value));
        }
    }

    /**
     * Direct physical uses of one item, inferred only from its name in WorldCatalog.inferUtility.
     * Numeric fields default to 0 and flags to false, which the capability searches read as "has
     * no such use".
     */
    static final class Utility {
        final String item;
        double hunger;
        double saturation;
        /**
         * -1 marks a non-armor item. For armor, 0–3 index helmet, chestplate, leggings and boots,
         * matching the ARMOR arrays.
         */
        int armorSlot = -1;
        double armorPoints;
        /**
         * 0 means no pickaxe, 1 wood or gold, 2 stone, 3 iron, 4 diamond or netherite.
         * capBestUtility compares against these with >=, so a higher tier also satisfies the lower
         * mining capabilities.
         */
        int miningTier;
        double attack;
        boolean bow;
        boolean crossbow;
        boolean arrow;
        boolean bed;
        boolean fuel;
        boolean hoe;
        boolean shield;
        boolean bucket;
        boolean ignition;
        boolean eye;
        boolean pearl;
        boolean blaze;
        /**
         * Human-readable reasons appended in the order the inference rules match. They are
         * exported by summary() in the item and utility CSVs.
         */
        final List<String> directUses = new ArrayList<>();

        Utility(String item) { this.item = item; }

        /**
         * Joins the recorded uses with "; ", or returns a fixed notice when none was inferred.
         */
        String summary() {
            return directUses.isEmpty() ? "No modeled progression-critical direct use" : String.join("; ", directUses);
        }
    }

    /**
     * Per-seed catalog built once in evaluateSeed and shared read-only by every solve, marginal
     * rerun and writer for that seed. It holds tags, utility, world acquisition options and the
     * assumption notes that become report limitations.
     */
    static final class WorldCatalog {
        final Set<String> items;
        final Map<String, Set<String>> tagsByItem = new HashMap<>();
        final Map<String, Utility> utility = new HashMap<>();
        final Map<String, List<AcquisitionOption>> options = new HashMap<>();
        final List<String> assumptions = new ArrayList<>();

        /**
         * Tags load first, so a tag-loading failure note comes before the four fixed assumption
         * strings. Utility is inferred before acquisition because inferAcquisition reads hunger,
         * armor and tool fields to decide on extra options.
         */
        WorldCatalog(Set<String> items) throws IOException {
            this.items = items;
            loadTags();
            for (String id : items) {
                Utility u = inferUtility(id);
                utility.put(id, u);
                options.put(id, inferAcquisition(id, u));
            }
            assumptions.add("World acquisition data is a curated 1.21.1 progression model, not a complete block-level simulation.");
            assumptions.add("When no measured geography file is supplied, structure/biome travel is sampled broadly and confidence is reduced.");
            assumptions.add("Crafting outputs retain their physical vanilla utility; conceptual ingredient identities are never treated as physical items.");
            assumptions.add("Loot and mob-drop uncertainty is approximated by geometric/lognormal samples; exact loot-table context is exported as an assumption.");
        }

        /**
         * Membership test against the loaded tags. An item with no tags yields an empty set rather
         * than null.
         */
        boolean tagged(String id, String tag) { return tagsByItem.getOrDefault(id, Set.of()).contains(tag); }

        /**
         * Reads tag JSON files from the archive that holds this class. Only entries under the
         * prefix and ending in .json are read, and the enchantable subfolder is skipped. A path
         * like prefix + "logs.json" becomes tag "minecraft:logs". When the code location is not a
         * regular file, nothing is read and no note is added.
         */
        void loadTags() throws IOException {
            String prefix = "selneza/vanilla_item_tags/";
            try {
                Path jar = Paths.get(DifficultyV4ReportGenerator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                if (Files.isRegularFile(jar)) {
                    try (JarFile file = new JarFile(jar.toFile())) {
                        Enumeration<JarEntry> entries = file.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry e = entries.nextElement();
                            if (!e.getName().startsWith(prefix) || !e.getName().endsWith(".json")
                                    || e.getName().contains("/enchantable/")) continue;
                            String tag = "minecraft:" + e.getName().substring(prefix.length(), e.getName().length() - 5);
                            try (InputStream in = file.getInputStream(e)) {
                                for (String entry : extractJsonStringsAfterValues(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                                    // Only values with the "minecraft:" namespace are indexed, and
                                    // each item collects every tag that lists it.
                                    if (entry.startsWith("minecraft:")) tagsByItem.computeIfAbsent(entry, k -> new HashSet<>()).add(tag);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception, including a failed URI conversion, is recorded as a report
                // assumption instead of aborting. Tags read before the failure are kept.
                assumptions.add("Item tag loading failed: " + ex.getClass().getSimpleName() + "; suffix heuristics were used.");
            }
        }

        /**
         * Applies independent name rules to the id without its namespace, so several can fire for
         * one item, as with logs that are fuel. The suffix "_axe" does not match "diamond_pickaxe"
         * because the character before "axe" there is 'k'. Any "_axe" gets attack 6 whatever its
         * material.
         */
        Utility inferUtility(String id) {
            String name = strip(id);
            Utility u = new Utility(id);
            if (name.endsWith("_pickaxe")) {
                // Gold counts as tier 1 alongside wood. An unknown prefix leaves tier 0, which the
                // mining capabilities reject, though a direct-use note is still added.
                u.miningTier = name.startsWith("wooden_") || name.startsWith("golden_") ? 1
                        : name.startsWith("stone_") ? 2 : name.startsWith("iron_") ? 3
                        : name.startsWith("diamond_") || name.startsWith("netherite_") ? 4 : 0;
                u.directUses.add("physical mining tool tier " + u.miningTier);
            }
            if (name.endsWith("_hoe")) { u.hoe = true; u.directUses.add("creates farmland and harvests appropriate blocks"); }
            if (name.endsWith("_sword")) {
                u.attack = name.startsWith("wooden_") || name.startsWith("golden_") ? 4
                        : name.startsWith("stone_") ? 5 : name.startsWith("iron_") ? 6 : name.startsWith("diamond_") ? 7
                        : name.startsWith("netherite_") ? 8 : 0;
                u.directUses.add("physical melee weapon");
            }
            if (name.endsWith("_axe")) { u.attack = 6; u.directUses.add("physical axe/weapon"); }
            if (name.equals("bow")) { u.bow = true; u.directUses.add("ranged weapon; requires arrows unless Infinity"); }
            if (name.equals("crossbow")) { u.crossbow = true; u.directUses.add("ranged weapon; requires ammunition"); }
            if (name.equals("arrow") || name.endsWith("_arrow")) { u.arrow = true; u.directUses.add("ammunition"); }
            if (name.endsWith("_bed")) { u.bed = true; u.directUses.add("sleep/spawn reset and End/Nether explosion strategy"); }
            if (name.equals("shield")) { u.shield = true; u.directUses.add("blocks attacks"); }
            if (name.equals("bucket") || name.equals("water_bucket") || name.equals("lava_bucket")
                    || name.equals("powder_snow_bucket")) { u.bucket = true; u.directUses.add("physical fluid/container utility"); }
            if (name.equals("flint_and_steel") || name.equals("fire_charge")) { u.ignition = true; u.directUses.add("portal/fire ignition"); }
            if (name.equals("ender_eye")) { u.eye = true; u.directUses.add("locates stronghold and activates End portal"); }
            if (name.equals("ender_pearl")) { u.pearl = true; u.directUses.add("throwable teleport item"); }
            if (name.equals("blaze_rod") || name.equals("blaze_powder")) { u.blaze = true; u.directUses.add("brewing/fuel or blaze progression utility"); }
            if (isFuel(name)) { u.fuel = true; u.directUses.add("burnable fuel"); }
            applyFood(u, name);
            applyArmor(u, name);
            return u;
        }

        /**
         * FOOD is keyed by the namespace-free name, with index 0 as hunger and index 1 as
         * saturation. Items absent from the table keep 0, which later excludes them from food
         * bundles and direct food options.
         */
        void applyFood(Utility u, String name) {
            double[] f = FOOD.get(name);
            if (f != null) {
                u.hunger = f[0];
                u.saturation = f[1];
                u.directUses.add("food: " + fmt(f[0]) + " hunger, " + fmt(f[1]) + " saturation");
            }
        }

        /**
         * Finds the slot from the suffix first and returns early for non-armor. The material
         * prefix then selects an ARMOR row. "turtle_helmet" takes slot 0 and the turtle row,
         * giving 2 points. An unrecognised material looks up a null key, finds nothing and leaves
         * the item as non-armor.
         */
        void applyArmor(Utility u, String name) {
            String material = null;
            int slot = -1;
            if (name.endsWith("_helmet")) slot = 0;
            else if (name.endsWith("_chestplate")) slot = 1;
            else if (name.endsWith("_leggings")) slot = 2;
            else if (name.endsWith("_boots")) slot = 3;
            if (slot < 0) return;
            if (name.startsWith("leather_")) material = "leather";
            else if (name.startsWith("golden_")) material = "gold";
            else if (name.startsWith("chainmail_")) material = "chain";
            else if (name.startsWith("iron_")) material = "iron";
            else if (name.startsWith("diamond_")) material = "diamond";
            else if (name.startsWith("netherite_")) material = "netherite";
            else if (name.equals("turtle_helmet")) material = "turtle";
            double[] points = ARMOR.get(material);
            if (points != null) {
                u.armorSlot = slot;
                u.armorPoints = points[slot];
                u.directUses.add("armor slot " + slot + " with " + fmt(u.armorPoints) + " armor points");
            }
        }

        /**
         * Every matching rule appends one option, so an item can have several independent world
         * sources. The arguments to add are median minutes, log-space sigma, per-attempt success
         * probability, class, confidence, required capabilities, geography key, explanation and
         * two flags. When no rule matches, a single rare UNKNOWN-confidence option is added, so
         * every catalog item has at least one option.
         */
        List<AcquisitionOption> inferAcquisition(String id, Utility u) {
            String n = strip(id);
            List<AcquisitionOption> out = new ArrayList<>();
            // Overworld renewable/basic resources
            if (n.matches(".*_(log|wood|stem|hyphae)$") || n.equals("bamboo"))
                add(out, id, 2.5, .55, .95, "biome vegetation", Confidence.MEDIUM, Set.of(), "biome_resource", "Found and broken in an appropriate biome", true, true);
            if (n.equals("dirt") || n.equals("grass_block") || n.equals("sand") || n.equals("red_sand")
                    || n.equals("gravel") || n.equals("clay_ball") || n.equals("snowball") || n.equals("cobblestone")
                    || n.equals("stone")) add(out, id, 2.0, .35, 1.0, "common terrain", Confidence.HIGH, Set.of(), null, "Common Overworld terrain; tool requirements applied where relevant", true, true);
            // The first option that needs a capability. solve skips it at the start, and
            // updateWorldConditional prices it once wood-tier mining is reachable.
            if (n.equals("tuff"))
                add(out, id, 10.0, .55, .9, "underground bulk stone", Confidence.MEDIUM, Set.of(Cap.WOOD_MINING), null, "Common underground tuff veins once mining is established", true, true);
            if (n.equals("polished_tuff"))
                add(out, id, 45.0, .8, .55, "trial chamber block", Confidence.LOW, Set.of(), "trial_chamber", "Can be collected from trial chambers or produced from tuff with a stonecutter", true, true);
            if (n.equals("brown_mushroom") || n.equals("red_mushroom"))
                add(out, id, 6.0, .75, .75, "biome/cave fungus", Confidence.MEDIUM, Set.of(), "biome_resource", "Found in dark areas, swamps, mushroom fields and structures", true, true);
            // Any name containing "flower" matches, in addition to the listed plant names.
            if (n.contains("flower") || n.matches("(dandelion|poppy|blue_orchid|allium|azure_bluet|.*tulip|oxeye_daisy|cornflower|lily_of_the_valley|torchflower|sunflower|lilac|rose_bush|peony|pink_petals)"))
                add(out, id, 5.0, .85, .7, "biome-limited plant", Confidence.MEDIUM, Set.of(), "biome_resource", "Natural biome vegetation; travel varies", true, true);
            if (n.endsWith("_sapling") || n.endsWith("_leaves") || n.endsWith("_seeds"))
                add(out, id, 5.5, .7, .8, "renewable vegetation", Confidence.MEDIUM, Set.of(), "biome_resource", "Natural vegetation/drop source", true, true);
            // Mob/fishing/loot filler economy
            if (n.equals("string")) add(out, id, 8.0, .65, .8, "mob/cobweb/loot", Confidence.HIGH, Set.of(), null, "Spider drops, cobwebs, fishing, cats or loot", true, true);
            if (n.equals("bone") || n.equals("bone_meal") || n.equals("rotten_flesh") || n.equals("gunpowder") || n.equals("spider_eye"))
                add(out, id, 10.0, .75, .75, "hostile mob drop", Confidence.MEDIUM, Set.of(), null, "Night/combat mob drop", true, true);
            if (n.equals("wool") || n.endsWith("_wool"))
                add(out, id, 7.0, .65, .85, "animal or structure", Confidence.MEDIUM, Set.of(), null, "Sheep, village or transformed crafting", true, true);
            // Needs both a FOOD entry, so that hunger > 0, and membership in the raw-food list.
            // Cooked foods therefore have to come through recipes or other rules.
            if (u.hunger > 0 && isDirectFoodSource(n))
                add(out, id, 8.0, .65, .8, "direct food source", Confidence.MEDIUM, Set.of(), null, "Natural animal, crop, berry, fish, mob drop or loot source", true, true);
            if (n.equals("coal") || n.equals("charcoal"))
                add(out, id, 7.0, .55, .95, "fuel/mineral", Confidence.HIGH, Set.of(), null, "Common early fuel source", true, true);
            // Minerals and progression items
            if (n.equals("raw_iron") || n.equals("iron_ore") || n.equals("deepslate_iron_ore"))
                add(out, id, 15.0, .60, .9, "ore mining", Confidence.HIGH, Set.of(Cap.STONE_MINING), null, "Mine iron ore with stone-tier tool", true, true);
            // Ingots require mining, a furnace and fuel together. updateWorldConditional adds all
            // three capability costs to the fixed share.
            if (n.equals("iron_ingot"))
                add(out, id, 19.0, .65, .85, "smelted mineral/loot", Confidence.MEDIUM, Set.of(Cap.STONE_MINING, Cap.FURNACE, Cap.FUEL), null, "Mine and smelt iron, or find structure loot", true, true);
            if (n.equals("raw_copper") || n.contains("copper_ore"))
                add(out, id, 12.0, .6, .9, "ore mining", Confidence.HIGH, Set.of(Cap.STONE_MINING), null, "Mine copper ore", true, true);
            if (n.equals("raw_gold") || n.contains("gold_ore"))
                add(out, id, 35.0, .75, .75, "ore mining", Confidence.MEDIUM, Set.of(Cap.IRON_MINING), null, "Mine gold ore or Nether gold", true, true);
            if (n.equals("gold_ingot"))
                add(out, id, 40.0, .8, .7, "smelted mineral/loot", Confidence.MEDIUM, Set.of(Cap.IRON_MINING, Cap.FURNACE, Cap.FUEL), null, "Mine and smelt gold or obtain loot", true, true);
            if (n.equals("diamond") || n.contains("diamond_ore"))
                add(out, id, 65.0, .85, .65, "deep ore mining", Confidence.MEDIUM, Set.of(Cap.IRON_MINING), null, "Mine diamond ore or structure loot", false, true);
            if (n.equals("emerald") || n.contains("emerald_ore"))
                add(out, id, 40.0, .9, .65, "trade/ore/loot", Confidence.MEDIUM, Set.of(), "village", "Village trading, mountain ore or loot", true, true);
            // Obsidian needs diamond mining, and NETHER_ACCESS in updateCapabilities depends on
            // obsidian, which makes this a chain of capabilities.
            if (n.equals("obsidian"))
                add(out, id, 80.0, .7, .8, "mining/portal loot", Confidence.MEDIUM, Set.of(Cap.DIAMOND_MINING), null, "Mine obsidian with diamond-tier pickaxe", true, true);
            if (n.equals("ender_pearl"))
                add(out, id, 45.0, .9, .55, "mob/trade/barter", Confidence.LOW, Set.of(), null, "Endermen, cleric trading or piglin bartering", true, true);
            // Blaze items need Nether access and use the fortress geography key, so measured
            // distance is added to their sampled time.
            if (n.equals("blaze_rod") || n.equals("blaze_powder"))
                add(out, id, 55.0, .8, .75, "Nether fortress combat", Confidence.MEDIUM, Set.of(Cap.NETHER_ACCESS), "fortress", "Blaze combat in a Nether fortress", true, true);
            if (n.equals("ancient_debris") || n.equals("netherite_scrap"))
                add(out, id, 160.0, .9, .65, "Nether deep mining", Confidence.LOW, Set.of(Cap.NETHER_ACCESS, Cap.DIAMOND_MINING), null, "Rare Nether mining", false, true);
            // Structure-only loot has a low success chance (0.35) and high sigma (1.1), so sampled
            // times are long and very spread out.
            if (n.contains("smithing_template") || n.endsWith("_pottery_sherd") || n.endsWith("_banner_pattern")
                    || n.equals("heart_of_the_sea") || n.equals("echo_shard"))
                add(out, id, 120.0, 1.1, .35, "structure-exclusive loot", Confidence.LOW, Set.of(), "structure", "Structure/archaeology loot; exact source and travel vary", false, true);
            if (n.startsWith("music_disc_"))
                add(out, id, 100.0, 1.1, .3, "rare loot/event", Confidence.LOW, Set.of(), "structure", "Rare chest or special mob interaction", false, true);
            if (n.equals("chorus_fruit") || n.equals("popped_chorus_fruit") || n.equals("end_stone") || n.equals("shulker_shell"))
                add(out, id, 210.0, .7, .85, "End dimension", Confidence.MEDIUM, Set.of(Cap.END_ACCESS), null, "Requires End access", true, true);
            if (n.equals("trial_key") || n.equals("ominous_trial_key") || n.contains("breeze") || n.equals("heavy_core"))
                add(out, id, 95.0, .9, .5, "trial chamber", Confidence.LOW, Set.of(), "trial_chamber", "Trial chamber combat/loot", false, true);
            // Utility generic acquisition
            if (n.equals("stonecutter"))
                add(out, id, 22.0, .8, .55, "village station", Confidence.LOW, Set.of(), "village", "Found in a mason house or crafted", true, true);
            if (n.equals("crafting_table"))
                add(out, id, 12.0, .9, .55, "village/structure station", Confidence.LOW, Set.of(), "village", "Found in structures if transformed crafting is blocked", true, true);
            if (n.equals("furnace") || n.equals("blast_furnace") || n.equals("smoker") || n.equals("smithing_table") || n.equals("cartography_table"))
                add(out, id, 25.0, .9, .45, "village/structure station", Confidence.LOW, Set.of(), "village", "Found in village/structure or crafted", true, true);
            if (n.endsWith("_boat") || n.endsWith("_chest_boat"))
                add(out, id, 25.0, .8, .35, "structure/rare direct", Confidence.LOW, Set.of(), null, "Usually crafted; occasional structure/entity source", true, true);
            // Shaped wood and stone pieces get only an expensive, unlikely structure option. Cheap
            // prices must come from recipe routes in updateRecipes.
            if (n.endsWith("_planks") || n.endsWith("_slab") || n.endsWith("_stairs") || n.endsWith("_door")
                    || n.endsWith("_trapdoor") || n.endsWith("_fence") || n.endsWith("_button") || n.endsWith("_pressure_plate")
                    || n.endsWith("_sign"))
                add(out, id, 45.0, 1.0, .22, "structure block/loot", Confidence.LOW, Set.of(), "structure", "May occur in structures; ordinary crafting route is transformed", false, true);
            // Any tool, weapon, armor or utility item also gets a low-probability loot or trade
            // option. This rule reads the Utility computed before this method.
            if (u.armorSlot >= 0 || u.miningTier > 0 || u.attack > 0 || u.bow || u.crossbow || u.shield || u.bucket || u.ignition)
                add(out, id, 70.0, 1.0, .25, "equipment loot/trade", Confidence.LOW, Set.of(), "structure", "Possible loot/trade source; transformed crafting is evaluated separately", false, true);
            if (out.isEmpty()) add(out, id, 150.0, 1.25, .12, "unmodeled rare/world source", Confidence.UNKNOWN, Set.of(), "structure", "No high-confidence direct acquisition model; not assumed common", false, true);
            // The option list is returned unmodifiable and shared by every solve for this seed.
            return List.copyOf(out);
        }

        /**
         * Builds ids as "world:<name>:<index>", with the index taken from the current list size,
         * so ids are unique within an item and stable across runs. Solution.sampledWorldCosts keys
         * on these ids.
         */
        void add(List<AcquisitionOption> out, String item, double median, double sigma, double p,
                 String klass, Confidence confidence, Set<Cap> caps, String geo, String explanation, boolean renewable, boolean direct) {
            out.add(new AcquisitionOption("world:" + strip(item) + ":" + out.size(), item, median, sigma, p, klass,
                    confidence, Set.copyOf(caps), geo, explanation, renewable, direct));
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // Recipe and capability evaluation
    // ──────────────────────────────────────────────────────────────────

    record Route(String id, String kind, String result, double quantity, double cost, String explanation,
                 String recipeId, String station, String mappingSource, List<Route> children,
                 Set<String> reusableKeys, Confidence confidence) {
        /**
         * Leaf route for a directly acquired unit. mappingSource is set to the item itself, so
         * collectRouteSources and routeContainsSource also treat world-sourced items as sources.
         */
        static Route world(String item, double cost, AcquisitionOption o) {
            return new Route(o.id(), "world", item, 1, cost, o.explanation(), "", "", item, List.of(), Set.of(), o.confidence());
        }

        /**
         * Capability node with id "cap:<NAME>". Its children are the routes of the items or
         * capabilities that supply it.
         */
        static Route cap(Cap cap, double cost, String explanation, List<Route> children, Set<String> keys, Confidence c) {
            return new Route("cap:" + cap, "capability", cap.name(), 1, cost, explanation, "", "", "", children, keys, c);
        }
    }

    /**
     * Per-unit item price keeps batch-linear effort separate from once-per-route
     * station/setup obligations.
     */
    static final class ItemCost {
        /**
         * One-time setup minutes paid once per route no matter how many units are made.
         */
        final double fixed;
        /**
         * Minutes for each additional unit.
         */
        final double perUnit;
        final Route route;

        ItemCost(double fixed, double perUnit, Route route) {
            this.fixed = fixed;
            this.perUnit = perUnit;
            this.route = route;
        }

        /**
         * Price of a single unit. putItem and the capability searches compare on this, so a route
         * with cheap setup can win even when it is worse for large batches.
         */
        double cost() { return fixed + perUnit; }
        /**
         * Batch price. For example fixed 6.5, perUnit 3.5 and quantity 10 give 41.5. Zero or
         * negative quantities cost nothing, not the fixed setup.
         */
        double cost(double quantity) {
            return quantity <= 0 ? 0 : fixed + perUnit * quantity;
        }
        Route route() { return route; }
    }

    record CapCost(double cost, Route route) {}

    /**
     * Mutable state of one relaxation run. Prices only fall, because putItem and putCap accept
     * strictly cheaper entries, and every accepted change sets changed so solve runs another pass.
     */
    static final class Solution {
        final CodexData data;
        final WorldCatalog catalog;
        final Geography geo;
        final PlayerStyle style;
        final Map<String, ItemCost> itemCosts = new HashMap<>();
        final EnumMap<Cap, CapCost> capCosts = new EnumMap<>(Cap.class);
        /**
         * Items excluded as recipe inputs during marginal reruns. They are still priced as outputs
         * and world sources.
         */
        final Set<String> bannedSources;
        final List<String> validationIssues = new ArrayList<>();
        /**
         * Seeded from the solve seed and used only for the initial world sampling, so two solves
         * with the same seed and catalog draw identical world times.
         */
        final Random rng;
        /**
         * One sampled time per option id, drawn once in solve. updateWorldConditional reuses it
         * each pass so conditional sources do not resample.
         */
        final Map<String, Double> sampledWorldCosts = new HashMap<>();
        boolean changed;
        int iterations;

        Solution(CodexData data, WorldCatalog catalog, Geography geo, PlayerStyle style,
                 Set<String> bannedSources, long seed) {
            this.data = data;
            this.catalog = catalog;
            this.geo = geo;
            this.style = style;
            this.bannedSources = bannedSources;
            this.rng = new Random(seed);
        }

        /**
         * A missing item reads as an INF price with a null route. Callers detect unreachability
         * through cost() >= INF.
         */
        ItemCost item(String id) { return itemCosts.getOrDefault(id, new ItemCost(INF, 0, null)); }
        CapCost cap(Cap cap) { return capCosts.getOrDefault(cap, new CapCost(INF, null)); }

        /**
         * Stores the route only if its single-unit price is lower by more than 1e-8. The tolerance
         * stops rounding noise from setting changed forever and running solve to MAX_ITERS.
         */
        void putItem(String id, double fixed, double perUnit, Route route) {
            if (fixed + perUnit + 1e-8 < item(id).cost()) {
                itemCosts.put(id, new ItemCost(fixed, perUnit, route));
                changed = true;
            }
        }

        /**
         * Example: a cost of 10 becomes fixed 6.5 and per-unit 3.5.
         */
        void putItem(String id, double cost, Route route) {
            // Splits a single cost into fixed and per-unit shares.
            putItem(id, cost * 0.65, cost * 0.35, route);
        }

        /**
         * Same strict-improvement rule as putItem, with a capability kept as one total cost.
         */
        void putCap(Cap cap, double cost, Route route) {
            if (cost + 1e-8 < cap(cap).cost()) {
                capCosts.put(cap, new CapCost(cost, route));
                changed = true;
            }
        }
    }

    /**
     * Prices every item and capability for one seed. Phase one samples every world option once and
     * posts those that need no capability. Phase two repeats capability, conditional-world and
     * recipe updates until a full pass changes nothing. Routes are validated last.
     */
    static Solution solve(CodexData data, WorldCatalog catalog, Geography geo, PlayerStyle style,
                          Set<String> banned, long seed) {
        Solution s = new Solution(data, catalog, geo, style, banned, seed);
        // Deterministic source sampling for this mapping-seed simulation.
        for (String item : catalog.items) {
            // Every option draws from rng, even ones that are not yet postable. The random
            // sequence is therefore the same whatever the bans and caps, which lets marginal
            // reruns compare like with like.
            for (AcquisitionOption o : catalog.options.getOrDefault(item, List.of())) {
                double cost = o.sample(s.rng, geo, style);
                s.sampledWorldCosts.put(o.id(), cost);
                if (o.requiredCaps().isEmpty()) {
                    // The acquisition class decides how much of the sample is setup. An "ore
                    // mining" option with a 20-minute sample posts fixed 11 and per-unit 9.
                    double fixedShare = setupShare(o.acquisitionClass());
                    s.putItem(item, cost * fixedShare, cost * (1 - fixedShare), Route.world(item, cost, o));
                }
            }
        }
        for (int iter = 0; iter < MAX_ITERS; iter++) {
            s.changed = false;
            // Capabilities can make world sources available; item recipes can make
            // stations available. Iterate capability ↔ item closure until stable.
            updateCapabilities(s);
            updateWorldConditional(s);
            updateRecipes(s);
            // The second refresh lets capabilities pick up recipe outputs from this same pass
            // before the changed check decides whether to stop.
            updateCapabilities(s);
            s.iterations = iter + 1;
            if (!s.changed) break;
        }
        // Runs once after convergence, so issues describe only the final best routes.
        validateRoutes(s);
        return s;
    }

    /**
     * Posts world options that need capabilities once every required capability has a finite
     * price. The full capability costs go into the fixed share. Example: raw_iron needing
     * STONE_MINING at 30, with a 15-minute sample and share 0.55, gives fixed 38.25 and per-unit
     * 6.75.
     */
    static void updateWorldConditional(Solution s) {
        for (String item : s.catalog.items) {
            for (AcquisitionOption o : s.catalog.options.getOrDefault(item, List.of())) {
                if (o.requiredCaps().isEmpty()) continue;
                double capabilityCost = 0;
                List<Route> children = new ArrayList<>();
                Set<String> keys = new HashSet<>();
                Confidence confidence = o.confidence();
                boolean ok = true;
                for (Cap c : o.requiredCaps()) {
                    CapCost cc = s.cap(c);
                    // One unreachable capability skips the whole option for this pass. A later
                    // pass retries it once that capability is priced.
                    if (cc.cost() >= INF) { ok = false; break; }
                    capabilityCost += cc.cost();
                    if (cc.route() != null) children.add(cc.route());
                    keys.add("cap:" + c);
                    // The route's confidence falls to the weakest of the option and its capability
                    // routes.
                    confidence = minConf(confidence, cc.route() == null ? Confidence.UNKNOWN : cc.route().confidence());
                }
                if (!ok) continue;
                double direct = s.sampledWorldCosts.getOrDefault(o.id(), INF);
                Route route = new Route(o.id(), "world", item, 1, capabilityCost + direct, o.explanation(),
                        "", "", item, List.copyOf(children), Set.copyOf(keys), confidence);
                double share = setupShare(o.acquisitionClass());
                s.putItem(item, capabilityCost + direct * share, direct * (1 - share), route);
            }
        }
    }

    /**
     * Prices every recipe output from the current prices. Station capabilities add to the fixed
     * cost, and each ingredient group picks its cheapest allowed substitute at the group count. A
     * substitute's fixed cost is charged once per distinct input route, per-unit costs scale with
     * the count, and the operation cost is split across the output count.
     */
    static void updateRecipes(Solution s) {
        for (CodexData.RecipeDef recipe : s.data.recipes().values()) {
            double fixed = 0;
            double linear = 0;
            List<Route> children = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            Set<String> uniqueStations = new HashSet<>();
            Confidence confidence = Confidence.HIGH;
            List<Cap> stationCaps = recipeRequirements(recipe);
            boolean ok = true;
            for (Cap c : stationCaps) {
                CapCost cc = s.cap(c);
                if (cc.cost() >= INF) { ok = false; break; }
                // Each distinct capability key adds its cost once to the fixed part.
                if (keys.add("cap:" + c)) fixed += cc.cost();
                if (cc.route() != null) children.add(cc.route());
                confidence = minConf(confidence, cc.route() == null ? Confidence.UNKNOWN : cc.route().confidence());
            }
            if (!ok) continue;
            StringBuilder substitutionSummary = new StringBuilder();
            String mappingSource = "";
            List<String> selectedInputs = new ArrayList<>();
            for (CodexData.IngredientGroup g : recipe.groups()) {
                ItemCost best = null;
                String bestId = null;
                for (String candidate : g.substitutes()) {
                    // Banned sources are never chosen as inputs. If every substitute of a group is
                    // banned or unreachable, the recipe is skipped for this pass.
                    if (s.bannedSources.contains(candidate)) continue;
                    ItemCost cc = s.item(candidate);
                    // Comparison uses the batch price for the group's count, so setup-heavy inputs
                    // lose to per-unit-heavy ones when many units are needed. Ties keep the
                    // earlier substitute.
                    if (cc.cost(g.count()) < INF && (best == null || cc.cost(g.count()) < best.cost(g.count()))) {
                        best = cc;
                        bestId = candidate;
                    }
                }
                if (best == null) { ok = false; break; }
                // When the same input route fills several groups, its setup is charged once.
                // Per-unit costs are still added for every group.
                if (uniqueStations.add(best.route() == null ? bestId : best.route().id())) {
                    fixed += best.fixed;
                }
                linear += best.perUnit * g.count();
                if (best.route() != null) children.add(best.route());
                confidence = minConf(confidence, best.route() == null ? Confidence.UNKNOWN : best.route().confidence());
                selectedInputs.add(bestId);
                // Chosen inputs are joined with "|" in group order. collectRouteSources and
                // routeContainsSource split on that delimiter to find which substitutes a route
                // uses.
                if (mappingSource.isEmpty()) mappingSource = bestId;
                else mappingSource += "|" + bestId;
                if (substitutionSummary.length() > 0) substitutionSummary.append("; ");
                substitutionSummary.append(human(bestId)).append(" acts as ")
                        .append(g.originals().stream().map(DifficultyV4ReportGenerator::human).collect(Collectors.joining(" or ")))
                        .append(" × ").append(g.count());
            }
            if (!ok) continue;
            // A farmland recipe that consumes its own output is skipped, so a crop cannot lower
            // its own price through itself.
            if (recipe.station().equals("farmland") && selectedInputs.contains(recipe.outputId())) continue;
            // Example: linear 6 minutes, crafting operation 0.1 for EXPERIENCED and 4 outputs give
            // (6 + 0.1) / 4 = 1.525 minutes per unit. An output count below 1 is treated as 1.
            double per = (linear + operationCost(recipe.station(), s.style)) / Math.max(1, recipe.outputCount());
            Route route = new Route("recipe:" + recipe.id(), "recipe", recipe.outputId(), recipe.outputCount(),
                    fixed + per, "Exact recipe output. " + substitutionSummary
                    + ". Reusable station/setup cost is separated from per-unit material cost. Inputs remain physical inputs; only the normal physical output continues the chain.",
                    recipe.id(), recipe.station(), mappingSource, List.copyOf(children), Set.copyOf(keys), confidence);
            // The route cost covers setup plus one unit. putItem keeps it only if that beats the
            // current single-unit price.
            s.putItem(recipe.outputId(), fixed, per, route);
        }
    }

    /**
     * Crafting recipes need the 3x3 grid only when width or height exceeds 2, so a 3-by-1 recipe
     * needs it and a 2-by-2 does not. Blast furnace and smoker need fuel as well as the station.
     * Station names outside the switch add nothing.
     */
    static List<Cap> recipeRequirements(CodexData.RecipeDef r) {
        List<Cap> out = new ArrayList<>();
        if (r.station().equals("crafting") && (r.width() > 2 || r.height() > 2)) out.add(Cap.GRID_3X3);
        switch (r.station()) {
            case "stonecutter" -> out.add(Cap.STONECUTTER);
            case "blast_furnace" -> { out.add(Cap.BLAST_FURNACE); out.add(Cap.FUEL); }
            case "smoker" -> { out.add(Cap.SMOKER); out.add(Cap.FUEL); }
            case "smithing_table" -> out.add(Cap.SMITHING_TABLE);
            case "cartography_table" -> out.add(Cap.CARTOGRAPHY_TABLE);
            case "farmland" -> out.add(Cap.HOE);
            default -> {}
        }
        return out;
    }

    /**
     * Station capabilities take the price of one unit of a fixed item. Tool and fuel capabilities
     * take the cheapest item whose utility qualifies. NETHER_ACCESS is offered twice and putCap
     * keeps the cheaper.
     */
    static void updateCapabilities(Solution s) {
        capFromItem(s, Cap.GRID_3X3, "minecraft:crafting_table", "provides a 3x3 crafting grid");
        capFromItem(s, Cap.FURNACE, "minecraft:furnace", "enables furnace processing");
        capFromItem(s, Cap.BLAST_FURNACE, "minecraft:blast_furnace", "enables blast-furnace processing");
        capFromItem(s, Cap.SMOKER, "minecraft:smoker", "enables smoker processing");
        capFromItem(s, Cap.STONECUTTER, "minecraft:stonecutter", "enables stonecutting");
        capFromItem(s, Cap.SMITHING_TABLE, "minecraft:smithing_table", "enables smithing upgrades");
        capFromItem(s, Cap.CARTOGRAPHY_TABLE, "minecraft:cartography_table", "enables cartography recipes");
        capBestUtility(s, Cap.FUEL, u -> u.fuel, "physical fuel source");
        capBestUtility(s, Cap.HOE, u -> u.hoe, "physical hoe for farmland");
        capBestUtility(s, Cap.WOOD_MINING, u -> u.miningTier >= 1, "wood/gold-tier mining");
        capBestUtility(s, Cap.STONE_MINING, u -> u.miningTier >= 2, "stone-tier mining");
        capBestUtility(s, Cap.IRON_MINING, u -> u.miningTier >= 3, "iron-tier mining");
        capBestUtility(s, Cap.DIAMOND_MINING, u -> u.miningTier >= 4, "diamond-tier mining");
        capBestUtility(s, Cap.BUCKET, u -> u.bucket, "physical bucket utility");
        capBestUtility(s, Cap.SHIELD, u -> u.shield, "physical shield");
        capBestUtility(s, Cap.IGNITION, u -> u.ignition, "portal ignition item");
        // Portal route: ten obsidian at batch price plus one ignition item plus a flat 8 minutes.
        // Obsidian at fixed 50 and per-unit 5 with ignition at 20 gives 100 + 20 + 8 = 128.
        ItemCost obsidian = s.item("minecraft:obsidian");
        CapCost ignition = s.cap(Cap.IGNITION);
        if (obsidian.cost() < INF && ignition.cost() < INF) {
            double c = obsidian.cost(10) + ignition.cost() + 8;
            Route r = Route.cap(Cap.NETHER_ACCESS, c, "ten obsidian plus ignition",
                    List.of(obsidian.route(), ignition.route()), Set.of("cap:IGNITION"), minConf(conf(obsidian.route()), conf(ignition.route())));
            s.putCap(Cap.NETHER_ACCESS, c, r);
        }
        // Alternative Nether access: bucket-built portal.
        CapCost bucket = s.cap(Cap.BUCKET);
        if (bucket.cost() < INF && ignition.cost() < INF) {
            // With measured geography, lava distance in blocks is divided by 250, with a floor of
            // 2 minutes, so 1000 blocks gives 4 and a missing key uses 800, giving 3.2. Unmeasured
            // geography uses a flat 25.
            double lavaDistance = s.geo.measured() ? Math.max(2, s.geo.distance("lava_pool", 800) / 250) : 25;
            double c = bucket.cost() + ignition.cost() + lavaDistance;
            Route r = Route.cap(Cap.NETHER_ACCESS, c, "bucket-built portal using lava/water plus ignition",
                    List.of(bucket.route(), ignition.route()), Set.of("cap:BUCKET", "cap:IGNITION"),
                    s.geo.measured() ? Confidence.MEDIUM : Confidence.LOW);
            s.putCap(Cap.NETHER_ACCESS, c, r);
        }
    }

    /**
     * The capability costs exactly one unit of the named item and records that item's route as its
     * only child.
     */
    static void capFromItem(Solution s, Cap cap, String item, String explanation) {
        ItemCost c = s.item(item);
        if (c.cost() < INF) {
            Route r = Route.cap(cap, c.cost(), explanation, List.of(c.route()), Set.of("item:" + item), conf(c.route()));
            s.putCap(cap, c.cost(), r);
        }
    }

    /**
     * Scans every catalog item whose utility passes the predicate and keeps the cheapest single
     * unit. Map iteration order decides ties, because only strictly cheaper items replace the
     * current best.
     */
    static void capBestUtility(Solution s, Cap cap, Predicate<Utility> predicate, String explanation) {
        ItemCost best = null;
        String bestItem = null;
        for (Map.Entry<String, Utility> e : s.catalog.utility.entrySet()) {
            if (!predicate.test(e.getValue())) continue;
            ItemCost c = s.item(e.getKey());
            if (c.cost() < INF && (best == null || c.cost() < best.cost())) {
                best = c;
                bestItem = e.getKey();
            }
        }
        if (best != null) {
            var r = Route.cap(cap, best.cost(), explanation + " via " + human(bestItem),
                    List.of(best.route()), Set.of("item:" + bestItem), conf(best.route()));
            s.putCap(cap, best.cost(), r);
        }
    }

    /**
     * Base minutes per recipe operation, scaled 1.2 for CASUAL and 0.7 for SPEEDRUNNER. A farmland
     * operation for CASUAL costs 4.0 × 1.2 = 4.8. Stations not listed cost 0.2.
     */
    static double operationCost(String station, PlayerStyle s) {
        double base = switch (station) {
            case "crafting" -> 0.1;
            case "stonecutter" -> 0.15;
            case "blast_furnace", "smoker" -> 0.35;
            case "smithing_table" -> 0.25;
            case "farmland" -> 4.0;
            default -> 0.2;
        };
        return base * (s == PlayerStyle.CASUAL ? 1.2 : s == PlayerStyle.SPEEDRUNNER ? 0.7 : 1.0);
    }

    // ──────────────────────────────────────────────────────────────────
    // Player profiles, calibration and summaries
    // ──────────────────────────────────────────────────────────────────

    record CapabilityResult(String id, String label, double cost, Route route, Confidence confidence,
                            String status, String explanation) {}

    /**
     * Optional linear recalibration of the headline score, read from a feature,coefficient CSV.
     */
    record CalibrationModel(Map<String, Double> coefficients) {
        /**
         * A null path returns null, and evaluateSeed then keeps the provisional score. Rows whose
         * first field is "feature" or that have fewer than two fields are skipped. Keys are
         * neither trimmed nor lower-cased, and non-numeric coefficients are dropped.
         */
        static CalibrationModel load(Path path) throws IOException {
            if (path == null) return null;
            Map<String, Double> c = new LinkedHashMap<>();
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                List<String> f = parseCsv(line);
                if (f.size() < 2 || f.get(0).equalsIgnoreCase("feature")) continue;
                try { c.put(f.get(0), Double.parseDouble(f.get(1))); } catch (NumberFormatException ignored) {}
            }
            return new CalibrationModel(c);
        }

        /**
         * Computes intercept + Σ coefficient × feature over the file's keys, and unknown feature
         * names count as 0. The result is clamped to [0, 10]. Example: intercept 1 and
         * headline_score 0.8 with a headline of 5 give 5.
         */
        double predict(List<ProfileResult> profiles, ProfileResult headline, int invalid, int lowConfidence) {
            Map<String, Double> x = new HashMap<>();
            x.put("headline_score", headline.provisionalScore());
            x.put("headline_p10", headline.p10());
            x.put("headline_median", headline.median());
            x.put("headline_p90", headline.p90());
            x.put("softlock_probability", headline.softlockProbability());
            x.put("invalid_routes", (double) invalid);
            x.put("low_confidence_routes", (double) lowConfidence);
            // Per-profile features are named like "safe_completion_score", matching the columns
            // written by writeFeatureRow.
            for (ProfileResult p : profiles) x.put(p.profile().name().toLowerCase(Locale.ROOT) + "_score", p.provisionalScore());
            double y = coefficients.getOrDefault("intercept", 0.0);
            for (var e : coefficients.entrySet()) {
                if (!e.getKey().equals("intercept")) y += e.getValue() * x.getOrDefault(e.getKey(), 0.0);
            }
            return clamp(y, 0, 10);
        }
    }

    /**
     * p10, median and p90 are raw pressure in minutes, while provisionalScore is on the 0–10
     * scale. softlockProbability is the share of samples with any unreachable capability.
     */
    record ProfileResult(Profile profile, double rawPressure, double provisionalScore, String label,
                         Confidence confidence, double p10, double median, double p90, double softlockProbability,
                         List<CapabilityResult> capabilities) {}

    /**
     * The same record carries the full result for the per-seed writers and a stripped copy for the
     * laboratory summary.
     */
    record SeedResult(long seed, String fingerprint, List<ProfileResult> profiles, ProfileResult headline,
                      List<MappingImpact> impacts, List<String> issues, int invalidRoutes, int lowConfidenceRoutes) {}

    /**
     * delta is the largest provisional-score rise over all profiles when the source is banned.
     * chainGroup is a "chain-N" label after grouping.
     */
    record MappingImpact(String source, String conceptual, double delta, String effectBand,
                         String affectedProfiles, String affectedCapabilities, String chainGroup,
                         String role, String explanation) {}

    /**
     * Builds each profile's fixed capability list, with food, armor, eye and arrow targets written
     * in as numbers. CHAOS_EXPLOIT falls through to the final branch and gets only the exploit
     * analysis.
     */
    static List<CapabilityResult> evaluateCapabilities(Solution s, Profile p) {
        List<CapabilityResult> out = new ArrayList<>();
        if (p == Profile.EARLY_SURVIVAL) {
            addCap(out, "crafting_table", "3x3 crafting", s.cap(Cap.GRID_3X3));
            addCap(out, "stone_mining", "stone-tier mining", s.cap(Cap.STONE_MINING));
            addCap(out, "furnace", "furnace processing", s.cap(Cap.FURNACE));
            out.add(foodBundle(s, 36, 30));
            out.add(bestBed(s, 1));
        } else if (p == Profile.GENERAL_PROGRESSION) {
            addCap(out, "iron_mining", "iron-tier mining", s.cap(Cap.IRON_MINING));
            addCap(out, "bucket", "bucket access", s.cap(Cap.BUCKET));
            addCap(out, "shield", "shield access", s.cap(Cap.SHIELD));
            out.add(foodBundle(s, 72, 70));
            out.add(armorSet(s, 12));
            out.add(bestWeapon(s));
        } else if (p == Profile.END_COMPLETION) {
            out.add(eyeBundle(s, requiredEyes(s.geo, false)));
            out.add(bestWeapon(s));
            out.add(foodBundle(s, 90, 90));
            out.add(strongholdTravel(s));
        } else if (p == Profile.SAFE_COMPLETION) {
            out.add(eyeBundle(s, requiredEyes(s.geo, true)));
            out.add(bestWeapon(s));
            out.add(foodBundle(s, 130, 150));
            out.add(armorSet(s, 16));
            addCap(out, "shield", "shield access", s.cap(Cap.SHIELD));
            out.add(rangedKit(s, 48));
            addCap(out, "bucket", "bucket access", s.cap(Cap.BUCKET));
            out.add(strongholdTravel(s));
        } else {
            out.add(exploitPotential(s));
        }
        return out;
    }

    /**
     * Turns a capability price into a result. Unreachable ones carry INF and a null route, and
     * profileResult reads them as softlocks.
     */
    static void addCap(List<CapabilityResult> out, String id, String label, CapCost c) {
        if (c.cost() >= INF) out.add(new CapabilityResult(id, label, INF, null, Confidence.UNKNOWN, "unreachable", "No executable prerequisite-closed route found"));
        else out.add(new CapabilityResult(id, label, c.cost(), c.route(), conf(c.route()), "reachable", c.route().explanation()));
    }

    /**
     * For each reachable food with positive hunger and saturation, buys enough units to meet both
     * targets and keeps the cheapest batch. Bread at 5 hunger and 6 saturation against 36 and 30
     * needs ceil(max(7.2, 5)) = 8 units.
     */
    static CapabilityResult foodBundle(Solution s, double hunger, double saturation) {
        double best = INF;
        Route route = null;
        String bestItem = "";
        int quantity = 0;
        Confidence confidence = Confidence.UNKNOWN;
        for (var e : s.catalog.utility.entrySet()) {
            Utility u = e.getValue();
            if (u.hunger <= 0 || u.saturation <= 0) continue;
            ItemCost c = s.item(e.getKey());
            if (c.cost() >= INF) continue;
            int q = (int) Math.ceil(Math.max(hunger / u.hunger, saturation / u.saturation));
            double cost = c.cost(q);
            if (cost < best) { best = cost; route = c.route(); bestItem = e.getKey(); quantity = q; confidence = conf(c.route()); }
        }
        if (best >= INF) return new CapabilityResult("food", "sustained food", INF, null, Confidence.UNKNOWN, "unreachable", "No modeled food bundle");
        return new CapabilityResult("food", "sustained food", best,
                new Route("bundle:food", "bundle", bestItem, quantity, best, "Physical food bundle meeting hunger and saturation targets", "", "", "", List.of(route), Set.of(), confidence),
                confidence, "reachable", quantity + " × " + human(bestItem));
    }

    /**
     * Picks the cheapest bed by single-unit price, then prices count units of it in batch.
     */
    static CapabilityResult bestBed(Solution s, int count) {
        ItemCost best = null; String bestItem = "";
        for (var e : s.catalog.utility.entrySet()) {
            if (!e.getValue().bed) continue;
            ItemCost c = s.item(e.getKey());
            if (c.cost() < INF && (best == null || c.cost() < best.cost())) { best = c; bestItem = e.getKey(); }
        }
        if (best == null) return new CapabilityResult("bed", "bed/spawn reset", INF, null, Confidence.UNKNOWN, "unreachable", "No physical bed route");
        double cost = best.cost(count);
        return new CapabilityResult("bed", "bed/spawn reset", cost, new Route("bundle:bed", "bundle", bestItem, count, cost,
                "Physical bed retains normal sleep/spawn behavior", "", "", "", List.of(best.route()), Set.of(), conf(best.route())), conf(best.route()), "reachable", human(bestItem));
    }

    /**
     * Ranks weapons by minutes per attack point but reports the full price. A 6-attack item at 12
     * minutes scores 2 and loses to a 4-attack item at 6 minutes, which scores 1.5.
     */
    static CapabilityResult bestWeapon(Solution s) {
        ItemCost best = null; String bestItem = ""; double bestPower = 0;
        for (var e : s.catalog.utility.entrySet()) {
            Utility u = e.getValue();
            if (u.attack <= 0) continue;
            ItemCost c = s.item(e.getKey());
            if (c.cost() >= INF) continue;
            double score = c.cost() / Math.max(1, u.attack);
            if (best == null || score < bestPower) { best = c; bestItem = e.getKey(); bestPower = score; }
        }
        if (best == null) return new CapabilityResult("melee", "usable melee weapon", INF, null, Confidence.UNKNOWN, "unreachable", "No modeled physical weapon");
        return new CapabilityResult("melee", "usable melee weapon", best.cost(), best.route(), conf(best.route()), "reachable", human(bestItem));
    }

    /**
     * For each of the four slots, picks the reachable piece with the lowest cost per armor point.
     * Slots with no reachable piece stay empty. The set counts as unreachable if total protection
     * falls below min(4, 0.45 × target), which is 4 for a target of 12. Each missing point below
     * the target adds 8 minutes, so 9 points against 12 adds 24.
     */
    static CapabilityResult armorSet(Solution s, double targetPoints) {
        List<Route> children = new ArrayList<>();
        double cost = 0, protection = 0;
        Confidence confidence = Confidence.HIGH;
        Set<Integer> slots = new HashSet<>();
        for (int slot = 0; slot < 4; slot++) {
            ItemCost best = null; String item = ""; double score = INF;
            for (var e : s.catalog.utility.entrySet()) {
                Utility u = e.getValue();
                if (u.armorSlot != slot || u.armorPoints <= 0) continue;
                ItemCost c = s.item(e.getKey());
                if (c.cost() >= INF) continue;
                double k = c.cost() / u.armorPoints;
                if (k < score) { score = k; best = c; item = e.getKey(); }
            }
            if (best != null) {
                slots.add(slot);
                cost += best.cost();
                protection += s.catalog.utility.get(item).armorPoints;
                children.add(best.route());
                confidence = minConf(confidence, conf(best.route()));
            }
        }
        if (protection < Math.min(4, targetPoints * 0.45))
            return new CapabilityResult("armor", "four-slot armor set", INF, null, Confidence.UNKNOWN, "unreachable", "Could not fill enough distinct armor slots");
        double adjusted = cost + (protection >= targetPoints ? 0 : (targetPoints - protection) * 8.0);
        Route route = new Route("bundle:armor", "bundle", "armor_set", slots.size(), adjusted,
                "One physical item per distinct armor slot; protection shortfall penalized", "", "", "", List.copyOf(children), Set.of(), confidence);
        return new CapabilityResult("armor", "four-slot armor set", adjusted, route, confidence, "reachable", fmt(protection) + " armor points across " + slots.size() + " slots");
    }

    /**
     * The cheapest bow or crossbow is paired with ammunition. minecraft:arrow is used whenever it
     * is reachable, and other arrow-flagged items are searched only when it is not. Both parts
     * must exist.
     */
    static CapabilityResult rangedKit(Solution s, int arrows) {
        ItemCost bow = null; String bowItem = "";
        for (var e : s.catalog.utility.entrySet()) {
            if (!(e.getValue().bow || e.getValue().crossbow)) continue;
            ItemCost c = s.item(e.getKey());
            if (c.cost() < INF && (bow == null || c.cost() < bow.cost())) { bow = c; bowItem = e.getKey(); }
        }
        ItemCost arrow = s.item("minecraft:arrow"); String arrowItem = "minecraft:arrow";
        if (arrow.cost() >= INF) {
            arrow = null;
            for (var e : s.catalog.utility.entrySet())
                if (e.getValue().arrow) { ItemCost c = s.item(e.getKey()); if (c.cost() < INF && (arrow == null || c.cost() < arrow.cost())) { arrow = c; arrowItem = e.getKey(); } }
        }
        if (bow == null || arrow == null)
            return new CapabilityResult("ranged", "ranged weapon plus ammunition", INF, null, Confidence.UNKNOWN, "unreachable", "Bow/crossbow and ammunition are both required");
        double cost = bow.cost() + arrow.cost(arrows);
        Confidence c = minConf(conf(bow.route()), conf(arrow.route()));
        Route r = new Route("bundle:ranged", "bundle", bowItem, 1, cost,
                "Physical ranged weapon with ammunition", "", "", "", List.of(bow.route(), arrow.route()), Set.of(), c);
        return new CapabilityResult("ranged", "ranged weapon plus ammunition", cost, r, c, "reachable", human(bowItem) + " + " + arrows + " × " + human(arrowItem));
    }

    /**
     * Prices the required number of eyes as one batch of the single fixed item. There is no
     * substitute search here.
     */
    static CapabilityResult eyeBundle(Solution s, int count) {
        ItemCost eye = s.item("minecraft:ender_eye");
        if (eye.cost() >= INF) return new CapabilityResult("ender_eyes", "End portal eye supply", INF, null, Confidence.UNKNOWN, "unreachable", "No physical Ender Eye route");
        double cost = eye.cost(count);
        Route r = new Route("bundle:eyes", "bundle", "minecraft:ender_eye", count, cost,
                "Physical Eyes retain portal/locating behavior; quantity includes portal frames and travel-loss buffer", "", "", "", List.of(eye.route()), Set.of(), conf(eye.route()));
        return new CapabilityResult("ender_eyes", "End portal eye supply", cost, r, conf(eye.route()), "reachable", count + " physical Eyes");
    }

    /**
     * Always reachable. Time is distance over style speed, plus 20 minutes when geography is
     * unmeasured. The default EXPERIENCED case gives 1600/280 + 20 ≈ 25.7 minutes.
     */
    static CapabilityResult strongholdTravel(Solution s) {
        double distance = s.geo.measured() ? s.geo.distance("stronghold", 1600) : 1600;
        double speed = switch (s.style) { case CASUAL -> 180; case EXPERIENCED -> 280; case SPEEDRUNNER -> 420; };
        double cost = distance / speed + (s.geo.measured() ? 0 : 20); // uncertainty penalty
        Confidence c = s.geo.measured() ? Confidence.MEDIUM : Confidence.LOW;
        Route r = new Route("travel:stronghold", "travel", "stronghold", 1, cost,
                "Overworld travel to first stronghold; exact terrain not simulated", "", "", "", List.of(), Set.of(), c);
        return new CapabilityResult("stronghold", "stronghold travel", cost, r, c, "reachable",
                s.geo.measured() ? fmt(distance) + " blocks" : "unmeasured; broad prior");
    }

    static CapabilityResult exploitPotential(Solution s) {
        // Flags a recipe whose ingredient groups all start with the same substitute
        // and which outputs more items than it consumes.
        double best = 1.0; String example = "No proven positive-quantity cycle";
        for (CodexData.RecipeDef r : s.data.recipes().values()) {
            int consumed = 0; String in = null; boolean determinate = true;
            for (CodexData.IngredientGroup g : r.groups()) {
                consumed += g.count();
                // A group with no substitutes makes the recipe indeterminate, and it is ignored.
                if (g.substitutes().isEmpty()) { determinate = false; break; }
                String candidate = g.substitutes().get(0);
                // Only the first substitute of each group is compared, so the recipe counts only
                // when every group's first choice is the same item.
                if (in == null) in = candidate; else if (!in.equals(candidate)) determinate = false;
            }
            if (!determinate || consumed <= 0 || r.outputCount() <= consumed) continue;
            double amplification = (double) r.outputCount() / consumed;
            if (amplification > best) { best = amplification; example = human(in) + " can yield " + r.outputCount() + " physical " + human(r.outputId()) + " from " + consumed + " input(s) via " + r.id(); }
        }
        // Score = max(0, 10 − 3 ln ratio). No qualifying recipe gives 10, and a 4× ratio gives
        // about 5.84, so stronger amplification lowers this cost-like value.
        double score = Math.max(0, 10 - 3 * Math.log(best));
        Route r = new Route("exploit", "analysis", "exploit_potential", 1, score, example, "", "", "", List.of(), Set.of(), Confidence.LOW);
        return new CapabilityResult("exploit", "exploit/multiplication potential", score, r, Confidence.LOW, "analysis", example);
    }

    /**
     * A known frame count returns the missing frames plus a buffer of 1, or 3 when safe. With 9
     * filled and safe that is 3 + 3 = 6. Counts above 12 leave only the buffer. Without a measured
     * value the defaults are 14 and 16.
     */
    static int requiredEyes(Geography g, boolean safe) {
        int known = g.intValue("portal_frames_filled", -1);
        if (known >= 0) return Math.max(0, 12 - known) + (safe ? 3 : 1);
        return safe ? 16 : 14;
    }

    /**
     * Weighted mean of capability costs using capWeight. An unreachable capability counts as 300
     * minutes, marks the profile softlocked and drops confidence to LOW. All three quantile fields
     * hold the single raw value, and aggregateProfiles replaces them with real quantiles across
     * samples.
     */
    static ProfileResult profileResult(Profile profile, List<CapabilityResult> caps) {
        double weighted = 0, denominator = 0;
        boolean softlocked = false;
        Confidence confidence = Confidence.HIGH;
        for (CapabilityResult c : caps) {
            double weight = capWeight(profile, c.id());
            denominator += weight;
            if (c.cost() >= INF) { weighted += weight * 300.0; softlocked = true; confidence = Confidence.LOW; }
            else weighted += weight * c.cost();
            confidence = minConf(confidence, c.confidence());
        }
        // The denominator is zero only for an empty capability list, which then scores as zero
        // pressure.
        double raw = denominator == 0 ? 0 : weighted / denominator;
        double score = provisionalNormalize(profile, raw);
        String label = label(score, softlocked);
        return new ProfileResult(profile, raw, score, label, confidence, raw, raw, raw, softlocked ? 1.0 : 0.0, List.copyOf(caps));
    }

    /**
     * Relative importance of each capability id within a profile. Ids not listed take the
     * profile's default weight, and CHAOS_EXPLOIT weights everything equally.
     */
    static double capWeight(Profile p, String id) {
        return switch (p) {
            case EARLY_SURVIVAL -> switch (id) { case "crafting_table" -> 1.5; case "stone_mining" -> 1.5; case "food" -> 1.2; case "furnace" -> .8; case "bed" -> .5; default -> 1; };
            case GENERAL_PROGRESSION -> switch (id) { case "iron_mining" -> 1.5; case "bucket" -> 1.2; case "armor" -> 1.0; case "food" -> .8; default -> .7; };
            case END_COMPLETION -> switch (id) { case "ender_eyes" -> 2.5; case "stronghold" -> 1.3; case "melee" -> .8; case "food" -> .8; default -> .5; };
            case SAFE_COMPLETION -> switch (id) { case "ender_eyes" -> 2.2; case "armor" -> 1.4; case "food" -> 1.1; case "ranged" -> 1.0; case "shield" -> .8; case "stronghold" -> 1.0; default -> .6; };
            case CHAOS_EXPLOIT -> 1.0;
        };
    }

    /**
     * Uncalibrated deterministic mapping. Profiles have different low/high anchors,
     * so a score of five has a stable local meaning within its profile. These are
     * not empirically fitted human-difficulty quantiles.
     */
    static double provisionalNormalize(Profile profile, double raw) {
        // Low and high anchors in raw minutes per profile. Raw pressure equal to low maps to 2 and
        // equal to high maps to 10.
        double low = switch (profile) {
            case EARLY_SURVIVAL -> 12; case GENERAL_PROGRESSION -> 35; case END_COMPLETION -> 120;
            case SAFE_COMPLETION -> 180; case CHAOS_EXPLOIT -> 3; };
        double high = switch (profile) {
            case EARLY_SURVIVAL -> 120; case GENERAL_PROGRESSION -> 240; case END_COMPLETION -> 600;
            case SAFE_COMPLETION -> 900; case CHAOS_EXPLOIT -> 10; };
        // Sentinel-sized pressure maps straight to 10 before the logarithm.
        if (raw >= INF / 10) return 10.0;
        // Log-scale interpolation clamped to [0, 10]. For EARLY_SURVIVAL, raw 36 gives (ln 37 − ln
        // 13) / (ln 121 − ln 13) ≈ 0.469, so the score is 2 + 8 × 0.469 ≈ 5.75. Pressure below the
        // low anchor falls under 2, down to 0.
        return clamp(2.0 + 8.0 * ((Math.log1p(raw) - Math.log1p(low)) / (Math.log1p(high) - Math.log1p(low))), 0, 10);
    }

    /**
     * A softlock overrides the numeric bands. Otherwise the thresholds 2.5, 4.5, 6.5 and 8.0 split
     * the 0–10 scale into five labels.
     */
    static String label(double s, boolean softlocked) {
        if (softlocked) return "Potentially blocked";
        if (s < 2.5) return "Easy";
        if (s < 4.5) return "Manageable";
        if (s < 6.5) return "Moderate";
        if (s < 8.0) return "Hard";
        return "Brutal";
    }

    /**
     * Returns one result per profile in declaration order. aggregateProfiles depends on every
     * profile being present in each sample.
     */
    static List<ProfileResult> evaluateProfiles(Solution s) {
        List<ProfileResult> out = new ArrayList<>();
        for (Profile p : Profile.values()) out.add(profileResult(p, evaluateCapabilities(s, p)));
        return out;
    }

    /**
     * Runs the whole pipeline for one mapping seed: load recipe data, build the catalog, run the
     * Monte Carlo solves, aggregate, run marginals, optionally calibrate, write outputs, and
     * return a slim summary. The sorted TreeSet universe fixes the order of world sampling, so
     * results repeat for the same seed and arguments.
     */
    static SeedResult evaluateSeed(long seed, Args args, Geography geo, Path output) throws Exception {
        CodexData data = CodexData.load(seed);
        TreeSet<String> universe = new TreeSet<>(data.catalogItems());
        WorldCatalog catalog = new WorldCatalog(universe);
        List<Map<Profile, ProfileResult>> samples = new ArrayList<>();
        Solution representative = null;
        // The mapping seed and the laboratory seed are combined and mixed. Sample i then uses
        // mix64(base + i × a fixed 64-bit step), which gives each sample its own reproducible
        // random stream.
        long base = mix64(seed ^ args.laboratorySeed());
        for (int i = 0; i < args.simulations(); i++) {
            Solution s = solve(data, catalog, geo, args.playerStyle(), Set.of(), mix64(base + i * -7046029254386353131L));
            // The middle sample is kept as the representative, for example index 120 of 240. Route
            // exports, marginals and validation counts come only from it.
            if (i == args.simulations() / 2) representative = s;
            Map<Profile, ProfileResult> byProfile = new EnumMap<>(Profile.class);
            for (ProfileResult r : evaluateProfiles(s)) byProfile.put(r.profile(), r);
            samples.add(byProfile);
        }
        if (representative == null) representative = solve(data, catalog, geo, args.playerStyle(), Set.of(), base);
        List<ProfileResult> profiles = aggregateProfiles(samples);
        ProfileResult headline = chooseHeadline(profiles);
        List<ProfileResult> repr = evaluateProfiles(representative);
        // With --marginals none, no reruns happen and the impacts CSV holds only its header.
        List<MappingImpact> impacts = args.marginals().equals("none") ? List.of() : evaluateMarginals(data, catalog, geo, args, representative, repr, base);
        // Limitations combine catalog assumptions with the representative solution's validation
        // issues. Other samples' issues are not collected.
        List<String> issues = new ArrayList<>(catalog.assumptions);
        issues.addAll(representative.validationIssues);
        // Only issues beginning with "INVALID" count toward invalid_routes. Catalog assumptions
        // never do.
        int invalid = (int) representative.validationIssues.stream().filter(s -> s.startsWith("INVALID")).count();
        int lowConfidence = countLowConfidence(representative);
        CalibrationModel calibration = CalibrationModel.load(args.calibrationFile());
        if (calibration != null) {
            double calibrated = calibration.predict(profiles, headline, invalid, lowConfidence);
            // Calibration replaces only the headline score and its label. A softlock label needs a
            // softlock probability above 0.5, and the quantiles stay in raw minutes.
            headline = new ProfileResult(headline.profile(), headline.rawPressure(), calibrated, label(calibrated, headline.softlockProbability() > .5), headline.confidence(), headline.p10(), headline.median(), headline.p90(), headline.softlockProbability(), headline.capabilities());
        }
        // The per-seed writers receive the full result, with capability lists, impacts and issues.
        writeSeedOutputs(new SeedResult(seed, data.fingerprint(), profiles, headline, impacts, List.copyOf(issues), invalid, lowConfidence), data, catalog, representative, geo, args, output);
        // The returned copy drops capability lists, impacts and issues. writeLabSummary reads only
        // headline values, profile scores and the two counts.
        return new SeedResult(seed, data.fingerprint(), profiles.stream().map(p -> new ProfileResult(p.profile(), p.rawPressure(), p.provisionalScore(), p.label(), p.confidence(), p.p10(), p.median(), p.p90(), p.softlockProbability(), List.of())).toList(), new ProfileResult(headline.profile(), headline.rawPressure(), headline.provisionalScore(), headline.label(), headline.confidence(), headline.p10(), headline.median(), headline.p90(), headline.softlockProbability(), List.of()), List.of(), List.of(), invalid, lowConfidence);
    }

    /**
     * For each profile, sorts raw pressures and provisional scores across samples. p10, median and
     * p90 come from raw minutes, while the score is the median score. Softlock probability is the
     * fraction of softlocked samples, and the label treats more than half as blocked, so with 240
     * samples at least 121 are needed. Capabilities come from the first sample.
     */
    static List<ProfileResult> aggregateProfiles(List<Map<Profile, ProfileResult>> samples) {
        List<ProfileResult> out = new ArrayList<>();
        for (Profile p : Profile.values()) {
            List<Double> raw = new ArrayList<>(); List<Double> scores = new ArrayList<>(); int soft = 0;
            Confidence c = Confidence.HIGH; List<CapabilityResult> caps = null;
            for (Map<Profile, ProfileResult> sample : samples) {
                ProfileResult r = sample.get(p);
                raw.add(r.rawPressure()); scores.add(r.provisionalScore()); soft += r.softlockProbability() > 0 ? 1 : 0;
                c = minConf(c, r.confidence());
                if (caps == null) caps = r.capabilities();
            }
            Collections.sort(raw); Collections.sort(scores);
            double median = q(raw, .5), score = q(scores, .5);
            out.add(new ProfileResult(p, median, score, label(score, soft > samples.size() / 2), c, q(raw, .1), median, q(raw, .9), (double) soft / samples.size(), caps));
        }
        return out;
    }

    static ProfileResult chooseHeadline(List<ProfileResult> profiles) {
        // SAFE_COMPLETION is the headline. The first profile is used only if that one is absent.
        return profiles.stream().filter(p -> p.profile() == Profile.SAFE_COMPLETION).findFirst().orElse(profiles.get(0));
    }

    /**
     * Measures how much each used substitute matters by rerunning solve with it banned. Every
     * rerun shares one seed with a fresh baseline, so only the ban differs between the compared
     * solutions. Substitutes unused by the representative routes score zero without a rerun, and
     * the results are grouped and sorted by effect size.
     */
    static List<MappingImpact> evaluateMarginals(CodexData data, WorldCatalog catalog, Geography geo, Args args,
                                                 Solution representative, List<ProfileResult> repProfiles, long base) {
        Map<Profile, Double> repScore = repProfiles.stream().collect(Collectors.toMap(ProfileResult::profile, ProfileResult::provisionalScore));
        Set<String> used = new HashSet<>();
        // Used sources are collected from every capability route tree of the representative
        // solution, including world-sourced items whose mappingSource is the item itself.
        for (ProfileResult p : repProfiles) for (CapabilityResult c : p.capabilities()) collectRouteSources(c.route(), used);
        List<MappingImpact> out = new ArrayList<>();
        // A separate seed derived from base and a fixed constant gives the baseline and every
        // rerun the same world samples, since solve draws every option whatever the bans.
        long marginalBase = mix64(base ^ 0x4d415247494e414cL);
        Solution representativeWithUniverse = solve(data, catalog, geo, args.playerStyle(), Set.of(), marginalBase);
        var representativeMarginalProfiles = evaluateProfiles(representativeWithUniverse);
        var representativeMarginalScores = representativeMarginalProfiles.stream().collect(Collectors.toMap(ProfileResult::profile, ProfileResult::provisionalScore));
        // In critical mode at most 80 reruns happen. The rest are recorded with the "not rerun"
        // band.
        int marginalLimit = args.marginals().equals("critical") ? 80 : Integer.MAX_VALUE;
        int simulations = 0;
        // Sources are visited in sorted order, so the choice of which 80 get rerun is
        // deterministic.
        for (Map.Entry<String, String> mapping : new TreeMap<>(data.actsAs()).entrySet()) {
            String source = mapping.getKey(); String conceptual = mapping.getValue();
            if (!used.contains(source)) {
                out.add(new MappingImpact(source, conceptual, 0, "negligible", "", "", "", "unused/redundant",
                        "This physical substitute is not used by any selected baseline capability route; removing an unused alternative cannot worsen those routes."));
                continue;
            }
            // The counter rises only for used sources, so the limit counts actual reruns and not
            // skipped mappings.
            if (simulations++ >= marginalLimit) {
                out.add(new MappingImpact(source, conceptual, 0, "not rerun", "", "", "", "candidate",
                        "Used by a baseline route but not rerun because --marginals critical reached its limit."));
                continue;
            }
            List<ProfileResult> without = evaluateProfiles(solve(data, catalog, geo, args.playerStyle(), Set.of(source), marginalBase));
            double delta = 0; List<String> affected = new ArrayList<>(); List<String> caps = new ArrayList<>();
            for (ProfileResult p : without) {
                double d = p.provisionalScore() - representativeMarginalScores.getOrDefault(p.profile(), p.provisionalScore());
                // Differences below −1e-6, and those between −1e-7 and 0, are set to zero, so a
                // ban is not credited with making a profile easier.
                if (d < 0 && d > -1.0e-7) d = 0;
                if (d < -1.0e-6) d = 0;
                // Keeps the largest absolute difference across profiles, not a sum, so delta
                // reflects the single worst-hit profile.
                if (Math.abs(d) > Math.abs(delta)) delta = d;
                if (d >= .05) affected.add(p.profile() + ":" + fmt(d));
                ProfileResult rep = representativeMarginalProfiles.stream().filter(r -> r.profile() == p.profile()).findFirst().orElse(null);
                if (rep != null) {
                    Map<String, Double> before = rep.capabilities().stream().collect(Collectors.toMap(CapabilityResult::id, CapabilityResult::cost));
                    // A capability counts as affected when its banned cost exceeds before × 1.05 +
                    // 1. With 20 before, the threshold is 22. A capability absent before has an
                    // INF threshold and is never flagged.
                    for (CapabilityResult cap : p.capabilities()) if (cap.cost() > before.getOrDefault(cap.id(), INF) * 1.05 + 1) caps.add(cap.id());
                }
            }
            // The group string lists every "PROFILE:capability" whose baseline route contains this
            // source. Sources with identical footprints end up in one chain group below.
            String chainGroup = routeGroupForSource(representativeWithUniverse, source);
            String role = delta > 0 ? "necessary or beneficial link" : "substitutable/redundant";
            // Band thresholds on delta: below 0.05 negligible, below 0.25 small, below 0.75
            // moderate, otherwise major.
            String band = delta < .05 ? "negligible" : delta < .25 ? "small" : delta < .75 ? "moderate" : "major";
            String explanation = "Physical " + human(source) + " is accepted as conceptual " + human(conceptual)
                    + " only inside affected recipe slots. Removing that physical substitute changes the largest profile by +" + fmt(delta)
                    + " provisional points under a common stochastic sample. This is a criticality rerun, not additive credit.";
            out.add(new MappingImpact(source, conceptual, delta, band, String.join("|", affected), String.join("|", new TreeSet<>(caps)), chainGroup, role, explanation));
        }
        // Group serial effects by common affected route family rather than summing them.
        Map<String, String> group = new HashMap<>();
        List<MappingImpact> grouped = new ArrayList<>();
        for (MappingImpact impact : out) {
            // Without a route footprint, the grouping key falls back to band, affected
            // capabilities and rounded delta. All unused sources share one such key and so one
            // group.
            String key = impact.chainGroup().isBlank() ? impact.effectBand() + "|" + impact.affectedCapabilities() + "|" + fmt(impact.delta()) : impact.chainGroup();
            // Labels are numbered by first appearance, so the first distinct key becomes chain-1.
            String g = group.computeIfAbsent(key, ignored -> "chain-" + (group.size() + 1));
            grouped.add(new MappingImpact(impact.source(), impact.conceptual(), impact.delta(), impact.effectBand(), impact.affectedProfiles(), impact.affectedCapabilities(), g, impact.role(), impact.explanation()));
        }
        // Sorts by absolute delta, largest first. The sort is stable, so equal deltas keep their
        // alphabetical source order.
        grouped.sort(Comparator.comparingDouble((MappingImpact m) -> Math.abs(m.delta())).reversed());
        return grouped;
    }

    /**
     * Re-evaluates every profile on the given solution and returns the sorted, "|"-joined list of
     * capabilities whose route tree uses the source. An empty string means no route uses it.
     */
    static String routeGroupForSource(Solution s, String source) {
        List<String> impacted = new ArrayList<>();
        for (ProfileResult p : evaluateProfiles(s))
            for (CapabilityResult c : p.capabilities())
                if (routeContainsSource(c.route(), source)) impacted.add(p.profile() + ":" + c.id());
        Collections.sort(impacted);
        return String.join("|", impacted);
    }

    /**
     * Splits each node's mappingSource on "|" and matches whole ids, so an id that is only a
     * prefix of another does not match. Recurses through all children.
     */
    static boolean routeContainsSource(Route route, String source) {
        if (route == null) return false;
        if (Arrays.asList(route.mappingSource().split("\\|")).contains(source)) return true;
        for (Route c : route.children()) if (routeContainsSource(c, source)) return true;
        return false;
    }

    /**
     * Adds every non-blank "|"-separated source from the route and all its descendants to out. A
     * null route adds nothing.
     */
    static void collectRouteSources(Route route, Set<String> out) {
        if (route == null) return;
        if (route.mappingSource() != null && !route.mappingSource().isBlank()) {
            for (String s : route.mappingSource().split("\\|")) if (!s.isBlank()) out.add(s);
        }
        route.children().forEach(c -> collectRouteSources(c, out));
    }

    /** Validates known hard constraints on exported routes. */
    static void validateRoutes(Solution s) {
        // Each item and capability best route is checked from a fresh path set, so sharing across
        // different roots is not reported.
        for (var e : s.itemCosts.entrySet()) validateRoute(e.getValue().route(), new HashSet<>(), s.validationIssues);
        for (var e : s.capCosts.entrySet()) validateRoute(e.getValue().route(), new HashSet<>(), s.validationIssues);
    }

    /**
     * path holds the ids on the current branch. Seeing an id again on that branch records an
     * INVALID cycle and stops that branch. Children get copies of the path, so siblings that share
     * a subroute are not flagged.
     */
    static void validateRoute(Route r, Set<String> path, List<String> issues) {
        if (r == null) return;
        if (!path.add(r.id())) { issues.add("INVALID cycle in exported route: " + r.id()); return; }
        if (r.kind().equals("recipe") && r.station().equals("crafting")) {
            // Reserved for crafting-specific route checks.
        }
        // Costs below zero or NaN are recorded as invalid. Infinite costs are not caught here
        // because INF is a finite value.
        if (r.cost() < 0 || Double.isNaN(r.cost())) issues.add("INVALID numeric cost: " + r.id());
        for (Route c : r.children()) validateRoute(c, new HashSet<>(path), issues);
    }

    /**
     * Counts priced items whose best route has LOW or UNKNOWN confidence. Unreachable items are
     * never stored in itemCosts, so they are not counted.
     */
    static int countLowConfidence(Solution s) {
        int n = 0;
        for (ItemCost c : s.itemCosts.values()) if (conf(c.route()) == Confidence.LOW || conf(c.route()) == Confidence.UNKNOWN) n++;
        return n;
    }

    // ──────────────────────────────────────────────────────────────────
    // Output
    // ──────────────────────────────────────────────────────────────────

    static void writeSeedOutputs(SeedResult result, CodexData data, WorldCatalog catalog, Solution solution,
                                 Geography geo, Args args, Path dir) throws IOException {
        // Creates the seed folder if needed. Each writer then replaces its file, so rerunning into
        // the same output folder overwrites earlier results.
        Files.createDirectories(dir);
        writeMappings(data, dir.resolve("all_mappings.csv"));
        writeRecipes(data, dir.resolve("all_recipes_with_prerequisites.csv"));
        writeItems(data, catalog, solution, dir.resolve("all_item_evaluations.csv"));
        writeUtilities(catalog, dir.resolve("physical_utility_registry.csv"));
        writeProfiles(result, dir.resolve("profile_evaluations.csv"));
        writeRoutes(result, dir.resolve("capability_route_steps.csv"));
        writeImpacts(result.impacts(), dir.resolve("all_mapping_effects_grouped.csv"));
        writeAssumptions(result, geo, args, dir.resolve("assumptions_and_limitations.csv"));
        writeFeatureRow(result, dir.resolve("calibration_features.csv"));
        writePlaytestTemplate(result, dir.resolve("playtest_results_template.csv"));
        writeGeoTemplate(dir.resolve("geography_template.csv"), result.seed());
        writeReport(result, geo, args, dir.resolve("REPORT.md"));
        Files.writeString(dir.resolve("seed.txt"), Long.toString(result.seed()) + "\n", StandardCharsets.UTF_8);
    }

    static void writeMappings(CodexData data, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("physical_item", "conceptual_crafting_identity", "semantic_rule"));
        // Sorted by physical item, with one row per substitute-to-identity mapping.
        new TreeMap<>(data.actsAs()).forEach((k, v) -> rows.add(csv(k, v, "Physical item is accepted in recipe slots requiring the conceptual identity; it never becomes that item.")));
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    /**
     * Writes one row per ingredient group, repeating the recipe columns on each. A recipe with no
     * groups produces no row.
     */
    static void writeRecipes(CodexData data, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("recipe_id", "station", "width", "height", "output_physical_item", "output_count", "required_capabilities", "group_index", "required_count", "conceptual_alternatives", "physical_substitutes"));
        for (CodexData.RecipeDef r : new TreeMap<>(data.recipes()).values()) {
            String caps = recipeRequirements(r).stream().map(Enum::name).collect(Collectors.joining("|"));
            int gi = 0;
            for (CodexData.IngredientGroup g : r.groups()) {
                rows.add(csv(r.id(), r.station(), String.valueOf(r.width()), String.valueOf(r.height()), r.outputId(), String.valueOf(r.outputCount()), caps,
                        String.valueOf(gi++), String.valueOf(g.count()), String.join("|", g.originals()), String.join("|", g.substitutes())));
            }
        }
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    static void writeItems(CodexData data, WorldCatalog catalog, Solution solution, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        // All cost columns come from the representative solution. Unreachable items print INF for
        // cost and fixed, and 0 per unit.
        rows.add(csv("physical_item", "crafting_identity", "median_sample_cost", "fixed_setup_cost", "marginal_per_unit_cost", "route_kind", "route_id", "acquisition_confidence", "direct_physical_utility", "world_options", "best_route_explanation"));
        for (String item : new TreeSet<>(catalog.items)) {
            ItemCost c = solution.item(item);
            Utility u = catalog.utility.get(item);
            String options = catalog.options.getOrDefault(item, List.of()).stream().map(o -> o.acquisitionClass() + ":" + o.confidence()).collect(Collectors.joining("|"));
            rows.add(csv(item, data.actsAs().getOrDefault(item, ""), f(c.cost()), f(c.fixed), f(c.perUnit), c.route() == null ? "unreachable" : c.route().kind(), c.route() == null ? "" : c.route().id(), String.valueOf(conf(c.route())), u.summary(), options, c.route() == null ? "" : c.route().explanation()));
        }
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    /**
     * One row per catalog item with every inferred utility field, sorted by item id.
     */
    static void writeUtilities(WorldCatalog catalog, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("item", "hunger", "saturation", "armor_slot", "armor_points", "mining_tier", "attack", "fuel", "hoe", "shield", "bucket", "ignition", "eye", "direct_uses"));
        for (String item : new TreeSet<>(catalog.items)) {
            Utility u = catalog.utility.get(item);
            rows.add(csv(item, f(u.hunger), f(u.saturation), String.valueOf(u.armorSlot), f(u.armorPoints), String.valueOf(u.miningTier), f(u.attack), String.valueOf(u.fuel), String.valueOf(u.hoe), String.valueOf(u.shield), String.valueOf(u.bucket), String.valueOf(u.ignition), String.valueOf(u.eye), u.summary()));
        }
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    static void writeProfiles(SeedResult result, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        // One row per profile capability, repeating the profile-level columns on each row.
        rows.add(csv("profile", "p10_effort_minutes", "median_effort_minutes", "p90_effort_minutes", "provisional_score", "label", "confidence", "softlock_probability", "capability", "capability_cost", "capability_status", "explanation"));
        for (ProfileResult p : result.profiles()) {
            for (CapabilityResult c : p.capabilities()) {
                rows.add(csv(p.profile().name(), f(p.p10()), f(p.median()), f(p.p90()), f(p.provisionalScore()), p.label(), p.confidence().name(), f(p.softlockProbability()), c.id(), f(c.cost()), c.status(), c.explanation()));
            }
        }
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    static void writeRoutes(SeedResult result, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("profile", "capability", "depth", "route_kind", "route_id", "result", "quantity", "cost", "station", "recipe_id", "physical_mapping_sources", "confidence", "explanation"));
        // Each capability's route tree is flattened depth-first, with depth 0 for the capability
        // itself.
        for (ProfileResult p : result.profiles()) for (CapabilityResult c : p.capabilities()) appendRoute(rows, p.profile().name(), c.id(), c.route(), 0, new HashSet<>());
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    /**
     * Writes one row per node, then recurses into children with a copy of the visited set. The
     * depth cap stops descent below 32 levels.
     */
    static void appendRoute(List<String> rows, String profile, String capability, Route route, int depth, Set<String> ids) {
        if (route == null || depth > 32) return;
        if (!ids.add(route.id() + "@" + depth)) return;
        rows.add(csv(profile, capability, String.valueOf(depth), route.kind(), route.id(), route.result(), f(route.quantity()), f(route.cost()), route.station(), route.recipeId(), route.mappingSource(), route.confidence().name(), route.explanation()));
        for (Route child : route.children()) appendRoute(rows, profile, capability, child, depth + 1, new HashSet<>(ids));
    }

    static void writeImpacts(List<MappingImpact> impacts, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        // Rows follow the sorted order from evaluateMarginals, largest absolute delta first.
        rows.add(csv("physical_source", "conceptual_identity", "max_provisional_score_delta_when_removed", "effect_band", "affected_profiles", "affected_capabilities", "serial_chain_group", "role", "explanation"));
        for (MappingImpact impact : impacts) rows.add(csv(impact.source(), impact.conceptual(), f(impact.delta()), impact.effectBand(), impact.affectedProfiles(), impact.affectedCapabilities(), impact.chainGroup(), impact.role(), impact.explanation()));
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    static void writeAssumptions(SeedResult result, Geography geo, Args args, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("category", "status", "detail"));
        // Without a calibration file, the row states plainly that scores are provisional.
        rows.add(csv("calibration", args.calibrationFile() == null ? "NOT CALIBRATED" : "external calibration supplied", args.calibrationFile() == null ? "Scores are provisional pressure scores and must not be treated as validated player difficulty." : args.calibrationFile().toString()));
        rows.add(csv("geography", geo.measured() ? "measured input" : "missing", geo.measured() ? String.valueOf(geo.source()) : "Structure, biome and travel costs use broad priors."));
        rows.add(csv("player_style", "selected", args.playerStyle().name()));
        rows.add(csv("stochastic_samples", "selected", String.valueOf(args.simulations())));
        // Each issue is classed invalid or limitation by its "INVALID" prefix, the same test used
        // for the invalid count.
        for (String issue : result.issues()) rows.add(csv("planner", issue.startsWith("INVALID") ? "invalid" : "limitation", issue));
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    static void writeFeatureRow(SeedResult result, Path out) throws IOException {
        // Column names match the feature keys read by CalibrationModel.predict, so a coefficients
        // file fitted on these columns can be used without renaming.
        List<String> header = new ArrayList<>(List.of("seed", "headline_score", "headline_p10", "headline_median", "headline_p90", "softlock_probability", "invalid_routes", "low_confidence_routes"));
        List<String> values = new ArrayList<>(List.of(String.valueOf(result.seed()), f(result.headline().provisionalScore()), f(result.headline().p10()), f(result.headline().median()), f(result.headline().p90()), f(result.headline().softlockProbability()), String.valueOf(result.invalidRoutes()), String.valueOf(result.lowConfidenceRoutes())));
        for (ProfileResult p : result.profiles()) { header.add(p.profile().name().toLowerCase(Locale.ROOT) + "_score"); values.add(f(p.provisionalScore())); }
        Files.write(out, List.of(csv(header.toArray(String[]::new)), csv(values.toArray(String[]::new))), StandardCharsets.UTF_8);
    }

    static void writePlaytestTemplate(SeedResult result, Path out) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("seed", "player_id", "player_experience", "blind_run", "profile_goal", "completed", "minutes_to_table", "minutes_to_stone_pick", "minutes_to_iron_pick", "minutes_to_nether", "minutes_to_stronghold", "minutes_to_end", "deaths", "resets", "travel_blocks", "subjective_difficulty_0_10", "frustration_0_10", "route_notes"));
        // One placeholder row per seed. Cells listing options with "|" show which values are
        // allowed.
        rows.add(csv(String.valueOf(result.seed()), "", "casual|experienced|speedrunner", "true", "early|general|end|safe", "", "", "", "", "", "", "", "", "", "", "", "", ""));
        Files.write(out, rows, StandardCharsets.UTF_8);
    }

    /**
     * Writes a fill-in geography file. The leading '#' line and the "key" header are both skipped
     * by Geography.load. Keys such as lava_pool, stronghold and portal_frames_filled are read
     * directly by the solver, and others match option geography keys.
     */
    static void writeGeoTemplate(Path out, long seed) throws IOException {
        Files.write(out, List.of(
                "# YellowBedSticks v4 geography input for world seed " + seed,
                csv("key", "value", "notes"),
                csv("spawn_biome", "", "identifier"),
                csv("village", "", "distance in Overworld blocks"),
                csv("ruined_portal", "", "distance in Overworld blocks"),
                csv("lava_pool", "", "distance in Overworld blocks"),
                csv("trial_chamber", "", "distance in Overworld blocks"),
                csv("stronghold", "", "distance in Overworld blocks"),
                csv("fortress", "", "distance in Nether blocks from expected portal"),
                csv("bastion", "", "distance in Nether blocks from expected portal"),
                csv("portal_frames_filled", "", "0-12 exact count if inspected")
        ), StandardCharsets.UTF_8);
    }

    static void writeReport(SeedResult result, Geography geo, Args args, Path out) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("# YellowBedSticks difficulty-v4 evaluation\n\n");
        sb.append("- Mapping seed: `").append(result.seed()).append("`\n");
        sb.append("- Fingerprint: `").append(result.fingerprint()).append("`\n");
        sb.append("- Player model: **").append(args.playerStyle()).append("**\n");
        sb.append("- Geography: **").append(geo.measured() ? "measured input" : "not supplied; stochastic priors").append("**\n");
        sb.append("- Calibration: **").append(args.calibrationFile() == null ? "NOT EMPIRICALLY CALIBRATED" : "external file supplied").append("**\n\n");
        sb.append("## Headline\n\n");
        sb.append("**").append(result.headline().label()).append(" — ").append(fmt(result.headline().provisionalScore())).append("/10 provisional, ").append(result.headline().confidence()).append(" confidence**\n\n");
        sb.append("This number is rounded and provisional. The p10/median/p90 range is more important than the single score.\n\n");
        sb.append("## Profiles\n\n| Profile | p10 | Median | p90 | Provisional | Label | Soft-lock | Confidence |\n|---|---:|---:|---:|---:|---|---:|---|\n");
        for (ProfileResult p : result.profiles()) sb.append("| ").append(human(p.profile().name())).append(" | ").append(fmt(p.p10())).append(" | ").append(fmt(p.median())).append(" | ").append(fmt(p.p90())).append(" | ").append(fmt(p.provisionalScore())).append(" | ").append(p.label()).append(" | ").append(fmt(100 * p.softlockProbability())).append("% | ").append(p.confidence()).append(" |\n");
        sb.append("\n## Critical route findings\n\n");
        // Only impacts with an absolute delta of at least 0.25 are listed, capped at 20. The list
        // is already sorted, so these are the largest.
        result.impacts().stream().filter(m -> Math.abs(m.delta()) >= .25).limit(20).forEach(m -> sb.append("- **").append(human(m.source())).append(" acts as ").append(human(m.conceptual())).append("**: ").append(m.effectBand()).append(" effect, grouped as `").append(m.chainGroup()).append("`. ").append(m.explanation()).append("\n"));
        sb.append("\n## Known limitations\n\n");
        for (String issue : result.issues()) sb.append("- ").append(issue).append("\n");
        sb.append("\n## How to inspect this result\n\n1. Read `profile_evaluations.csv`.\n2. Follow exact physical/conceptual/recipe steps in `capability_route_steps.csv`.\n3. Check every mapping in `all_mapping_effects_grouped.csv`; rows sharing a serial-chain group are not additive.\n4. Supply `geography_template.csv` after locating structures to reduce uncertainty.\n5. Record blinded human runs in `playtest_results_template.csv` before calibrating the score.\n");
        Files.writeString(out, sb.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Sorts the caller's list in place by headline score, highest first, so rank 1 is the hardest
     * seed. It then writes the ranking, the combined feature and playtest files and the README.
     */
    static void writeLabSummary(List<SeedResult> results, Args args, Path output) throws IOException {
        List<String> rows = new ArrayList<>();
        rows.add(csv("rank", "seed", "headline_profile", "provisional_score", "label", "p10", "median", "p90", "softlock_probability", "confidence", "invalid_routes", "folder"));
        results.sort(Comparator.comparingDouble((SeedResult r) -> r.headline().provisionalScore()).reversed());
        int rank = 1;
        for (SeedResult r : results) {
            rows.add(csv(String.valueOf(rank++), String.valueOf(r.seed()), r.headline().profile().name(), f(r.headline().provisionalScore()), r.headline().label(), f(r.headline().p10()), f(r.headline().median()), f(r.headline().p90()), f(r.headline().softlockProbability()), r.headline().confidence().name(), String.valueOf(r.invalidRoutes()), "seed_" + r.seed()));
        }
        Files.write(output.resolve("laboratory_summary.csv"), rows, StandardCharsets.UTF_8);
        List<String> features = new ArrayList<>();
        List<String> playtest = new ArrayList<>();
        features.add(csv("seed", "headline_score", "headline_p10", "headline_median", "headline_p90", "softlock_probability", "invalid_routes", "low_confidence_routes", "early_survival_score", "general_progression_score", "end_completion_score", "safe_completion_score", "chaos_exploit_score"));
        playtest.add(csv("seed", "player_id", "player_experience", "blind_run", "profile_goal", "completed", "minutes_to_table", "minutes_to_stone_pick", "minutes_to_iron_pick", "minutes_to_nether", "minutes_to_stronghold", "minutes_to_end", "deaths", "resets", "travel_blocks", "subjective_difficulty_0_10", "frustration_0_10", "route_notes"));
        for (SeedResult r : results) {
            // Missing profiles default to 0.0 in the fixed per-profile columns below.
            Map<Profile, Double> scores = r.profiles().stream().collect(Collectors.toMap(ProfileResult::profile, ProfileResult::provisionalScore));
            features.add(csv(String.valueOf(r.seed()), f(r.headline().provisionalScore()), f(r.headline().p10()), f(r.headline().median()), f(r.headline().p90()), f(r.headline().softlockProbability()), String.valueOf(r.invalidRoutes()), String.valueOf(r.lowConfidenceRoutes()),
                    f(scores.getOrDefault(Profile.EARLY_SURVIVAL, 0.0)), f(scores.getOrDefault(Profile.GENERAL_PROGRESSION, 0.0)), f(scores.getOrDefault(Profile.END_COMPLETION, 0.0)), f(scores.getOrDefault(Profile.SAFE_COMPLETION, 0.0)), f(scores.getOrDefault(Profile.CHAOS_EXPLOIT, 0.0))));
            playtest.add(csv(String.valueOf(r.seed()), "", "casual|experienced|speedrunner", "true", "early|general|end|safe", "", "", "", "", "", "", "", "", "", "", "", "", ""));
        }
        Files.write(output.resolve("calibration_features_all.csv"), features, StandardCharsets.UTF_8);
        Files.write(output.resolve("playtest_results_all_template.csv"), playtest, StandardCharsets.UTF_8);
        writeMasterReadme(results, args, output.resolve("README.md"));
    }

    static void writeMasterReadme(List<SeedResult> results, Args args, Path out) throws IOException {
        // Instant.now is the only wall-clock value written, so this README differs between runs
        // while seed outputs do not.
        Files.writeString(out, "# YellowBedSticks difficulty-v4 laboratory\n\nThis branch evaluates executable recipe/station prerequisites, direct physical utility, stochastic acquisition, player profiles, optional geography, and grouped mapping marginals.\n\n**Important:** no human calibration dataset was supplied, so numerical scores are provisional pressure scores rather than validated predictions.\n\nGenerated: "
                + Instant.now() + "\n\nSeeds: " + results.size() + "\nMonte Carlo samples per seed: " + args.simulations() + "\nPlayer style: " + args.playerStyle() + "\n\nUse each seed folder's `REPORT.md` and CSV files.\n", StandardCharsets.UTF_8);
    }

    // ──────────────────────────────────────────────────────────────────
    // Self tests and helpers
    // ──────────────────────────────────────────────────────────────────

    static void runSelfTests() throws Exception {
        // Collects every failed check and throws once with the full list, so one run reports all
        // failures.
        List<String> failures = new ArrayList<>();
        if (requiredEyes(Geography.empty(), false) != 14) failures.add("default End-eye count");
        // A 3-by-3 crafting recipe must require the grid capability, and the next check requires
        // that a 2-by-2 one does not.
        if (!recipeRequirements(new CodexData.RecipeDef("x", true, 3, 3, List.of(), List.of(), "minecraft:x", 1, "", "crafting", true)).contains(Cap.GRID_3X3))
            failures.add("3x3 grid prerequisite");
        if (recipeRequirements(new CodexData.RecipeDef("x", true, 2, 2, List.of(), List.of(), "minecraft:x", 1, "", "crafting", true)).contains(Cap.GRID_3X3))
            failures.add("2x2 grid prerequisite");
        new Utility("minecraft:diamond_pickaxe");
        if (!failures.isEmpty()) throw new IllegalStateException("v4 self-test failures: " + failures);
    }

    /**
     * Order matters: parse, then self tests, output folder and geography, which is loaded once and
     * shared by all seeds. Without explicit seeds, count seeds are drawn from SplittableRandom
     * seeded with the laboratory seed, so the same laboratory seed always yields the same list.
     * The summary is written only after every seed finishes, so a failing seed stops the run
     * before any summary exists.
     */
    public static void main(String[] argv) throws Exception {
        Args args = Args.parse(argv);
        if (args.selfTest()) runSelfTests();
        Files.createDirectories(args.output());
        Geography geo = Geography.load(args.geographyFile());
        List<Long> seeds = new ArrayList<>(args.seeds());
        if (seeds.isEmpty()) {
            SplittableRandom rng = new SplittableRandom(args.laboratorySeed());
            for (int i = 0; i < args.count(); i++) seeds.add(rng.nextLong());
        }
        List<SeedResult> results = new ArrayList<>();
        int count = 0;
        for (long seed : seeds) {
            Path dir = args.output().resolve("seed_" + seed);
            System.out.println("[v4] " + (++count) + "/" + seeds.size() + " seed=" + seed);
            results.add(evaluateSeed(seed, args, geo, dir));
            // Requests a collection between seeds, since each seed builds its own catalog and many
            // solutions.
            System.gc();
        }
        writeLabSummary(results, args, args.output());
        System.out.println("YellowBedSticks difficulty-v4 evaluation complete: " + args.output().toAbsolutePath());
    }

    // Physical food registry: hunger and saturation per item.
    static final Map<String, double[]> FOOD = new HashMap<>();
    /**
     * Armor points per material indexed by slot: helmet, chestplate, leggings, boots. The turtle
     * row has points only for the helmet.
     */
    static final Map<String, double[]> ARMOR = new HashMap<>();
    static {
        // Keyed by namespace-free names, since inferUtility strips the namespace before lookup.
        // Arguments are hunger, then saturation.
        food("apple",4,2.4); food("baked_potato",5,6); food("beetroot",1,1.2); food("beetroot_soup",6,7.2);
        food("bread",5,6); food("carrot",3,3.6); food("cooked_beef",8,12.8); food("cooked_chicken",6,7.2);
        food("cooked_cod",5,6); food("cooked_mutton",6,9.6); food("cooked_porkchop",8,12.8);
        food("cooked_rabbit",5,6); food("cooked_salmon",6,9.6); food("cookie",2,.4); food("dried_kelp",1,.6);
        food("golden_apple",4,9.6); food("enchanted_golden_apple",4,9.6); food("golden_carrot",6,14.4);
        food("melon_slice",2,1.2); food("mushroom_stew",6,7.2); food("poisonous_potato",2,1.2); food("potato",1,.6);
        food("pumpkin_pie",8,4.8); food("rabbit_stew",10,12);
        food("beef",3,1.8); food("chicken",2,1.2); food("cod",2,.4); food("mutton",2,1.2);
        food("porkchop",3,1.8); food("rabbit",3,1.8); food("salmon",2,.4);
        food("sweet_berries",2,.4); food("glow_berries",2,.4); food("honey_bottle",6,1.2);
        food("chorus_fruit",4,2.4); food("spider_eye",2,3.2); food("rotten_flesh",4,.8);
        food("tropical_fish",1,.2); food("pufferfish",1,.2);
        ARMOR.put("leather", new double[]{1,3,2,1});
        ARMOR.put("gold", new double[]{2,5,3,1});
        ARMOR.put("chain", new double[]{2,5,4,1});
        ARMOR.put("iron", new double[]{2,6,5,2});
        ARMOR.put("diamond", new double[]{3,8,6,3});
        ARMOR.put("netherite", new double[]{3,8,6,3});
        ARMOR.put("turtle", new double[]{2,0,0,0});
    }
    /**
     * Stores a hunger, saturation pair. Calling it again for the same id overwrites the earlier
     * entry.
     */
    static void food(String id, double h, double s) { FOOD.put(id, new double[]{h,s}); }

    /**
     * Matches substrings of the lower-cased class in order: the first group gives 0.55, the second
     * 0.90, anything else 0.75. "trade/ore/loot" contains "ore" and so gets 0.55,
     * "village/structure station" gets 0.90 and "biome-limited plant" gets 0.75.
     */
    static double setupShare(String klass) {
        String k = klass.toLowerCase(Locale.ROOT);
        if (k.contains("terrain") || k.contains("ore") || k.contains("vegetation") || k.contains("food") || k.contains("mob")) return .55;
        if (k.contains("structure") || k.contains("village") || k.contains("trial") || k.contains("nether") || k.contains("end")) return .90;
        return .75;
    }

    /**
     * Raw foods that may also be gathered directly. Each must also have a FOOD entry for the
     * direct food option to be added.
     */
    static boolean isDirectFoodSource(String n) {
        return Set.of("apple","carrot","potato","beetroot","melon_slice","sweet_berries","glow_berries","beef","chicken","cod","mutton","porkchop","rabbit","salmon","tropical_fish","pufferfish","rotten_flesh","spider_eye","chorus_fruit","honey_bottle").contains(n);
    }

    /**
     * Name-based fuel test on namespace-free names. Any log, wood, plank, stem or hyphae item
     * qualifies, and so do the listed single items.
     */
    static boolean isFuel(String n) {
        return n.equals("coal") || n.equals("charcoal") || n.equals("coal_block") || n.equals("blaze_rod")
                || n.equals("lava_bucket") || n.equals("dried_kelp_block") || n.equals("bamboo")
                || n.equals("stick") || n.endsWith("_log") || n.endsWith("_wood")
                || n.endsWith("_planks") || n.endsWith("_stem") || n.endsWith("_hyphae");
    }

    /**
     * A missing route counts as UNKNOWN, the weakest level.
     */
    static Confidence conf(Route route) { return route == null ? Confidence.UNKNOWN : route.confidence(); }
    /**
     * Returns the higher ordinal, so combining MEDIUM and LOW gives LOW.
     */
    static Confidence minConf(Confidence a, Confidence b) { return a.ordinal() >= b.ordinal() ? a : b; }

    /**
     * Box–Muller transform. u1 is floored at 1e-12 so log never sees zero. Each call consumes two
     * draws from rng.
     */
    static double gaussian(Random rng) {
        double u1 = Math.max(1e-12, rng.nextDouble());
        double u2 = rng.nextDouble();
        return Math.sqrt(-2 * Math.log(u1)) * Math.cos(2 * Math.PI * u2);
    }

    /**
     * Scrambles bits with xor-shifts and multiplications so that nearby inputs such as base + i
     * give unrelated seeds. Each step is invertible, so distinct inputs give distinct outputs.
     */
    static long mix64(long z) {
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    /**
     * Linear interpolation between order statistics of an already sorted list. For five values at
     * q = 0.1, pos = 0.4, giving s0 + 0.4 × (s1 − s0). An empty list gives NaN.
     */
    static double q(List<Double> sorted, double q) {
        if (sorted.isEmpty()) return Double.NaN;
        double pos = (sorted.size() - 1) * q;
        int lo = (int) Math.floor(pos), hi = Math.min(sorted.size() - 1, lo + 1);
        return sorted.get(lo) + (sorted.get(hi) - sorted.get(lo)) * (pos - lo);
    }

    static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * Removes everything up to and including the first colon. Strings without a colon are returned
     * as they are.
     */
    static String strip(String s) { int c = s.indexOf(':'); return c >= 0 ? s.substring(c + 1) : s; }
    /**
     * Turns underscores into spaces and capitalises only the first letter of each word, so
     * "minecraft:blast_furnace" becomes "Blast Furnace" and an upper-case enum name keeps its
     * capitals.
     */
    static String human(String s) {
        if (s == null) return "";
        return Arrays.stream(strip(s).replace('_', ' ').split(" "))
                .map(part -> part.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1))
                .collect(Collectors.joining(" "));
    }
    /**
     * Six-decimal format for CSV cells. Values at or above 1e11 print as INF, which covers the INF
     * sentinel.
     */
    static String f(double v) { return v >= 1e11 ? "INF" : String.format(Locale.ROOT, "%.6f", v); }
    /**
     * One-decimal format for prose and Markdown. Sentinel-sized values print as "unreachable".
     */
    static String fmt(double v) { return v >= 1e11 ? "unreachable" : String.format(Locale.ROOT, "%.1f", v); }

    /**
     * Quotes every field and doubles embedded quotes. A null becomes an empty quoted field, so
     * parseCsv can read these rows back.
     */
    static String csv(String... values) {
        return Arrays.stream(values).map(v -> "\"" + (v == null ? "" : v.replace("\"", "\"\"")) + "\"")
                .collect(Collectors.joining(","));
    }

    /**
     * Splits on commas outside quotes. A doubled quote inside a quoted field yields one quote
     * character. Fields are not trimmed, so "\"a,b\",c" parses to two fields, a,b and c.
     */
    static List<String> parseCsv(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
                else quoted = !quoted;
            } else if (ch == ',' && !quoted) { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(ch);
        }
        out.add(cur.toString());
        return out;
    }

    /**
     * Tiny parser for the vanilla tags in this project's JAR. It extracts the
     * non-tag item strings in the first {@code "values":[...]} array.
     */
    static List<String> extractJsonStringsAfterValues(String json) {
        List<String> out = new ArrayList<>();
        int values = json.indexOf("\"values\"");
        if (values < 0) return out;
        // Starts after the first '[' that follows the "values" key. With no bracket, indexOf gives
        // -1, so i becomes 0 and the method returns empty.
        int i = json.indexOf('[', values) + 1;
        if (i <= 0 || i >= json.length()) return out;
        while (i < json.length() && json.charAt(i) != ']') {
            while (i < json.length() && json.charAt(i) != '"' && json.charAt(i) != ']') i++;
            if (i >= json.length() || json.charAt(i) == ']') break;
            int end = json.indexOf('"', i + 1);
            if (end < 0) break;
            String value = json.substring(i + 1, end);
            // Strings starting with '#' are tag references, not items, and are dropped.
            if (!value.startsWith("#")) out.add(value);
            i = end + 1;
        }
        return out;
    }
}
