/*
 * Names a new parcel for a fixed set of selected chunks and hands the trimmed name to an
 * asynchronous create action. The chunks are copied at construction, and the screen shows how many
 * there are along with the request status. While the request runs, the field and button are
 * disabled. On success a chat line names the parcel and its chunk count and the screen returns to
 * its parent. On failure the controls unlock and the error shows in red. Completion is moved onto
 * the client thread before any widget changes.
 */
package dev.weldevel.journeymap;

import dev.weldevel.domain.ParcelChunk;
import dev.weldevel.domain.RegistryParcel;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class CreateParcelScreen extends Screen {
    private static final int CONTROL_WIDTH = 220;

    private final Screen parent;
    private final Set<ParcelChunk> chunks;
    /**
     * Receives only the name; here the chunk set is used just for the count shown on screen and in
     * the chat message.
     */
    private final Function<String, CompletableFuture<RegistryParcel>> createAction;
    private EditBox nameInput;
    private Button createButton;
    private Component status = Component.empty();

    CreateParcelScreen(
            Screen parent,
            Collection<ParcelChunk> chunks,
            Function<String, CompletableFuture<RegistryParcel>> createAction
    ) {
        super(Component.literal("Create parcel"));
        this.parent = parent;
        // An unmodifiable copy, so later changes to the caller's collection do not change the
        // count shown.
        this.chunks = Set.copyOf(chunks);
        this.createAction = createAction;
    }

    @Override
    protected void init() {
        int left = (width - CONTROL_WIDTH) / 2;
        // A resize runs init again, so the typed name and the lock of a pending request carry over.
        String typedName = nameInput == null ? "" : nameInput.getValue();
        boolean pending = nameInput != null && !nameInput.active;
        nameInput = new EditBox(font, left, height / 2 - 20, CONTROL_WIDTH, 20,
                Component.literal("Parcel name"));
        nameInput.setHint(Component.literal("Parcel name"));
        nameInput.setMaxLength(64);
        nameInput.setResponder(name -> createButton.active = !name.trim().isEmpty());
        addRenderableWidget(nameInput);

        createButton = addRenderableWidget(Button.builder(Component.literal("Create and add chunk"),
                button -> create()).bounds(left, height / 2 + 8, CONTROL_WIDTH, 20).build());
        // The name is restored only after createButton exists, since setting it fires the
        // responder that writes createButton.active.
        nameInput.setValue(typedName);
        nameInput.active = !pending;
        // The button starts disabled while the name field is empty or a request is pending.
        createButton.active = !pending && !typedName.isBlank();
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(left, height / 2 + 36, CONTROL_WIDTH, 20).build());
        setInitialFocus(nameInput);
    }

    private void create() {
        var name = nameInput.getValue().trim();
        if (name.isEmpty()) {
            return;
        }
        // Locking both controls stops a second request from a repeated click until this one
        // completes.
        nameInput.active = false;
        createButton.active = false;
        status = Component.literal("Creating parcel...");
        // whenComplete may run on any thread, so the handler goes through minecraft.execute before
        // touching screens or widgets.
        createAction.apply(name).whenComplete((parcel, error) -> minecraft.execute(() -> {
            if (error == null) {
                if (minecraft.player != null) {
                    // One chunk reads "Created parcel Farm with 1 chunk."; three read "with 3
                    // chunks.".
                    minecraft.player.sendSystemMessage(Component.literal("Created parcel " + parcel.name()
                            + " with " + chunks.size() + " chunk" + (chunks.size() == 1 ? "" : "s") + "."));
                }
                // Return to the parent only if this screen is still showing, so a screen opened in
                // the meantime stays.
                if (minecraft.screen == this) {
                    minecraft.setScreen(parent);
                }
                return;
            }
            // After a failure the controls unlock, so the user can change the name and retry.
            nameInput.active = true;
            createButton.active = true;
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
        // The title sits 62 pixels above center and the chunk count 48 above, both above the name
        // field at 20 above center.
        graphics.centeredText(font, title, width / 2, height / 2 - 62, 0xFFFFFFFF);
        graphics.centeredText(font,
                Component.literal(chunks.size() + " selected chunk" + (chunks.size() == 1 ? "" : "s")),
                width / 2, height / 2 - 48, 0xFFA0A0A0);
        graphics.centeredText(font, status, width / 2, height / 2 + 64, 0xFFFF8080);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private static String errorMessage(Throwable error) {
        // Unwraps a CompletionException to show the real cause and falls back to the class name
        // when there is no message.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }
}
