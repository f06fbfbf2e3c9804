/*
 * Collects one line of text, asks for confirmation in a ConfirmScreen, then passes the trimmed
 * text to an asynchronous action. While the action runs, the input and submit button stay
 * disabled. On success the action's message goes to the player's chat and the screen returns to
 * its parent. On failure the controls unlock and the error shows as red status text. Completion is
 * moved onto the client thread through minecraft.execute before any widget changes, and the
 * confirmation wording always describes a registry import, whatever title is passed.
 */
package dev.weldevel.journeymap;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class ConfirmedTextInputScreen extends Screen {
    private static final int CONTROL_WIDTH = 240;

    private final Screen parent;
    private final String hint;
    private final String submitLabel;
    /**
     * Receives the trimmed, non-empty text; the future's value is the message shown on success.
     */
    private final Function<String, CompletableFuture<String>> action;
    private EditBox input;
    private Button submitButton;
    private Component status = Component.empty();
    /**
     * Survives the trip through the ConfirmScreen and any resize, because init rebuilds the
     * EditBox from it.
     */
    private String pendingValue = "";

    ConfirmedTextInputScreen(
            Screen parent,
            Component title,
            String hint,
            String submitLabel,
            Function<String, CompletableFuture<String>> action
    ) {
        super(title);
        this.parent = parent;
        this.hint = hint;
        this.submitLabel = submitLabel;
        this.action = action;
    }

    @Override
    protected void init() {
        int left = (width - CONTROL_WIDTH) / 2;
        // A resize while the import is pending keeps the controls locked.
        boolean pending = input != null && !input.active;
        input = new EditBox(font, left, height / 2 - 20, CONTROL_WIDTH, 20, Component.literal(hint));
        input.setHint(Component.literal(hint));
        input.setMaxLength(1024);
        // The value is restored before the responder is attached, because the responder writes
        // submitButton.active and submitButton is still null on the first init.
        input.setValue(pendingValue);
        input.setResponder(value -> submitButton.active = !value.trim().isEmpty());
        addRenderableWidget(input);

        submitButton = addRenderableWidget(Button.builder(Component.literal(submitLabel), button -> confirm())
                .bounds(left, height / 2 + 8, CONTROL_WIDTH, 20)
                .build());
        // Set directly because no responder fired for the restored value; it stays off while a
        // request is pending.
        submitButton.active = !pending && !pendingValue.isBlank();
        input.active = !pending;
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(left, height / 2 + 36, CONTROL_WIDTH, 20)
                .build());

        setInitialFocus(input);
    }

    private void confirm() {
        // The trimmed text is kept so that it can be restored when this screen comes back after
        // the confirmation.
        pendingValue = input.getValue().trim();
        if (pendingValue.isEmpty()) {
            return;
        }
        minecraft.setScreen(new ConfirmScreen(
                confirmed -> {
                    // Reopening this screen runs init again, which restores the text; execute must
                    // come after that so it disables the widgets just rebuilt. Cancelling also
                    // lands here with the text kept.
                    minecraft.setScreen(this);
                    if (confirmed) {
                        execute();
                    }
                },
                Component.literal("Import land registry database?"),
                Component.literal("Current registry data will be replaced after an automatic backup.")
        ));
    }

    private void execute() {
        input.active = false;
        submitButton.active = false;
        status = Component.literal("Importing...");

        CompletableFuture<String> result;
        try {
            // A synchronous throw becomes a failed future, so it takes the same error path as an
            // asynchronous failure.
            result = action.apply(pendingValue);
        } catch (RuntimeException exception) {
            result = CompletableFuture.failedFuture(exception);
        }

        result.whenComplete((message, error) -> minecraft.execute(() -> {
            if (error == null) {
                if (minecraft.player != null) {
                    minecraft.player.sendSystemMessage(Component.literal(message));
                }
                // If the user has moved to another screen meanwhile, that screen is left alone;
                // the chat message is still sent.
                if (minecraft.screen == this) {
                    minecraft.setScreen(parent);
                }
                return;
            }
            // The controls unlock so the user can edit the text and try again.
            input.active = true;
            submitButton.active = true;
            status = Component.literal("Error: " + errorMessage(error));
        }));
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, height / 2 - 54, 0xFFFFFFFF);
        graphics.centeredText(font, status, width / 2, height / 2 + 64, 0xFFFF8080);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private static String errorMessage(Throwable error) {
        // Unwraps a CompletionException to show the real cause; when the cause has no message, its
        // class name is shown instead, such as "NullPointerException".
        Throwable cause = error instanceof CompletionException
                && error.getCause() != null ? error.getCause() : error;
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }
}
