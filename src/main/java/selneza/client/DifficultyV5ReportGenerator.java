/*
 * Evaluates difficulty for one or more seeds through DifficultyV5Engine.evaluate and writes the
 * results to an output folder. Each seed gets a seed_<n> folder with REPORT.md and four CSV files,
 * and the run ends with laboratory_summary.csv and README.md at the top. Explicit --seed or
 * --seeds values take precedence; otherwise --count seeds are drawn from a SplittableRandom
 * started with the laboratory seed, so the same laboratory seed and count give the same list.
 * Summary rows collect in memory and are written only after every seed is done, so an exception
 * midway leaves seed folders but no summary. Every CSV cell goes through csv, and effort values
 * above 1.0e14 print as UNPROVEN.
 */
package selneza.client;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.SplittableRandom;
import java.util.stream.Collectors;

/**
 * Command-line evaluator for the v5 difficulty preview.
 *
 * <pre>
 * DifficultyV5ReportGenerator --seed 123
 * DifficultyV5ReportGenerator --count 30 --laboratory-seed 20260504 --output C:/Temp/yellowbed-v5
 * </pre>
 */
public final class DifficultyV5ReportGenerator {
    /**
     * Private constructor; the class has only static members.
     */
    private DifficultyV5ReportGenerator(){}

