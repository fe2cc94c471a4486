/*
 * Runs a standalone release check over six fixed seeds. Each seed's CodexData is loaded twice, and
 * the check requires that the mapping and fingerprint repeat, that the mapping has as many inverse
 * entries as keys with unique targets and no key mapped to itself, and that the fingerprint is 16
 * lowercase hex digits equal to a stored value. Ingredient and recipe counts must agree across
 * seeds and equal fixed totals, and all six fingerprints must differ. A failed check throws
 * through require; the summary line prints only when every check passes.
 */
package selneza.audit;

import selneza.client.CodexData;
import selneza.client.DifficultyV5Engine;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ReleaseAssessment {
    private ReleaseAssessment() {
    }

    public static void main(String[] args) throws Exception {
        // Both long extremes are included so that sign and overflow edges of seed handling are
        // exercised alongside small values.
        long[] seeds = {
                0L, 1L, -1L, 123456789L,
                Long.MIN_VALUE, Long.MAX_VALUE
        };
        Map<Long, String> golden = new LinkedHashMap<>();
        golden.put(0L, "c21677a63d14737c");
        golden.put(1L, "0f3a37d419a50178");
        golden.put(-1L, "42ced102c0586f7f");
        golden.put(123456789L, "f6ed9acb3da9af58");
        golden.put(Long.MIN_VALUE, "4e142b6e778c4674");
        golden.put(Long.MAX_VALUE, "85d06f225dceea3f");
        Set<String> fingerprints = new HashSet<>();
        // The value -1 means "not yet recorded": the first seed stores its counts, and every later
        // seed must equal them.
        int ingredients = -1;
        int recipes = -1;
        for (long seed : seeds) {
            CodexData first = CodexData.load(seed);
            CodexData second = CodexData.load(seed);
            require(first.seed() == seed, "seed round trip");
            require(first.actsAs().equals(second.actsAs()),
                    "mapping determinism for " + seed);
            require(first.fingerprint().equals(second.fingerprint()),
                    "fingerprint determinism for " + seed);
            require(first.actsAs().size() == first.inverse().size(),
                    "bijection size for " + seed);
            require(new HashSet<>(first.actsAs().values()).size() == first.actsAs().size(),
                    "unique targets for " + seed);
            for (Map.Entry<String, String> entry : first.actsAs().entrySet()) {
                require(!entry.getKey().equals(entry.getValue()),
                        "derangement for " + entry.getKey());
            }
            require(first.fingerprint().matches("[0-9a-f]{16}"),
                    "fingerprint format");
            require(first.fingerprint().equals(golden.get(seed)),
                    "golden fingerprint for " + seed);
            require(first.ingredientCount() >= 100, "ingredient coverage");
            require(first.recipeCount() >= 800, "recipe coverage");
            require(!DifficultyV5Engine.phrase(seed).isBlank(),
                    "difficulty phrase for " + seed);
            fingerprints.add(first.fingerprint());
            if (ingredients < 0) {
                ingredients = first.ingredientCount();
                recipes = first.recipeCount();
            } else {
                require(ingredients == first.ingredientCount(),
                        "stable ingredient count");
                require(recipes == first.recipeCount(),
                        "stable recipe count");
            }
        }
        // Six seeds must give six distinct fingerprints, because any duplicate shrinks the set
        // below seeds.length and fails.
        require(fingerprints.size() == seeds.length,
                "seed-sensitive mappings");
        require(ingredients == 444, "golden ingredient count");
        require(recipes == 1153, "golden recipe count");
        System.out.printf(
                "YELLOWBEDSTICKS_RELEASE_ASSESSMENT=CLEAN seeds=%d ingredients=%d recipes=%d%n",
                seeds.length, ingredients, recipes);
    }

    /**
     * Throws AssertionError directly instead of using assert, so the checks run even when
     * assertions are disabled on the JVM.
     */
    private static void require(boolean condition, String description) {
        if (!condition) {
            throw new AssertionError("Release assessment failed: " + description);
        }
    }
}
