/*
 * Exercises the difficulty laboratory's command-line tools by calling each main method with
 * arguments and checking the files it writes in a JUnit temporary folder, then checks that the two
 * release audits fail with fixed messages. Every test reads its results back from disk, so the
 * tools are judged only by their output text and CSV shapes. The calibration test also reuses the
 * report generator's CSV parser to read the fitted coefficients.
 */
package selneza.client;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import selneza.audit.ReleaseAssessment;
import selneza.audit.ReleaseParityDiagnostics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The packaged data is a smaller set than the game's, so the audits stop at their first golden figure. */
class LaboratoryToolsTest {
    @Test
    void difficultyReportRanksTheMappings(@TempDir Path temp) throws Exception {
        Path report = temp.resolve("report.txt");
        // Each assertion passes the whole report as its failure message, so a broken check prints
        // what was actually written.
        DifficultyReportGenerator.main(new String[] {"2", report.toString(), "7", "3"});
        String text = Files.readString(report);
        assertTrue(text.contains("Mappings tested: 2"), text);
        assertTrue(text.contains("  1. seed=") && text.contains("  2. seed="), text);
        assertTrue(text.contains("milestone bottlenecks:"), text);
    }

    @Test
    void v3WritesSeedFoldersAndSummary(@TempDir Path temp) throws Exception {
        // The laboratory run and the single-seed run write to separate folders, lab and one, so
        // neither check can pass on the other run's files; the single-seed run is expected to name
        // its folder seed_42.
        DifficultyV3ReportGenerator.main(new String[] {"--count", "1", "--laboratory-seed", "5", "--output", temp.resolve("lab").toString()});
        DifficultyV3ReportGenerator.main(new String[] {"--seed", "42", "--output", temp.resolve("one").toString()});
        assertTrue(Files.isRegularFile(temp.resolve("lab/laboratory_summary.csv")));
        assertTrue(Files.readString(temp.resolve("one/seed_42/REPORT.md")).contains("42"));
    }

    @Test
    void v4WritesSeedOutputsAndCalibrationFiles(@TempDir Path temp) throws Exception {
        DifficultyV4ReportGenerator.main(new String[] {"--seed", "42", "--quick", "--output", temp.toString()});
        Path seed = temp.resolve("seed_42");
        for (String file : List.of("REPORT.md", "calibration_features.csv", "playtest_results_template.csv", "all_mapping_effects_grouped.csv")) {
            assertTrue(Files.isRegularFile(seed.resolve(file)), file);
        }
        assertTrue(Files.readString(temp.resolve("README.md")).contains("difficulty-v4 laboratory"));
        // Two lines are expected for the one seed run: a header plus that seed's row.
        assertEquals(2, Files.readAllLines(temp.resolve("calibration_features_all.csv")).size());
    }

    /** Ratings are exactly 1 + headline_score: the fit finds that slope and nothing for invalid_routes. */
    @Test
    void calibrationFitsCompletedPlaytestsAndRefusesTooFew(@TempDir Path temp) throws Exception {
        List<String> features = new ArrayList<>(List.of("\"seed\",\"headline_score\",\"invalid_routes\""));
        List<String> playtests = new ArrayList<>(List.of("\"seed\",\"subjective_difficulty_0_10\""));
        // Nine seeds, 0 to 8, each become a quoted CSV row; seed 4, for example, gives features 4
        // and 1 and a rating of 5. invalid_routes cycles 0, 1, 2 and is not a multiple of
        // headline_score, so the fit can separate the two columns and give it no weight.
        for (int seed = 0; seed < 9; seed++) {
            features.add("\"" + seed + "\",\"" + seed + "\",\"" + (seed % 3) + "\"");
            playtests.add("\"" + seed + "\",\"" + (1 + seed) + "\"");
        }
        Files.write(temp.resolve("features.csv"), features);
        Files.write(temp.resolve("playtests.csv"), playtests);
        DifficultyV4Calibration.main(new String[] {temp.resolve("features.csv").toString(), temp.resolve("playtests.csv").toString(), temp.resolve("out.csv").toString()});
        // Rows come out as the intercept, then the feature columns in the order of the features
        // header, each with its coefficient in the second column; the 0.05 tolerance allows for
        // numerical error in the fit.
        List<List<String>> coefficients = Files.readAllLines(temp.resolve("out.csv")).stream().map(DifficultyV4ReportGenerator::parseCsv).toList();
        assertEquals(List.of("feature", "intercept", "headline_score", "invalid_routes"), coefficients.stream().map(row -> row.get(0)).toList());
        assertEquals(1.0, Double.parseDouble(coefficients.get(2).get(1)), 0.05);
        assertEquals(0.0, Double.parseDouble(coefficients.get(3).get(1)), 0.05);

        // Keeping the header and the first three rows leaves only seeds 0 to 2 rated, which is the
        // count the error reports.
        Files.write(temp.resolve("few.csv"), playtests.subList(0, 4));
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> DifficultyV4Calibration.main(new String[] {
                temp.resolve("features.csv").toString(), temp.resolve("few.csv").toString(), temp.resolve("out2.csv").toString()}));
        assertEquals("Not enough completed playtests: 3", error.getMessage());
    }

    @Test
    void locateLogBecomesGeography(@TempDir Path temp) throws Exception {
        // The stronghold answer gives only coordinates, 300 and -400 horizontally, whose flat
        // distance is sqrt(90000 + 160000) = 500. The fortress answer states 100 blocks, which its
        // coordinates also yield. The village command has no answer line at all.
        Files.writeString(temp.resolve("latest.log"), String.join("\n",
                "[12:00:01] [Server thread/INFO]: [Dev: /locate structure minecraft:stronghold]",
                "[12:00:01] [Server thread/INFO]: Found it at [300, 40, -400]",
                "[12:00:05] [Server thread/INFO]: [Dev: /locate structure minecraft:fortress]",
                "[12:00:05] [Server thread/INFO]: [Dev: The nearest minecraft:fortress is at [-60, ~, 80] (100 blocks away)]",
                "[12:00:09] [Server thread/INFO]: [Dev: /locate structure minecraft:village]", ""));
        DifficultyV4LocateLogParser.main(new String[] {temp.resolve("latest.log").toString(), temp.resolve("geo.csv").toString()});
        DifficultyV4ReportGenerator.Geography geography = DifficultyV4ReportGenerator.Geography.load(temp.resolve("geo.csv"));
        assertEquals(500.0, geography.distance("stronghold", -1));
        assertEquals(100.0, geography.distance("fortress", -1));
        // A structure with no located result is expected to come back as the fallback passed in
        // the second argument.
        assertEquals(-1.0, geography.distance("village", -1));
    }

    @Test
    void auditsStopAtTheirFirstGoldenFigure() {
        // Each audit fails with its own exception type and a message naming the first check that
        // differed and the seed it was at.
        AssertionError assessment = assertThrows(AssertionError.class, () -> ReleaseAssessment.main(new String[0]));
        assertEquals("Release assessment failed: golden fingerprint for 0", assessment.getMessage());
        IllegalStateException parity = assertThrows(IllegalStateException.class, () -> ReleaseParityDiagnostics.main(new String[0]));
        assertEquals("Parity check failed: mapping size at seed 0", parity.getMessage());
    }
}
