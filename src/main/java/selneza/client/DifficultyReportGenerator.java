/*
 * Command-line tool that samples seeds, scores each one through CodexData, and writes a text
 * report ranked from hardest to easiest. Seeds come from a SplittableRandom seeded by the optional
 * third argument, so the same arguments always produce the same seed list. Each entry shows up to
 * eight milestone bottlenecks and up to the contribution limit of crafting substitutions, in the
 * order CodexData returns them.
 */
package selneza.client;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SplittableRandom;

public final class DifficultyReportGenerator {
    private DifficultyReportGenerator() {
    }

    /**
     * Optional positional arguments: seed count (default 100), output path, laboratory seed, and
     * contribution limit (default 20). A non-numeric value throws NumberFormatException. For
     * example, "5 out.txt" tests five seeds from the default laboratory seed.
     */
    public static void main(String[] args) throws Exception {
        // Values such as "0" or "-3" are raised to 1.
        int count = args.length > 0 ? Math.max(1, Integer.parseInt(args[0])) : 100;
        Path output = Path.of(args.length > 1 ? args[1] : "yellowbedsticks-difficulty-report.txt");
        long laboratorySeed = args.length > 2 ? Long.parseLong(args[2]) : 6431794770590713420L;
        int contributionLimit = args.length > 3 ? Math.max(1, Integer.parseInt(args[3])) : 20;

        SplittableRandom random = new SplittableRandom(laboratorySeed);
        ArrayList<SeedResult> results = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long seed = random.nextLong();
            CodexData data = CodexData.load(seed);
            results.add(new SeedResult(seed, data.difficultyScore(),
                    data.difficultyContributions(), data.difficultyMilestones()));
        }
        // List.sort is stable, so seeds with equal scores keep their generation order under the
        // reversed comparator.
        results.sort(Comparator.comparingDouble(SeedResult::score).reversed());
        // Writes UTF-8, replacing any existing file at the path; try-with-resources closes the
        // writer even if a write fails.
        try (BufferedWriter writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8)) {
            writer.write("YellowBedSticks difficulty laboratory\n");
            writer.write("Algorithm version: " + CodexData.ALGORITHM_VERSION + "\n");
            writer.write("Mappings tested: " + count + "\n");
            writer.write("Laboratory seed: " + laboratorySeed + "\n");
            writer.write("Sorted hardest to easiest. Contributions are only swaps used by the cheapest solved progression routes.\n");
            writer.write("Physical item behavior remains vanilla; mappings affect crafting ingredients only.\n\n");
            int rank = 1;
            for (SeedResult result : results) {
                writer.write(String.format(Locale.ROOT, "%3d. seed=%d  score=%.3f/10\n",
                        rank++, result.seed(), result.score()));
                writer.write("     milestone bottlenecks:\n");
                int shown = 0;
                for (CodexData.DifficultyMilestone milestone : result.milestones()) {
                    // The check runs before the increment, so at most eight milestones print: the
                    // ninth sees shown at 8 and breaks.
                    if (shown++ >= 8) break;
                    writer.write(String.format(Locale.ROOT, "       %-22s cost=%5.2f  weight=%3.1f  depth=%d  via %s\n",
                            human(milestone.itemId()), milestone.acquisitionCost(),
                            milestone.importance(), milestone.depth(), milestone.method()));
                }
                writer.write("     highest-impact crafting substitutions:\n");
                shown = 0;
                for (CodexData.DifficultyContribution contribution : result.contributions()) {
                    if (shown++ >= contributionLimit) break;
                    // %+6.3f always prints a sign, so gains and losses line up, as in +0.125 and
                    // -0.040.
                    writer.write(String.format(Locale.ROOT,
                            "       %+6.3f  %s acts as %s  [path weight %.1f, solved source cost %.2f, station %.2f]\n",
                            contribution.scoreImpact(), human(contribution.sourceItem()),
                            human(contribution.conceptualItem()), contribution.importance(),
                            contribution.acquisitionCost(), contribution.routePenalty()));
                }
                writer.write("\n");
            }
        }
        System.out.println("Wrote " + output.toAbsolutePath());
    }

    private static String human(String itemId) {
        return GraphModel.humanizeItem(itemId);
    }

    /**
     * One seed's score and details, kept together so the list can be sorted before writing.
     */
    private record SeedResult(long seed, double score,
                              List<CodexData.DifficultyContribution> contributions,
                              List<CodexData.DifficultyMilestone> milestones) { }
}
