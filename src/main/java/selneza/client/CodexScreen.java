/*
 * Shows a full-screen planner in two modes: a filtered, scrollable list of the model's catalog
 * items, and a recipe tree for one target item. The tree is laid out so each subtree gets width in
 * proportion to its leaf count, and it is panned by dragging and zoomed by scrolling. Every render
 * first empties hits and refills it with the rectangles it draws, and mouseClicked walks that
 * list, so a click always acts on the last frame drawn. Planner state is read from
 * PlannerPersistence in the constructor and written back in removed.
 */
package selneza.client;

import selneza.core.RuntimeRecipeIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The Crafting Compass. Browse lists the seed's catalog with the swaps this player has discovered;
 * clicking an item opens its plan, the recipe tree with the physical items to put in the grid.
 * Alpha27ScreenCompat keeps one instance per world and reads seed, search, query, mode and
 * helpHovered by reflection; CodexOverlayCorrections draws the help panel while helpHovered is set.
 */
public final class CodexScreen extends Screen {
    /**
     * GUI pixels: the list starts below the title at y 6 and the search box spanning y 20 to 36,
     * and each row is 12 high.
     */
    private static final int LIST_TOP = 42;
    private static final int ROW = 12;
    /**
     * Plan sizes are in unscaled layout units; one leaf column takes NODE_WIDTH + NODE_GAP_X = 164
     * units, and each depth level takes NODE_HEIGHT + NODE_GAP_Y = 68.
     */
    private static final int PLAN_TOP = 46;
    private static final int NODE_WIDTH = 150;
    private static final int NODE_HEIGHT = 44;
    private static final int NODE_GAP_X = 14;
    private static final int NODE_GAP_Y = 24;
    /**
     * ARGB colours, all fully opaque.
     */
    private static final int PANEL = 0xFF111722;
    private static final int BORDER = 0xFF39465A;
    private static final int TEXT = 0xFFE7EDF7;
    private static final int MUTED = 0xFF9FA7B4;
    private static final int KNOWN = 0xFF8FD18F;
    private static final int FAVOURITE = 0xFFFFD966;

    /**
     * BROWSE shows the search box and catalog; PLAN shows the tree for target and hides the search
     * box.
     */
    enum Mode { BROWSE, PLAN }

    private final long seed;
    private final RuntimeRecipeIndex.Model model;
    private final GraphModel graph;
    private EditBox search;
    private String query = "";
    private Mode mode;
    private boolean helpHovered;
    /**
     * Item id of the plan; it may be blank, and a saved PLAN tab is only restored when it is not.
     */
    private String target;
    private final String rankMode;
    /**
     * Recipe choice for the root node only; deeper nodes keep their choice by path in
     * branchRecipes.
     */
    private int routeIndex;
    /**
     * Pan offset in screen pixels, added after scaling, so a drag moves the tree by exactly the
     * mouse distance at any zoom.
     */
    private double cameraX;
    private double cameraY;
    private double zoom;
    /**
     * Index of the first catalog row shown; renderBrowse clamps it to the filtered list every
     * frame.
     */
    private int catalogScroll;
    /**
     * Paths of expanded plan nodes; the root is "0", and a descendant's path starts with its
     * ancestor's path plus a dot, as nextRoute's prefix test relies on.
     */
    private final LinkedHashSet<String> expandedPaths = new LinkedHashSet<>();
    private final Map<String, String> branchSelections;
    /**
     * Recipe id chosen per non-root node path, kept in insertion order.
     */
    private final LinkedHashMap<String, String> branchRecipes = new LinkedHashMap<>();
    /** Clickable areas of the last frame. */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Any failure to load the runtime model propagates, so no screen exists without a model; saved
     * state is looked up by seed and the model's fingerprint.
     */
    public CodexScreen(long seed) throws Exception {
        super(Component.literal("Crafting Compass"));
        this.seed = seed;
        this.model = RuntimeModelCompat.load(seed);
        this.graph = new GraphModel(model);
        PlannerPersistence.State state = PlannerPersistence.load(seed, model.fingerprint());
        target = state.targetItemId();
        // A saved PLAN tab with a blank target falls back to BROWSE, since the tree needs an item.
        mode = "PLAN".equals(state.tab()) && !target.isBlank() ? Mode.PLAN : Mode.BROWSE;
        rankMode = state.rankMode();
        routeIndex = state.routeIndex();
        cameraX = state.cameraX();
        cameraY = state.cameraY();
        zoom = state.zoom();
        catalogScroll = state.catalogScroll();
        expandedPaths.addAll(state.expandedPaths());
        branchSelections = state.branchSelections();
        branchRecipes.putAll(state.branchRecipes());
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the search box is rebuilt to fit, at most 220 wide
        // and leaving 40 pixels of margin.
        ClientKnowledge262.initialize(seed, model);
        search = new EditBox(font, 10, 20, Math.min(220, width - 40), 16, Component.literal("Search"));
        search.setResponder(this::onSearch);
        // openPlan and Backspace toggle this visibility later.
        search.setVisible(mode == Mode.BROWSE);
        addRenderableWidget(search);
        Alpha27ScreenCompat.afterInit(this);
    }

