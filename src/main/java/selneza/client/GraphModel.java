package selneza.client;

import selneza.core.RuntimeRecipeIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The Crafting Compass plan tree. The root is the target with the recipe chosen for it; each
 * ingredient below shows what the recipe calls for and the physical item that goes in the grid, which
 * is named only when that swap is known. Tree paths are "0" for the root and "0.1", "0.1.0", … below.
 */
public final class GraphModel {
    private final Map<String, List<RuntimeRecipeIndex.Recipe>> recipesByOutput = new HashMap<>();

    /** Recipes are indexed by output in the model's recipe-id order. */
    public GraphModel(RuntimeRecipeIndex.Model model) {
        for (RuntimeRecipeIndex.Recipe recipe : model.recipes().values()) {
            recipesByOutput.computeIfAbsent(recipe.output(), ignored -> new ArrayList<>()).add(recipe);
        }
    }

    public List<RuntimeRecipeIndex.Recipe> recipesFor(String item) {
        return recipesByOutput.getOrDefault(item, List.of());
    }

    /**
     * The root uses routeIndex (wrapped) among the target's recipes; a node below it uses the recipe
     * saved for its path in branchRecipes, or the first. Only nodes whose path is in expandedPaths
     * get children. known tells whether a physical substitute's swap has been discovered.
     */
    public Node tree(String target, int routeIndex, Set<String> expandedPaths, Map<String, String> branchRecipes, Predicate<String> known) {
        return node("0", target, List.of(target), 1, routeIndex, expandedPaths, branchRecipes, known, new HashSet<>());
    }

    private Node node(String path, String item, List<String> conceptual, int count, int routeIndex, Set<String> expandedPaths,
                      Map<String, String> branchRecipes, Predicate<String> known, Set<String> ancestors) {
        List<RuntimeRecipeIndex.Recipe> recipes = item == null ? List.of() : recipesFor(item);
        // An item already on the way up from here would make the tree endless, so it stays a leaf.
        boolean cycle = item != null && ancestors.contains(item);
        if (recipes.isEmpty() || cycle) return new Node(path, item, conceptual, count, null, 0, 0, cycle, false, List.of());
        int index = path.equals("0") ? Math.floorMod(routeIndex, recipes.size()) : Math.max(0, indexOf(recipes, branchRecipes.get(path)));
        RuntimeRecipeIndex.Recipe recipe = recipes.get(index);
        boolean expanded = expandedPaths.contains(path);
        List<Node> children = new ArrayList<>();
        if (expanded) {
            ancestors.add(item);
            for (int i = 0; i < recipe.ingredients().size(); i++) {
                RuntimeRecipeIndex.Ingredient ingredient = recipe.ingredients().get(i);
                children.add(node(path + "." + i, shownPhysical(ingredient, known), ingredient.conceptual(), ingredient.count(),
                        routeIndex, expandedPaths, branchRecipes, known, ancestors));
            }
            ancestors.remove(item);
        }
        return new Node(path, item, conceptual, count, recipe, index, recipes.size(), false, expanded, List.copyOf(children));
    }

    /**
     * An unswapped ingredient shows its first item. A swapped one shows the first substitute whose
     * swap is known, or null while none is.
     */
    static String shownPhysical(RuntimeRecipeIndex.Ingredient ingredient, Predicate<String> known) {
        if (ingredient.physical().equals(ingredient.conceptual())) {
            return ingredient.physical().isEmpty() ? null : ingredient.physical().get(0);
        }
        for (String physical : ingredient.physical()) if (known.test(physical)) return physical;
        return null;
    }

    private static int indexOf(List<RuntimeRecipeIndex.Recipe> recipes, String recipeId) {
        for (int i = 0; i < recipes.size(); i++) if (recipes.get(i).id().equals(recipeId)) return i;
        return -1;
    }

    /** "minecraft:yellow_bed" becomes "Yellow Bed". */
    public static String humanizeItem(String id) {
        return ClientKnowledge262.human(id);
    }

    /**
     * item is the physical item at this node, null while its swap is unknown. recipe is the one
     * chosen to make it (recipeIndex of recipeCount), null for a leaf.
     */
    public record Node(String path, String item, List<String> conceptual, int count, RuntimeRecipeIndex.Recipe recipe,
                       int recipeIndex, int recipeCount, boolean cycle, boolean expanded, List<Node> children) {
        public boolean known() {
            return item != null;
        }
    }
}
