/*
 * Standalone check that runs client-side data loading and difficulty evaluation for a fixed table
 * of seeds and compares them with fixed expected values. For each seed it clears caches, loads and
 * installs the data, checks the mapping and its inverse, then checks the evaluation totals. The
 * first failed check throws and ends the run. Each passing seed prints one PARITY line, and a
 * final PASS line follows only if all seeds pass.
 */
package selneza.audit;

import selneza.client.CodexData;
import selneza.client.CodexState;
import selneza.client.DifficultyV5Engine;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ReleaseParityDiagnostics {
	/**
	 * Per-seed expected values; the other checked values are the same for every seed and written
	 * inline below.
	 */
	private record Golden(String fingerprint, int reachableItems, int executableRecipes) {}

	/**
	 * Insertion order fixes the order in which seeds are checked and printed.
	 */
	private static final Map<Long, Golden> GOLDENS = new LinkedHashMap<>();
	static {
		GOLDENS.put(0L, new Golden("acf26a8b0eefcd35", 1022, 1155));
		GOLDENS.put(1L, new Golden("6f6232070bd100d2", 690, 668));
		GOLDENS.put(-1L, new Golden("3a7163872ae59846", 975, 1129));
		GOLDENS.put(8675309L, new Golden("a68dbfc0aeec0b45", 1048, 1233));
		GOLDENS.put(-358769266L, new Golden("49081d4684ffb6a8", 775, 835));
	}

	public static void main(String[] args) throws Exception {
		for (Map.Entry<Long, Golden> entry : GOLDENS.entrySet()) {
			long seed = entry.getKey();
			Golden expected = entry.getValue();
			CodexData.clearCache();
			DifficultyV5Engine.clearCache();
			CodexData data = CodexData.load(seed);
			// Data is installed into CodexState before evaluate runs for the same seed.
			CodexState.installData(data);
			require(data.actsAs().size() == 515, "mapping size", seed);
			require(data.fingerprint().equals(expected.fingerprint()), "fingerprint", seed);
			require(data.actsAs().size() == data.inverse().size(), "inverse size", seed);
			// Each pair is checked both ways. Example: A mapped to B needs inverse B mapped to A.
			// A mapped to itself fails, so no element is its own image.
			data.actsAs().forEach((physical, conceptual) -> {
				require(!physical.equals(conceptual), "Sattolo fixed point " + physical, seed);
				require(physical.equals(data.inverse().get(conceptual)), "inverse " + physical, seed);
			});
			DifficultyV5Engine.Evaluation difficulty = DifficultyV5Engine.evaluate(seed);
			require(difficulty.phrase().equals("Could be Hard to beat."), "difficulty phrase", seed);
			require(difficulty.totalItems() == 1537, "difficulty item count", seed);
			require(difficulty.reachableItems() == expected.reachableItems(), "reachable items", seed);
			require(difficulty.recipesConsidered() == 1551, "difficulty recipe count", seed);
			require(difficulty.executableRecipes() == expected.executableRecipes(), "executable recipes", seed);
			System.out.println("PARITY seed=" + seed + " fingerprint=" + data.fingerprint()
					+ " reachable=" + difficulty.reachableItems()
					+ " executable=" + difficulty.executableRecipes() + " status=PASS");
		}
		System.out.println("YELLOWBEDSTICKS_RELEASE_PARITY=PASS");
	}

	/**
	 * The exception propagates out of main, so no PASS line is printed for the failing seed or for
	 * the whole run.
	 */
	private static void require(boolean condition, String check, long seed) {
		if (!condition) throw new IllegalStateException("Parity check failed: " + check + " at seed " + seed);
	}

	private ReleaseParityDiagnostics() {}
}