    private void onSearch(String value) {
        // The responder can fire with an unchanged value; skipping it keeps the scroll position,
        // while a real change resets to the top because the filtered list changed.
        if (value.equals(query)) return;
        query = value;
        catalogScroll = 0;
    }

    @Override
    public void tick() {
        ClientKnowledge262.refresh(false);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only rectangles drawn in this frame may be clicked.
        hits.clear();
        graphics.fill(0, 0, width, height, 0xF00B0F16);
        graphics.text(font, title.getString(), 10, 6, TEXT, false);
        Set<String> known = ClientKnowledge262.known();
        if (mode == Mode.BROWSE) renderBrowse(graphics, mouseX, mouseY, known);
        else renderPlan(graphics, known);
        // The help button is a 14 by 12 box at the top right; helpHovered is recomputed every
        // frame from the mouse position.
        int helpX = width - 20;
        helpHovered = mouseX >= helpX && mouseX < helpX + 14 && mouseY >= 4 && mouseY < 16;
        graphics.fill(helpX, 4, helpX + 14, 16, PANEL);
        graphics.outline(helpX, 4, 14, 12, helpHovered ? TEXT : BORDER);
        graphics.centeredText(font, "?", helpX + 7, 6, TEXT);
        // When there is a latest discovery, a banner centred at the bottom shows it, with 8 pixels
        // of padding on each side.
        String discovery = ClientKnowledge262.latestDiscovery();
        if (discovery != null) {
            String banner = "Discovered: " + discovery;
            int bannerWidth = font.width(banner) + 16;
            graphics.fill((width - bannerWidth) / 2, height - 20, (width + bannerWidth) / 2, height - 6, PANEL);
            graphics.outline((width - bannerWidth) / 2, height - 20, bannerWidth, 14, FAVOURITE);
            graphics.centeredText(font, banner, width / 2, height - 17, FAVOURITE);
        }
        // Widgets such as the search box draw last, on top of the custom drawing.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Favourites first, then catalog order; a known swap shows what the item acts as. */
    private void renderBrowse(GuiGraphicsExtractor graphics, int mouseX, int mouseY, Set<String> known) {
        List<String> items = filteredCatalog();
        // Rows fitting between LIST_TOP and 24 pixels above the bottom, at least one; e.g. height
        // 240 gives (240 − 42 − 24) / 12 = 14 rows.
        int rows = Math.max(1, (height - LIST_TOP - 24) / ROW);
        // Keeps the last page full: with 30 items and 14 rows the scroll is at most 16; with fewer
        // items than rows, size − rows is negative and the outer max yields 0.
        catalogScroll = Math.max(0, Math.min(catalogScroll, items.size() - rows));
        graphics.text(font, items.size() + " items", width - 90, 24, MUTED, false);
        int rowWidth = width - 20;
        for (int i = 0; i < rows && catalogScroll + i < items.size(); i++) {
            String item = items.get(catalogScroll + i);
            int y = LIST_TOP + i * ROW;
            if (mouseX >= 10 && mouseX < 10 + rowWidth && mouseY >= y && mouseY < y + ROW) graphics.fill(10, y, 10 + rowWidth, y + ROW, 0xFF1B2331);
            boolean favourite = ClientKnowledge262.isFavorite(item);
            graphics.text(font, (favourite ? "★ " : "  ") + GraphModel.humanizeItem(item), 12, y + 2, favourite ? FAVOURITE : TEXT, false);
            String actsAs = model.actsAs().get(item);
            // The acts-as label only appears for items in known, so undiscovered swaps stay
            // hidden.
            if (actsAs != null && known.contains(item)) {
                graphics.text(font, "acts as " + GraphModel.humanizeItem(actsAs), 10 + rowWidth / 2, y + 2, KNOWN, false);
            }
            // A catalog row's hit has a null node, which mouseClicked treats as opening that
            // item's plan.
            hits.add(new Hit(10, y, rowWidth, ROW, item, null, false));
        }
    }

    /**
     * The trimmed, lower-cased query is matched as a substring of the raw id or the humanized
     * name; an empty query keeps every item. Favourites and the rest each keep catalog order
     * before being joined.
     */
    private List<String> filteredCatalog() {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<String> favourites = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (String item : model.catalog()) {
            if (!needle.isEmpty() && !item.toLowerCase(Locale.ROOT).contains(needle)
                    && !GraphModel.humanizeItem(item).toLowerCase(Locale.ROOT).contains(needle)) continue;
            (ClientKnowledge262.isFavorite(item) ? favourites : others).add(item);
        }
        favourites.addAll(others);
        return favourites;
    }

    /**
     * left is the layout x of this subtree's first leaf column; the node centre sits half its leaf
     * span to the right, over the middle of its children. Children draw before the node, so the
     * node's box covers connector ends. E.g. a root with two leaf children spans 328 units, left
     * −164, centre 0.
     */
    private void renderPlan(GraphModel.Node root, GuiGraphicsExtractor graphics, int depth, double left) {
        double center = left + leaves(root) * (NODE_WIDTH + NODE_GAP_X) / 2.0;
        // Left edge of the box: centre minus half a node width, scaled by zoom, then shifted to
        // screen centre plus the pan.
        int x = (int) Math.round(width / 2.0 + cameraX + (center - NODE_WIDTH / 2.0) * zoom);
        int y = (int) Math.round(PLAN_TOP + cameraY + depth * (NODE_HEIGHT + NODE_GAP_Y) * zoom);
        // Boxes stay at least 8 pixels even at the smallest zoom.
        int boxWidth = Math.max(8, (int) Math.round(NODE_WIDTH * zoom));
        int boxHeight = Math.max(8, (int) Math.round(NODE_HEIGHT * zoom));
        double childLeft = left;
        for (GraphModel.Node child : root.children()) {
            double childCenter = childLeft + leaves(child) * (NODE_WIDTH + NODE_GAP_X) / 2.0;
            int childX = (int) Math.round(width / 2.0 + cameraX + childCenter * zoom);
            // A one-pixel line along the bottom edge of this box, from its middle to the child's
            // centre x.
            graphics.fill(Math.min(x + boxWidth / 2, childX), y + boxHeight, Math.max(x + boxWidth / 2, childX) + 1, y + boxHeight + 1, BORDER);
            renderPlan(child, graphics, depth + 1, childLeft);
            // The next sibling starts after this child's whole leaf span.
            childLeft += leaves(child) * (NODE_WIDTH + NODE_GAP_X);
        }
        graphics.fill(x, y, x + boxWidth, y + boxHeight, PANEL);
        // Unknown nodes never get the favourite outline, so favourites reveal no hidden swap.
        graphics.outline(x, y, boxWidth, boxHeight, root.known() && ClientKnowledge262.isFavorite(root.item()) ? FAVOURITE : BORDER);
        String name = root.known() ? GraphModel.humanizeItem(root.item()) : "Unknown swap";
        // Only non-root nodes show a count, since the root is the target itself.
        graphics.text(font, depth == 0 ? name : root.count() + " × " + name, x + 4, y + 3, root.known() ? TEXT : MUTED, false);
        if (depth > 0) graphics.text(font, "needs " + names(root.conceptual()), x + 4, y + 13, MUTED, false);
        graphics.text(font, recipeLine(root), x + 4, y + 23, root.recipe() == null ? MUTED : KNOWN, false);
        // The recipe-line hit goes in before the whole-box hit, and mouseClicked takes the first
        // match, so a click on that line is seen as a recipe-line click.
        hits.add(new Hit(x, y + 21, boxWidth, 12, root.item(), root, true));
        hits.add(new Hit(x, y, boxWidth, boxHeight, root.item(), root, false));
    }

    private void renderPlan(GuiGraphicsExtractor graphics, Set<String> known) {
        // Rebuilt every frame from the current choices and known set, so toggles and discoveries
        // show on the next frame.
        GraphModel.Node root = graph.tree(target, routeIndex, expandedPaths, branchRecipes, known::contains);
        graphics.text(font, "Plan: " + GraphModel.humanizeItem(target) + "   (Backspace: search)", 10, 24, MUTED, false);
        // Starting left at minus half the leaf span puts the root centre at layout x 0, the middle
        // of the screen before panning.
        renderPlan(root, graphics, 0, -leaves(root) * (NODE_WIDTH + NODE_GAP_X) / 2.0);
    }

    /**
     * Any node counts at least one leaf, so each reserves a column; e.g. children with 1 and 3
     * leaves give their parent 4.
     */
    private static int leaves(GraphModel.Node node) {
        int count = 0;
        for (GraphModel.Node child : node.children()) count += leaves(child);
        return Math.max(1, count);
    }

    /**
     * Cycle comes first, then the two no-recipe cases; otherwise the line shows the expand marker,
     * the 1-based recipe number over the count and the station, e.g. "[+] recipe 2/3" followed by
     * the station.
     */
    private static String recipeLine(GraphModel.Node node) {
        if (node.cycle()) return "(already above: cycle)";
        if (node.recipe() == null) return node.known() ? "no recipe" : "discover to reveal";
        Object station = node.recipe().metadata().get("station");
        return (node.expanded() ? "[-] " : "[+] ") + "recipe " + (node.recipeIndex() + 1) + "/" + node.recipeCount() + " " + station;
    }

    /**
     * First item plus how many more; e.g. three items give the first name followed by " (+2)".
     */
    private static String names(List<String> items) {
        if (items.isEmpty()) return "nothing";
        String first = GraphModel.humanizeItem(items.get(0));
        return items.size() == 1 ? first : first + " (+" + (items.size() - 1) + ")";
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        for (Hit hit : hits) {
            if (!hit.contains(mouseX, mouseY)) continue;
            if (hasShiftDown()) {
                if (hit.item() != null) ClientKnowledge262.toggleFavorite(hit.item());
            } else if (hit.node() == null) {
                openPlan(hit.item());
            } else if (hit.recipeLine() && hit.node().recipeCount() > 1) {
                nextRoute(hit.node());
            } else if (hit.node().recipe() != null) {
                // remove returns false when the path was not expanded, so this single line
                // toggles.
                if (!expandedPaths.remove(hit.node().path())) expandedPaths.add(hit.node().path());
            }
            return true;
        }
        return false;
    }

    /**
     * Resets the view for a new target: root recipe 0, camera at the centre, only the root
     * expanded and no branch choices; zoom is kept.
     */
    private void openPlan(String item) {
        mode = Mode.PLAN;
        target = item;
        routeIndex = 0;
        cameraX = 0;
        cameraY = 0;
        expandedPaths.clear();
        expandedPaths.add("0");
        branchRecipes.clear();
        search.setVisible(false);
        // The hidden search box loses focus so typed keys stop reaching it.
        setFocused(null);
        // The rows just drawn no longer stand where they were clicked.
        hits.clear();
    }

    /** A new recipe at a node changes everything below it, so the choices under it are dropped. */
    private void nextRoute(GraphModel.Node node) {
        // Appending the dot keeps a sibling whose path merely starts with the same characters from
        // matching; only descendants lose their choices.
        String path = node.path();
        String below = path + ".";
        expandedPaths.removeIf(expanded -> expanded.startsWith(below));
        branchRecipes.keySet().removeIf(chosen -> chosen.startsWith(below));
        // Wraps with modulo; e.g. recipe index 2 of 3 moves to 0. Non-root nodes store the next
        // recipe by id.
        if (path.equals("0")) {
            routeIndex = (node.recipeIndex() + 1) % node.recipeCount();
        } else {
            branchRecipes.put(path, graph.recipesFor(node.item()).get((node.recipeIndex() + 1) % node.recipeCount()).id());
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags only pan in PLAN.
        if (mode != Mode.PLAN) return false;
        cameraX += dragX;
        cameraY += dragY;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY == 0) return false;
        // Each notch multiplies or divides zoom by 1.1 within 0.12 to 3.50, e.g. 1.0 → 1.1 → 1.21;
        // in BROWSE a notch moves three rows, and renderBrowse clamps the far end.
        if (mode == Mode.PLAN) zoom = Math.max(0.12, Math.min(3.50, zoom * (scrollY > 0 ? 1.1 : 1 / 1.1)));
        else catalogScroll = Math.max(0, catalogScroll - (int) Math.signum(scrollY) * 3);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_J || keyCode == GLFW.GLFW_KEY_ESCAPE) {
            Alpha27ScreenCompat.close(this);
            return true;
        }
        // In BROWSE, Backspace falls through so the search box can delete text.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && mode == Mode.PLAN) {
            mode = Mode.BROWSE;
            hits.clear();
            search.setVisible(true);
            Alpha27ScreenCompat.focusSearch(this);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // Browse is written as "SWAPS", which the constructor reads as not PLAN. Favourites pass
        // through a TreeSet, so they are saved in sorted order.
        PlannerPersistence.save(new PlannerPersistence.State(seed, model.fingerprint(), mode == Mode.PLAN ? "PLAN" : "SWAPS", target,
                rankMode, routeIndex, cameraX, cameraY, zoom, catalogScroll, List.copyOf(expandedPaths), branchSelections,
                new LinkedHashMap<>(branchRecipes), PlannerPersistence.CURRENT_LAYOUT_VERSION,
                List.copyOf(new TreeSet<>(ClientKnowledge262.favorites()))));
    }

    /** A catalog row (node null) or a plan node; recipeLine marks the node's recipe line. */
    private record Hit(int x, int y, int width, int height, String item, GraphModel.Node node, boolean recipeLine) {
        /**
         * Half-open on the right and bottom edges, matching the filled areas.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
