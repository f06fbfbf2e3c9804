/*
 * Collects one line of text, passes the trimmed value to an asynchronous action and returns to the
 * parent screen when it succeeds. submit locks the text box and submit button and shows a saving
 * status while the future runs. The completion handler moves back to the client thread, where it
 * either posts the returned message and closes, or unlocks the controls and shows the error.
 * input.active doubles as the pending flag that init reads back after a resize.
 */
package dev.weldevel.journeymap;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class TextInputScreen extends Screen {
    private static final int CONTROL_WIDTH = 240;

    private final Screen parent;
    private final String hint;
    private final String submitLabel;
    private final String initialValue;
    /**
     * Receives the trimmed, non-blank text; the future's value is the chat message shown on
     * success.
     */
    private final Function<String, CompletableFuture<String>> action;

    private EditBox input;
    private Button submitButton;
    /**
     * Not reset by init, so a resize keeps the last status; drawn below the cancel button.
     */
    private Component status = Component.empty();

    TextInputScreen(
            Screen parent,
            Component title,
            String hint,
            String submitLabel,
            Function<String, CompletableFuture<String>> action
    ) {
        this(parent, title, hint, submitLabel, "", action);
    }

    TextInputScreen(
            Screen parent,
            Component title,
            String hint,
            String submitLabel,
            String initialValue,
            Function<String, CompletableFuture<String>> action
    ) {
        super(title);
        this.parent = parent;
        this.hint = hint;
        this.submitLabel = submitLabel;
        this.initialValue = initialValue;
        this.action = action;
    }

    @Override
    protected void init() {
        int left = (this.width - CONTROL_WIDTH) / 2;
        // A resize runs init again, so the typed text and the lock of a pending request carry over.
        String typedValue = input == null ? initialValue : input.getValue();
        // input is null on the first init, so nothing can be pending yet.
        boolean pending = input != null && !input.active;
        input = new EditBox(this.font, left, this.height / 2 - 20, CONTROL_WIDTH, 20, Component.literal(hint));
        input.setHint(Component.literal(hint));
        input.setMaxLength(256);
        // Runs on each edit and reads submitButton, which is assigned only below, so the box gets
        // its value only after the button is built.
        input.setResponder(value -> submitButton.active = !value.trim().isEmpty());
        this.addRenderableWidget(input);

        submitButton = this.addRenderableWidget(Button.builder(
                Component.literal(submitLabel),
                ignored -> submit()
        ).bounds(left, this.height / 2 + 8, CONTROL_WIDTH, 20).build());
        input.setValue(typedValue);
        // Set after setValue so the restored lock wins over any state the responder set;
        // whitespace such as "  " leaves submit disabled.
        input.active = !pending;
        submitButton.active = !pending && !typedValue.isBlank();

        this.addRenderableWidget(Button.builder(
                CommonComponents.GUI_CANCEL,
                ignored -> this.onClose()
        ).bounds(left, this.height / 2 + 36, CONTROL_WIDTH, 20).build());
        this.setInitialFocus(input);
    }

    private void submit() {
        String value = input.getValue().trim();
        // Blank or whitespace-only text starts no request.
        if (value.isEmpty()) {
            return;
        }

        // Locked before the action runs so a second click cannot start another request while this
        // one is pending.
        input.active = false;
        submitButton.active = false;
        status = Component.literal("Saving...");

        CompletableFuture<String> result;
        try {
            result = action.apply(value);
        } catch (RuntimeException exception) {
            result = CompletableFuture.failedFuture(exception);
        }

        // whenComplete may run on whichever thread completes the future; execute moves widget and
        // screen changes onto the client thread.
        result.whenComplete((message, error) -> minecraft.execute(() -> {
            if (error == null) {
                // With no player present the message is dropped, but the screen still closes, unless
                // another screen has replaced it meanwhile.
                if (minecraft.player != null) {
                    minecraft.player.sendSystemMessage(Component.literal(message));
                }
                if (minecraft.screen == this) {
                    minecraft.setScreen(parent);
                }
                return;
            }

            // On failure the controls unlock and the error stays in status until the next attempt
            // or close.
            input.active = true;
            submitButton.active = true;
            status = Component.literal("Error: " + errorMessage(error));
        }));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, this.height / 2 - 54, 0xFFFFFFFF);
        graphics.centeredText(this.font, status, this.width / 2, this.height / 2 + 64, 0xFFFF8080);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }

    /**
     * Failures from a dependent future arrive wrapped in CompletionException, so the cause is
     * unwrapped; an IllegalStateException with no message shows as "Error: IllegalStateException".
     */
    private static String errorMessage(Throwable error) {
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause()
                : error;
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }
}