    public static void main(String[] args) throws Exception {
        List<Long> seeds = new ArrayList<>();
        // Used only when no seed is given on the command line.
        long laboratory = 20260722L;
        int count = 1;
        Path output = Paths.get(System.getProperty("user.home"), "Downloads", "yellowbedsticks-v5-evaluations");
        // Each option that takes a value reads it with ++i. A flag given last without a value
        // throws ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
        for(int i=0;i<args.length;i++) {
            switch(args[i]) {
                case "--seed" -> { seeds.add(Long.parseLong(args[++i])); }
                case "--seeds" -> {
                    // "1, 2,,3" yields 1, 2 and 3 because parts are trimmed and blank ones
                    // skipped. --seed and --seeds add to the same list, and a repeated seed is
                    // evaluated again, rewrites the same folder and adds a second summary row.
                    for(String p:args[++i].split(",")) if(!p.isBlank()) seeds.add(Long.parseLong(p.trim()));
                }
                // Ignored when any seed was given. A count of 0 or less leaves the list empty and
                // produces a summary with only its header.
                case "--count" -> count = Integer.parseInt(args[++i]);
                case "--laboratory-seed" -> laboratory = Long.parseLong(args[++i]);
                case "--output" -> output = Paths.get(args[++i]);
                // Returns before any folder or file is created.
                case "--help", "-h" -> { usage(); return; }
                default -> throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        if(seeds.isEmpty()) {
            SplittableRandom random=new SplittableRandom(laboratory);
            for(int i=0;i<count;i++) seeds.add(random.nextLong());
        }
        Files.createDirectories(output);
        List<SummaryRow> summary=new ArrayList<>();
        int current=0;
        for(long seed:seeds) {
            // Progress line, e.g. "[v5] 2/30 seed=7" for the second of 30 seeds.
            System.out.println("[v5] "+(++current)+"/"+seeds.size()+" seed="+seed);
            DifficultyV5Engine.Evaluation evaluation=DifficultyV5Engine.evaluate(seed);
            summary.add(SummaryRow.of(evaluation));
            // The folder name carries the signed seed, so seed -42 goes to seed_-42.
            Path directory=output.resolve("seed_"+seed);
            Files.createDirectories(directory);
            writeSeed(evaluation,directory);
        }
        writeSummary(summary,output.resolve("laboratory_summary.csv"));
        Files.writeString(output.resolve("README.md"), readme(), StandardCharsets.UTF_8);
        System.out.println("YellowBedSticks v5 evaluation complete: "+output.toAbsolutePath());
    }

    private static void usage() {
        System.out.println("""
            DifficultyV5ReportGenerator --seed <long> | --count <n> --laboratory-seed <long> --output <folder>
            """.trim());
    }

    /**
     * Writes REPORT.md and then capabilities.csv, capability_route_steps.csv,
     * all_items_and_blocks.csv and coverage.csv into the seed folder. Row order in the capability
     * and item files follows the iteration order of capabilities() and items().
     */
    private static void writeSeed(DifficultyV5Engine.Evaluation evaluation, Path directory) throws IOException {
        StringBuilder report=new StringBuilder();
        report.append("# Seed ").append(evaluation.seed()).append("\n\n");
        report.append("## ").append(evaluation.phrase()).append("\n\n");
        report.append("Confidence: **").append(evaluation.confidence()).append("**  \n");
        // The engine label is a fixed string, not read from the evaluation.
        report.append("Engine: **").append("5.0-preview").append("**  \n");
        report.append("Evaluation time: **").append(evaluation.elapsedMillis()).append(" ms**\n\n");
        report.append(evaluation.summary()).append("\n\n");
        report.append("## Why\n\n");
        for(String reason:evaluation.reasons()) report.append("- ").append(reason).append("\n");
        report.append("\n## Capabilities\n\n");
        report.append("| Capability | Proven | Effort | Phase | Uncertainty | Route |\n");
        report.append("|---|---:|---:|---|---:|---|\n");
        for(DifficultyV5Engine.Capability capability:evaluation.capabilities().values()) {
            // Builds a Markdown table row. Effort goes through num, and uncertainty is rounded to
            // two decimals here but kept at six in the CSV. The route text passes through escapeMd
            // so that a pipe in it does not split the cell.
            report.append("| ").append(capability.display()).append(" | ").append(capability.proven())
                    .append(" | ").append(num(capability.effort())).append(" | ").append(capability.phase())
                    .append(" | ").append(String.format(Locale.ROOT,"%.2f",capability.uncertainty())).append(" | ")
                    .append(escapeMd(capability.routeSummary())).append(" |\n");
        }
        report.append("\n## Coverage\n\n");
        report.append("- Total physical item/block IDs counted: **").append(evaluation.totalItems()).append("**\n");
        report.append("- Proven reachable: **").append(evaluation.reachableItems()).append("**\n");
        report.append("- Direct-source best route: **").append(evaluation.directReachableItems()).append("**\n");
        report.append("- Recipe-chain best route: **").append(evaluation.recipeReachableItems()).append("**\n");
        report.append("- Unproven rather than assigned a fictional fallback: **").append(evaluation.unprovenItems()).append("**\n");
        report.append("- Recipes considered: **").append(evaluation.recipesConsidered()).append("**\n");
        report.append("- Recipes with at least one executable proof: **").append(evaluation.executableRecipes()).append("**\n");
        report.append("- Cycle candidates rejected: **").append(evaluation.invalidCycleRoutes()).append("**\n");
        Files.writeString(directory.resolve("REPORT.md"), report.toString(), StandardCharsets.UTF_8);

        // Each try-with-resources block closes its writer, which flushes the file, before the next
        // file is opened.
        try(BufferedWriter writer=Files.newBufferedWriter(directory.resolve("capabilities.csv"),StandardCharsets.UTF_8)) {
            writer.write(csv("capability_id","display","proven","effort","phase","uncertainty","route_summary"));
            writer.newLine();
            for(DifficultyV5Engine.Capability capability:evaluation.capabilities().values()) {
                // Phase is written by its name(), and effort above the threshold appears as
                // UNPROVEN rather than a number.
                writer.write(csv(capability.id(),capability.display(),String.valueOf(capability.proven()),num(capability.effort()),capability.phase().name(),String.format(Locale.ROOT,"%.6f",capability.uncertainty()),capability.routeSummary()));
                writer.newLine();
            }
        }

        try(BufferedWriter writer=Files.newBufferedWriter(directory.resolve("capability_route_steps.csv"),StandardCharsets.UTF_8)) {
            writer.write(csv("capability_id","depth","kind","physical_item","conceptual_ingredient","recipe_id","physical_output","quantity","detail"));
            writer.newLine();
            for(DifficultyV5Engine.Capability capability:evaluation.capabilities().values()) {
                // Writes one row per route step; a capability with no steps contributes no rows.
                for(DifficultyV5Engine.Step step:capability.steps()) {
                    writer.write(csv(capability.id(),String.valueOf(step.depth()),step.kind(),step.physicalItem(),step.conceptualIngredient(),step.recipeId(),step.physicalOutput(),String.valueOf(step.quantity()),step.detail()));
                    writer.newLine();
                }
            }
        }

        try(BufferedWriter writer=Files.newBufferedWriter(directory.resolve("all_items_and_blocks.csv"),StandardCharsets.UTF_8)) {
            writer.write(csv("physical_item","crafting_identity","mapped","reachable","effort_one","effort_fourteen","phase","uncertainty","acquisition_class","physical_utilities","best_route"));
            writer.newLine();
            for(DifficultyV5Engine.ItemResult item:evaluation.items().values()) {
                // Physical utilities are joined with "; " into a single cell.
                writer.write(csv(item.item(),item.craftingIdentity(),String.valueOf(item.mapped()),String.valueOf(item.reachable()),num(item.effortOne()),num(item.effortFourteen()),item.phase().name(),String.format(Locale.ROOT,"%.6f",item.uncertainty()),item.acquisitionClass(),String.join("; ", item.physicalUtilities()),item.bestRoute()));
                writer.newLine();
            }
        }

        // Holds the same counts as the Coverage section of REPORT.md, as metric and value pairs.
        try(BufferedWriter writer=Files.newBufferedWriter(directory.resolve("coverage.csv"),StandardCharsets.UTF_8)) {
            writer.write(csv("metric","value")); writer.newLine();
            writer.write(csv("total_items_and_blocks",String.valueOf(evaluation.totalItems()))); writer.newLine();
            writer.write(csv("reachable_items",String.valueOf(evaluation.reachableItems()))); writer.newLine();
            writer.write(csv("direct_best_routes",String.valueOf(evaluation.directReachableItems()))); writer.newLine();
            writer.write(csv("recipe_best_routes",String.valueOf(evaluation.recipeReachableItems()))); writer.newLine();
            writer.write(csv("unproven_no_fake_fallback",String.valueOf(evaluation.unprovenItems()))); writer.newLine();
            writer.write(csv("recipes_considered",String.valueOf(evaluation.recipesConsidered()))); writer.newLine();
            writer.write(csv("executable_recipes",String.valueOf(evaluation.executableRecipes()))); writer.newLine();
            writer.write(csv("cycle_routes_rejected",String.valueOf(evaluation.invalidCycleRoutes()))); writer.newLine();
        }
    }

    /**
     * Writes one row per evaluated seed in evaluation order.
     */
    private static void writeSummary(List<SummaryRow> rows, Path file) throws IOException {
        try(BufferedWriter writer=Files.newBufferedWriter(file,StandardCharsets.UTF_8)) {
            writer.write(csv("seed","difficulty","phrase","confidence","total_items","reachable_items","unproven_items","executable_recipes","cycle_routes_rejected","elapsed_ms","summary"));
            writer.newLine();
            for(SummaryRow row:rows) {
                writer.write(csv(String.valueOf(row.seed),row.difficulty,row.phrase,row.confidence,String.valueOf(row.totalItems),String.valueOf(row.reachableItems),String.valueOf(row.unprovenItems),String.valueOf(row.executableRecipes),String.valueOf(row.invalidCycleRoutes),String.valueOf(row.elapsedMillis),row.summary));
                writer.newLine();
            }
        }
    }

    /**
     * Keeps only the scalar fields the summary needs, so the list does not hold whole evaluations;
     * difficulty is stored by its name().
     */
    private record SummaryRow(long seed,String difficulty,String phrase,String confidence,int totalItems,int reachableItems,int unprovenItems,int executableRecipes,int invalidCycleRoutes,long elapsedMillis,String summary) {
        static SummaryRow of(DifficultyV5Engine.Evaluation e){
            return new SummaryRow(e.seed(),e.difficulty().name(),e.phrase(),e.confidence(),e.totalItems(),e.reachableItems(),e.unprovenItems(),e.executableRecipes(),e.invalidCycleRoutes(),e.elapsedMillis(),e.summary());
        }
    }

    /**
     * Fixed README text, written once per run whatever seeds were evaluated.
     */
    private static String readme() {
        return """
        # YellowBedSticks difficulty preview v5

        The headline is deliberately qualitative: `Could be [difficulty] to beat.`

        The evaluator never treats a conceptual crafting identity as a physical item. It follows:

        `physical input -> conceptual recipe slot -> exact recipe -> physical output`

        All 1,332 packaged Minecraft 1.21.1 item/block IDs are exported. An item without a rule-backed world source remains unproven unless an executable recipe produces it; no universal 8.0/150-minute fallback is used.

        The report is a pre-world mapping preview. It cannot know the actual village, fortress, stronghold, biome or loot layout until the world is generated, which is why the wording says `Could be`.
        """;
    }

    /**
     * Quotes every value and doubles inner quotes, so a"b becomes "a""b" and null becomes an empty
     * quoted cell. The caller adds the line break.
     */
    private static String csv(String... values) {
        return Arrays.stream(values)
                .map(value -> "\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\"")
                .collect(Collectors.joining(","));
    }

    /**
     * Values above 1.0e14 print as UNPROVEN. Others get six decimals with a dot in any locale,
     * e.g. 12.5 becomes 12.500000.
     */
    private static String num(double value) {
        return value > 1.0e14 ? "UNPROVEN" : String.format(Locale.ROOT,"%.6f",value);
    }

    /**
     * Escapes pipes and turns line feeds into spaces so the text stays in one table cell, e.g.
     * "a|b" becomes "a\|b". Null becomes empty.
     */
    private static String escapeMd(String value) {
        return value == null ? "" : value.replace("|", "\\|").replace("\n", " ");
    }
}
