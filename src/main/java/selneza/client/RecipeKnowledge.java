/*
 * Builds the set of known ingredient ids: each directly discovered id plus every mapped substitute
 * found in any ingredient group of a recipe listed for that discovery. The result is memoized
 * against the codex data object and the discovery set. isKnown runs this over CodexState's current
 * discoveries and tests membership.
 */
package selneza.client;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** Expands direct discoveries with the mapped ingredients of recipes that use them. */
public final class RecipeKnowledge {
  private static CodexData cachedData;
  private static Set<String> cachedDiscoveries;
  private static Set<String> cachedKnown = Set.of();

  private RecipeKnowledge() {}

  public static Collection<String> expand(Collection<String> directDiscoveries) {
    CodexData codex = CodexState.data();
    if (codex == null || directDiscoveries == null) return Set.of();
    // The unordered copy serves as the cache key; Set.copyOf throws on null elements.
    Set<String> discoveries = Set.copyOf(directDiscoveries);
    // The cached result is reused while the codex object and the discoveries are unchanged.
    if (cachedData == codex && discoveries.equals(cachedDiscoveries)) return cachedKnown;
    LinkedHashSet<String> known = new LinkedHashSet<>(directDiscoveries);
    for (String discovered : directDiscoveries) {
      // Only one level is expanded: substitutes added here are not themselves looked up.
      for (String recipeId : codex.recipesForSubstitute(discovered)) {
        CodexData.RecipeDef recipe = codex.recipes().get(recipeId);
        if (recipe == null) continue;
        for (CodexData.IngredientGroup group : recipe.groups()) {
          for (String substitute : group.substitutes()) {
            if (codex.isMappedIngredient(substitute)) known.add(substitute);
          }
        }
      }
    }
    cachedData = codex;
    cachedDiscoveries = discoveries;
    // The stored set is unmodifiable, so callers cannot alter the cached result.
    cachedKnown = Set.copyOf(known);
    return cachedKnown;
  }

  public static boolean isKnown(String substituteId) {
    return substituteId != null && expand(CodexState.discoveries()).contains(substituteId);
  }
}
