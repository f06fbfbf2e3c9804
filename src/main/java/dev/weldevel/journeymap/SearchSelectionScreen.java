/*
 * Shows a searchable pick list over a parent screen and hands the chosen item to a callback. init
 * lays out a search box, six result buttons and a cancel button, then filters by the initial
 * query. Each edit of the search box reruns filter, which rebuilds filteredItems and relabels or
 * hides the buttons. A result button keeps only its slot index and reads filteredItems when
 * clicked, so it always acts on the list that filter last produced. Choosing an item or cancelling
 * returns to the parent screen.
 */
package dev.weldevel.journeymap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class SearchSelectionScreen<T> extends Screen {
    private static final int CONTROL_WIDTH = 240;
    private static final int RESULT_COUNT = 6;

    private final Screen parent;
    private final List<T> items;
    private final Function<T, String> label;
    private final Consumer<T> selection;
    private final String initialQuery;
    /**
     * Rebuilt on each init; filter walks these slots by index, so slot i always shows entry i of
     * filteredItems.
     */
    private final List<Button> resultButtons = new ArrayList<>();

    /**
     * Empty until the first filter call, then holds at most RESULT_COUNT items sorted by label.
     */
    private List<T> filteredItems = List.of();

    SearchSelectionScreen(
            Screen parent,
            Component title,
            List<T> items,
            Function<T, String> label,
            Consumer<T> selection
    ) {
        this(parent, title, items, label, selection, "");
    }

    SearchSelectionScreen(
            Screen parent,
            Component title,
            List<T> items,
            Function<T, String> label,
            Consumer<T> selection,
            String initialQuery
    ) {
        super(title);
        this.parent = parent;
        // Copied so later changes to the caller's list do not alter the results; List.copyOf
        // throws if any item is null.
        this.items = List.copyOf(items);
        this.label = label;
        this.selection = selection;
        this.initialQuery = initialQuery;
    }

    @Override
    protected void init() {
        int left = (this.width - CONTROL_WIDTH) / 2;
        // Keeps the search box at least 42 pixels down, below the title; with a height of 240 the
        // title sits at 20 and the box at 42.
        int top = Math.max(42, this.height / 2 - 100);
        EditBox search = new EditBox(this.font, left, top, CONTROL_WIDTH, 20, Component.literal("Search"));
        search.setHint(Component.literal("Search..."));
        search.setResponder(this::filter);
        this.addRenderableWidget(search);

        // A resize runs init again and rebuilds the widgets, so the old buttons are dropped here
        // and filter only updates the current ones.
        resultButtons.clear();
        for (int index = 0; index < RESULT_COUNT; index++) {
            // A per-iteration copy for the lambda, since the loop variable itself is not
            // effectively final.
            int resultIndex = index;
            Button button = this.addRenderableWidget(Button.builder(
                    Component.empty(),
                    ignored -> select(resultIndex)
            ).bounds(left, top + 26 + index * 22, CONTROL_WIDTH, 20).build());
            resultButtons.add(button);
        }

        this.addRenderableWidget(Button.builder(
                CommonComponents.GUI_CANCEL,
                ignored -> this.onClose()
        ).bounds(left, top + 26 + RESULT_COUNT * 22, CONTROL_WIDTH, 20).build());

        search.setValue(initialQuery);
        // Called directly so the buttons match the initial query before the first frame, whether
        // or not setValue notifies the responder.
        filter(initialQuery);
        this.setInitialFocus(search);
    }

    private void filter(String query) {
        // Trimmed and folded with Locale.ROOT, so " Oak " matches the label "oak tree"; an empty
        // query matches every item.
        String normalizedQuery = query.trim().toLowerCase(Locale.ROOT);
        // Matches are sorted before the limit, so with ten matches only the first six in
        // case-insensitive order get a button, and the rest appear once the query narrows.
        filteredItems = items.stream()
                .filter(item -> label.apply(item).toLowerCase(Locale.ROOT).contains(normalizedQuery))
                .sorted((left, right) -> String.CASE_INSENSITIVE_ORDER.compare(label.apply(left), label.apply(right)))
                .limit(RESULT_COUNT)
                .toList();
        for (int index = 0; index < resultButtons.size(); index++) {
            Button button = resultButtons.get(index);
            // Slots beyond the match count are hidden so they cannot be clicked.
            button.visible = index < filteredItems.size();
            if (button.visible) {
                button.setMessage(Component.literal(label.apply(filteredItems.get(index))));
            }
        }
    }

    private void select(int index) {
        // Ignores a click on a slot that has no current match.
        if (index < filteredItems.size()) {
            // The parent is restored before the callback runs, so a screen that the callback opens
            // is not replaced afterwards.
            this.minecraft.setScreen(parent);
            selection.accept(filteredItems.get(index));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, Math.max(20, this.height / 2 - 122), 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }
}
