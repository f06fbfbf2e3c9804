/*
 * Draws land-registry parcels as polygon overlays on the JourneyMap fullscreen map and adds a
 * popup menu for editing parcels, groups, owners, chunks and the database file. When mapping
 * starts, a RegistrySession is opened in the world's JourneyMap data folder. Every parcel list the
 * session delivers goes through refreshOverlays, which caches it in currentParcels and replaces
 * the drawn polygons. Menu items open search, text-input or confirm screens whose callbacks start
 * session futures. Each future's result is passed back through Minecraft.execute before it touches
 * plugin state or sends a chat message. When mapping stops, overlays, selection and cached data
 * are cleared and the runtime is closed. A toggle button switches left-clicks on the map into
 * multi-chunk selection, and the selected chunks feed the chunk, parcel-creation and removal
 * actions.
 */
package dev.weldevel.journeymap;

import dev.weldevel.LandRegistryClient;
import dev.weldevel.config.LandRegistryConfig;
import dev.weldevel.domain.ParcelChunk;
import dev.weldevel.domain.ParcelColor;
import dev.weldevel.domain.RegistryOwner;
import dev.weldevel.domain.RegistryParcel;
import dev.weldevel.domain.RegistryParcelGroup;
import dev.weldevel.service.RegistryRuntime;
import dev.weldevel.service.RegistrySession;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.DisplayType;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.FullscreenDisplayEvent;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.client.event.PopupMenuEvent;
import journeymap.api.v2.client.fullscreen.IThemeButton;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.model.MapPolygonWithHoles;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.model.TextProperties;
import journeymap.api.v2.client.util.PolygonHelper;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.event.ClientEventRegistry;
import journeymap.api.v2.common.event.FullscreenEventRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Client plugin found through the JourneyMap annotation. All mutable fields below are read and
 * written from event handlers and from callbacks re-posted with Minecraft.execute, so state
 * changes happen on the client thread.
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public final class LandRegistryJourneyMapPlugin implements IClientPlugin {
    /**
     * The same JourneyMap theme icon is used for both toggle buttons added in onAddonButtons.
     */
    private static final Identifier PARCEL_BUTTON_ICON = Identifier.fromNamespaceAndPath("journeymap", "theme/flat/icon/layers.png");
    /**
     * Assigned in initialize. Every handler calls into it without a null check, so JourneyMap must
     * call initialize before any subscribed event fires.
     */
    private IClientAPI api;
    /**
     * Null whenever no world is being mapped. It is set only in onMappingStarted after a data path
     * is available, and cleared on any other mapping stage. findParcel, withSessionAndChunk,
     * refreshOverlays and refreshSelectionOverlays check it before building chunk keys.
     */
    private ResourceKey<Level> mappedDimension;
    /**
     * Immutable copy of the most recent parcel list. Listing, clicked-parcel lookup, selection
     * screens and redraws after a config change or button toggle all read it instead of querying
     * the session.
     */
    private List<RegistryParcel> currentParcels = List.of();
    /**
     * Overlays currently shown for parcels. The list is replaced as a whole, so removing every
     * element of it removes exactly the parcel polygons this plugin drew.
     */
    private List<PolygonOverlay> displayedOverlays = List.of();
    /**
     * Kept apart from displayedOverlays so that redrawing parcels never removes the yellow
     * selection highlights, and the reverse.
     */
    private List<PolygonOverlay> selectionOverlays = List.of();
    /**
     * Chunks picked by left-clicking in selection mode. Clicks add and remove entries through
     * toggle.
     */
    private final ChunkSelection chunkSelection = new ChunkSelection();
    /**
     * Starts true and is not reset when mapping stops, so a hidden parcel layer stays hidden for
     * the next mapped world.
     */
    private boolean parcelDisplaysEnabled = true;
    /**
     * Reset to false when mapping stops, so selection mode never carries over into another world.
     */
    private boolean chunkSelectionEnabled;
    /**
     * Null until JourneyMap raises the addon-button event, and again after mapping stops.
     * updateSelectionButton checks for null before using it.
     */
    private IThemeButton chunkSelectionButton;

    @Override
    public void initialize(IClientAPI api) {
        // Stored before subscribing, because the handlers registered below use api as soon as
        // their events arrive.
        this.api = api;
        ClientEventRegistry.MAPPING_EVENT.subscribe(LandRegistryClient.MOD_ID, this::onMappingEvent);
        FullscreenEventRegistry.ADDON_BUTTON_DISPLAY_EVENT.subscribe(LandRegistryClient.MOD_ID, this::onAddonButtons);
        FullscreenEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.subscribe(LandRegistryClient.MOD_ID, this::onFullscreenMapClick);
        FullscreenEventRegistry.FULLSCREEN_POPUP_MENU_EVENT.subscribe(LandRegistryClient.MOD_ID, this::onFullscreenPopupMenu);
        // A config change can alter border thickness or default opacity but not parcel data. The
        // listener therefore redraws the cached parcels, and posts the work through execute so it
        // runs on the client thread.
        LandRegistryConfig.addListener(() -> Minecraft.getInstance().execute(() -> refreshOverlays(currentParcels)));
        LandRegistryClient.LOGGER.info("JourneyMap API connected");
    }

    @Override
    public String getModId() {
        return LandRegistryClient.MOD_ID;
    }

    /**
     * Only MAPPING_STARTED opens the registry. Every other stage is treated as a stop. All
     * overlays tagged with the mod id are removed first, then the field lists are reset, so no
     * list keeps references to overlays that are already gone.
     */
    private void onMappingEvent(MappingEvent event) {
        if (event.getStage() == MappingEvent.Stage.MAPPING_STARTED) {
            onMappingStarted(event);
            return;
        }
        api.removeAll(LandRegistryClient.MOD_ID);
        mappedDimension = null;
        currentParcels = List.of();
        displayedOverlays = List.of();
        selectionOverlays = List.of();
        chunkSelection.clear();
        chunkSelectionEnabled = false;
        chunkSelectionButton = null;
        // Closed after local state is cleared. Callbacks still pending from the old session check
        // RegistryRuntime.isCurrent and drop their results.
        RegistryRuntime.close();
        LandRegistryClient.LOGGER.info("JourneyMap mapping stopped");
    }

    /**
     * Runs whenever JourneyMap builds the fullscreen button bar. Both buttons start in the state
     * held by the fields, and chunkSelectionButton is replaced so tooltip updates go to the newest
     * button. The redraw is deferred through execute rather than run during button construction.
     */
    private void onAddonButtons(FullscreenDisplayEvent.AddonButtonDisplayEvent event) {
        IThemeButton button = event.getThemeButtonDisplay().addThemeToggleButton("Parcels On", "Parcels Off", PARCEL_BUTTON_ICON, parcelDisplaysEnabled, this::toggleParcelDisplays);
        button.setTooltip("Toggle parcel displays");
        chunkSelectionButton = event.getThemeButtonDisplay().addThemeToggleButton("Select Chunks", "Selecting Chunks", PARCEL_BUTTON_ICON, chunkSelectionEnabled, this::toggleChunkSelection);
        updateSelectionButton();
        Minecraft.getInstance().execute(() -> refreshOverlays(currentParcels));
    }

    /**
     * The button is flipped first and its new state is then read back. Boolean.TRUE.equals treats
     * a null toggled value as off. Turning off clears the parcel overlays through refreshOverlays,
     * and turning on redraws them from currentParcels.
     */
    private void toggleParcelDisplays(IThemeButton button) {
        button.toggle();
        parcelDisplaysEnabled = Boolean.TRUE.equals(button.getToggled());
        refreshOverlays(currentParcels);
    }

    /**
     * Turning selection off also empties the selection, which refreshes the tooltip and removes
     * the highlights. Turning it on only refreshes the tooltip hint.
     */
    private void toggleChunkSelection(IThemeButton button) {
        button.toggle();
        chunkSelectionEnabled = Boolean.TRUE.equals(button.getToggled());
        if (chunkSelectionEnabled) {
            updateSelectionButton();
        } else {
            clearChunkSelection();
        }
    }

    /**
     * Acts only on the PRE stage of a left click (button 0) while selection mode is on. Cancelling
     * the event keeps the map from handling the click itself.
     */
    private void onFullscreenMapClick(FullscreenMapEvent.ClickEvent event) {
        if (!chunkSelectionEnabled || event.getStage() != FullscreenMapEvent.Stage.PRE || event.getButton() != 0) {
            return;
        }
        event.cancel();
        // floorDiv rounds toward negative infinity, so block x = -1 maps to chunk -1, where plain
        // division would give 0, and x = 31 maps to chunk 1. The dimension comes from the clicked
        // level, not from mappedDimension.
        ParcelChunk chunk = new ParcelChunk(event.getLevel().identifier().toString(), Math.floorDiv(event.getLocation().getX(), 16), Math.floorDiv(event.getLocation().getZ(), 16));
        chunkSelection.toggle(chunk);
        updateSelectionButton();
        refreshSelectionOverlays();
    }

    /**
     * The first tooltip line says how to use the mode, and the second shows the live count, for
     * example "3 chunks selected".
     */
    private void updateSelectionButton() {
        if (chunkSelectionButton != null) {
            chunkSelectionButton.setTooltip(chunkSelectionEnabled ? "Left-click chunks to toggle selection" : "Enable multi-chunk selection", chunkSelection.size() + " chunks selected");
        }
    }

    /**
     * The whole "Land Registry" submenu is rebuilt each time the fullscreen popup opens. Every
     * item receives the clicked block position. Most items pick a target parcel or group through a
     * search screen pre-filled from the clicked chunk, then either ask for text or run a mutation
     * at once, and report the outcome in chat.
     */
    private void onFullscreenPopupMenu(PopupMenuEvent.FullscreenPopupMenuEvent event) {
        ModPopupMenu menu = event.getPopupMenu().createSubItemList("Land Registry");
        ModPopupMenu parcels = menu.createSubItemList("Parcels");
        parcels.addMenuItem("List parcels", ignored -> listParcels());
        parcels.addMenuItem("Parcel information at chunk", this::showParcelInformation);
        parcels.addMenuItem("Find parcel information...", location -> openParcelSelection("Parcel information", location, this::showParcelInformation));
        parcels.addMenuItem("Create parcel for chunk...", this::openCreateParcelScreen);
        // Rename opens the text input pre-filled with the current name. The session call sits
        // inside withSession, so an unavailable registry becomes a failed future instead of an
        // exception thrown out of the screen callback.
        parcels.addMenuItem("Rename parcel...", location -> openParcelSelection("Rename parcel", location, parcel ->
                openTextInput("Rename " + parcel.name(), "Parcel name", "Rename", parcel.name(), value -> withSession(() ->
                        currentSession().renameParcel(parcel.name(), value).thenApply(renamed -> "Renamed parcel to " + renamed.name() + ".")))));
        parcels.addMenuItem("Delete parcel at chunk...", this::confirmDeleteParcel);
        parcels.addMenuItem("Delete parcel...", location -> openParcelSelection("Delete parcel", location, this::confirmDeleteParcel));
        addGroupMenu(menu);
        ModPopupMenu chunks = menu.createSubItemList("Chunks");
        // The chunks to add are computed when the parcel is chosen. The current selection wins,
        // and the clicked chunk is used only when the selection is empty.
        chunks.addMenuItem("Add chunk to parcel...", location -> openParcelSelection("Add chunks to parcel", location, parcel ->
                addChunksToParcel(parcel.name(), selectedOrClicked(location))));
        // Uses the same selection-or-click rule. On success, runSelectionMutation reports the
        // removed count and clears the selection.
        chunks.addMenuItem("Remove selected chunks", location -> removeChunks(selectedOrClicked(location)));
        chunks.addMenuItem("Clear selection", location -> clearChunkSelection());
        ModPopupMenu owners = menu.createSubItemList("Owners");
        owners.addMenuItem("List owners", ignored -> listOwners());
        // The owner name typed into the text input is passed to the session unchanged, and the
        // reply names the owner returned by the session.
        owners.addMenuItem("Create owner...", location -> openTextInput("Create owner", "Owner name", "Create", value -> withSession(() ->
                currentSession().createOwner(value).thenApply(owner -> "Created owner " + owner.name() + "."))));
        owners.addMenuItem("Set owner...", location -> openParcelSelection("Select parcel", location, this::openOwnerSelection));
        owners.addMenuItem("Reset owner...", location -> openParcelSelection("Reset owner", location, parcel ->
                runMutation(currentSession().resetOwner(parcel.name()), updated -> "Reset owner for " + updated.name() + ".")));
        ModPopupMenu uses = menu.createSubItemList("Land use");
        uses.addMenuItem("Set land use...", location -> openParcelTextAction("Set land use", "Land use", "Save", location, (session, parcel, value) ->
                session.updateLandUse(parcel.name(), value).thenApply(updated -> "Set " + updated.name() + " land use to " + updated.landUse() + ".")));
        uses.addMenuItem("Reset land use...", location -> openParcelSelection("Reset land use", location, parcel ->
                runMutation(currentSession().resetLandUse(parcel.name()), updated -> "Reset " + updated.name() + " land use.")));
        ModPopupMenu descriptions = menu.createSubItemList("Description");
        descriptions.addMenuItem("Set description...", location -> openParcelTextAction("Set description", "Description", "Save", location,
                (session, parcel, value) -> session.updateDescription(parcel.name(), value).thenApply(updated -> "Set description for " + updated.name() + ".")));
        descriptions.addMenuItem("Reset description...", location -> openParcelSelection("Reset description", location, parcel ->
                runMutation(currentSession().resetDescription(parcel.name()), updated -> "Reset description for " + updated.name() + ".")));
        ModPopupMenu colors = menu.createSubItemList("Color");
        // parseColor runs inside the withSession supplier set up by openParcelTextAction. If
        // parsing throws a RuntimeException, the text screen receives a failed future. The message
        // echoes the color the session stored, formatted by toHex.
        colors.addMenuItem("Set color...", location -> openParcelTextAction("Set color", "RRGGBB or RRGGBBAA", "Save", location, (session, parcel, value) ->
                session.updateColor(parcel.name(), parseColor(value)).thenApply(updated -> "Set " + updated.name() + " color to #" + updated.parcelColor().toHex() + ".")));
        colors.addMenuItem("Reset color...", location -> openParcelSelection("Reset color", location, parcel ->
                runMutation(currentSession().resetColor(parcel.name()), updated -> "Reset " + updated.name() + " color.")));
        // The new flag is the inverse of the auto-color value on the cached parcel at the moment
        // it is chosen, and the message is worded from that same value.
        colors.addMenuItem("Toggle auto-color...", location -> openParcelSelection("Toggle auto-color", location, parcel -> {
            boolean enabled = !parcel.autoColor();
            runMutation(currentSession().setAutoColor(parcel.name(), enabled), updated -> (enabled ? "Enabled" : "Disabled") + " auto-color for " + updated.name() + ".");
        }));
        ModPopupMenu tags = menu.createSubItemList("Tags");
        tags.addMenuItem("Add tag...", location -> openParcelTextAction("Add tag", "Tag", "Add", location, (session, parcel, value) ->
                session.addTag(parcel.name(), value).thenApply(updated -> "Added tag to " + updated.name() + ".")));
        tags.addMenuItem("Remove tag...", location -> openParcelTextAction("Remove tag", "Tag", "Remove", location, (session, parcel, value) ->
                session.removeTag(parcel.name(), value).thenApply(updated -> "Removed tag from " + updated.name() + ".")));
        tags.addMenuItem("Clear tags...", location -> openParcelSelection("Clear tags", location, parcel ->
                runMutation(currentSession().resetTags(parcel.name()), updated -> "Cleared tags for " + updated.name() + ".")));
        menu.addMenuItem("Reset all parcel metadata...", location -> openParcelSelection("Reset parcel metadata", location, parcel ->
                runMutation(currentSession().resetMetadata(parcel.name()), updated -> "Reset metadata for " + updated.name() + ".")));
        ModPopupMenu database = menu.createSubItemList("Database");
        // The typed path is resolved against the game directory unless it is absolute. Resolution
        // happens inside withSession, so an invalid path also becomes a failed future.
        database.addMenuItem("Export database...", location -> openTextInput("Export land registry database", "File path", "Export", value ->
                withSession(() -> currentSession().exportDatabase(resolveDatabasePath(value))
                        .thenApply(path -> "Exported land registry database to " + path + "."))));
        // Import goes through a confirmation screen first, because the session replaces the
        // current database.
        database.addMenuItem("Import database...", ignored -> openConfirmedImport());
    }

    /**
     * Builds the Groups submenu. Group-wide mutations return the number of parcels they touched,
     * and runGroupMutation or groupUpdateMessage turn that number into the chat message.
     */
    private void addGroupMenu(ModPopupMenu menu) {
        ModPopupMenu groups = menu.createSubItemList("Groups");
        groups.addMenuItem("List groups", ignored -> listGroups());
        groups.addMenuItem("Group information...", location -> openGroupSelection("Group information", location, this::showGroupInformation));
        groups.addMenuItem("Create group...", location -> openTextInput("Create parcel group", "Group name", "Create", value -> withSession(() ->
                currentSession().createGroup(value).thenApply(group -> "Created parcel group " + group.name() + "."))));
        groups.addMenuItem("Rename group...", location -> openGroupSelection("Rename parcel group", location, group ->
                openTextInput("Rename " + group.name(), "Group name", "Rename", group.name(), value -> withSession(() ->
                        currentSession().renameGroup(group.name(), value).thenApply(renamed -> "Renamed parcel group to " + renamed.name() + ".")))));
        groups.addMenuItem("Delete group...", location -> openGroupSelection("Delete parcel group", location, this::confirmDeleteGroup));

        ModPopupMenu membership = groups.createSubItemList("Membership");
        // Two chained searches: first a group, then any cached parcel. Both screens share the same
        // clicked location for their initial query.
        membership.addMenuItem("Add parcel...", location -> openGroupSelection("Select group", location, group ->
                openParcelSelection("Add parcel to " + group.name(), location, parcel ->
                        runMutation(currentSession().addParcelToGroup(group.name(), parcel.name()),
                                updated -> "Added " + parcel.name() + " to " + updated.name() + "."))));
        // Unlike the add item, the second search lists only the group's own parcels, loaded from
        // the session by openGroupParcelSelection.
        membership.addMenuItem("Remove parcel...", location -> openGroupSelection("Select group", location, group ->
                openGroupParcelSelection(group, "Remove parcel from " + group.name(), location, parcel ->
                        runMutation(currentSession().removeParcelFromGroup(group.name(), parcel.name()),
                                updated -> "Removed " + parcel.name() + " from " + updated.name() + "."))));

        ModPopupMenu owners = groups.createSubItemList("Owner");
        owners.addMenuItem("Set owner...", location -> openGroupSelection("Select group", location, this::openGroupOwnerSelection));
        owners.addMenuItem("Reset owner...", location -> openGroupSelection("Reset group owner", location, group ->
                runGroupMutation(currentSession().resetGroupOwner(group.name()), "Reset owner", group)));

        ModPopupMenu uses = groups.createSubItemList("Land use");
        uses.addMenuItem("Set land use...", location -> openGroupTextAction("Set group land use", "Land use", "Save", location, (session, group, value) ->
                session.updateGroupLandUse(group.name(), value)));
        uses.addMenuItem("Reset land use...", location -> openGroupSelection("Reset group land use", location, group ->
                runGroupMutation(currentSession().resetGroupLandUse(group.name()), "Reset land use", group)));

        ModPopupMenu descriptions = groups.createSubItemList("Description");
        descriptions.addMenuItem("Set description...", location -> openGroupTextAction("Set group description", "Description", "Save", location, (session, group, value) ->
                session.updateGroupDescription(group.name(), value)));
        descriptions.addMenuItem("Reset description...", location -> openGroupSelection("Reset group description", location, group ->
                runGroupMutation(currentSession().resetGroupDescription(group.name()), "Reset description", group)));

        ModPopupMenu colors = groups.createSubItemList("Color");
        colors.addMenuItem("Set color...", location -> openGroupTextAction("Set group color", "RRGGBB or RRGGBBAA", "Save", location, (session, group, value) ->
                session.updateGroupColor(group.name(), parseColor(value))));
        colors.addMenuItem("Reset color...", location -> openGroupSelection("Reset group color", location, group ->
                runGroupMutation(currentSession().resetGroupColor(group.name()), "Reset color", group)));
        colors.addMenuItem("Enable auto-color...", location -> openGroupSelection("Enable group auto-color", location, group ->
                runGroupMutation(currentSession().setGroupAutoColor(group.name(), true), "Enabled auto-color", group)));
        colors.addMenuItem("Disable auto-color...", location -> openGroupSelection("Disable group auto-color", location, group ->
                runGroupMutation(currentSession().setGroupAutoColor(group.name(), false), "Disabled auto-color", group)));

        ModPopupMenu tags = groups.createSubItemList("Tags");
        tags.addMenuItem("Add tag...", location -> openGroupTextAction("Add group tag", "Tag", "Add", location, (session, group, value) ->
                session.addGroupTag(group.name(), value)));
        tags.addMenuItem("Remove tag...", location -> openGroupTextAction("Remove group tag", "Tag", "Remove", location, (session, group, value) ->
                session.removeGroupTag(group.name(), value)));
        tags.addMenuItem("Clear tags...", location -> openGroupSelection("Clear group tags", location, group ->
                runGroupMutation(currentSession().resetGroupTags(group.name()), "Cleared tags", group)));
        // Applies a metadata reset through the group, and the reply counts the parcels affected.
        groups.addMenuItem("Reset parcel metadata...", location -> openGroupSelection("Reset group parcel metadata", location, group ->
                runGroupMutation(currentSession().resetGroupMetadata(group.name()), "Reset metadata", group)));
    }

    /**
     * Reads only the cached list, so it answers without a session round-trip. Two parcels give
     * output such as "Farm (3 chunks), Mill (1 chunks)".
     */
    private void listParcels() {
        sendClientMessage(currentParcels.isEmpty() ? "No parcels registered." :
                currentParcels.stream().map(parcel -> parcel.name() + " (" + parcel.chunks().size() + " chunks)").collect(Collectors.joining(", ")));
    }

    /**
     * Returns quietly after the chat notice when no session exists. The owner list arrives
     * asynchronously and is shown on the client thread, and a failure is reported as a land
     * registry error.
     */
    private void listOwners() {
        RegistrySession session = currentSessionOrMessage();
        if (session == null) {
            return;
        }
        session.listOwners().whenComplete((owners, error) -> Minecraft.getInstance().execute(() -> {
            if (error == null) {
                sendClientMessage(owners.isEmpty() ? "No owners registered." :
                        owners.stream().map(RegistryOwner::name).collect(Collectors.joining(", ")));
            } else {
                sendClientMessage("Land registry error: " + errorMessage(error));
            }
        }));
    }

    /**
     * Same pattern as listOwners, showing each group with its parcel count.
     */
    private void listGroups() {
        RegistrySession session = currentSessionOrMessage();
        if (session == null) {
            return;
        }
        session.listGroups().whenComplete((groups, error) -> Minecraft.getInstance().execute(() -> {
            if (error == null) {
                sendClientMessage(groups.isEmpty() ? "No parcel groups registered." :
                        groups.stream().map(group -> group.name() + " (" + group.parcelIds().size() + " parcels)")
                                .collect(Collectors.joining(", ")));
            } else {
                sendClientMessage("Land registry error: " + errorMessage(error));
            }
        }));
    }

    /**
     * Lists the cached parcels. The query is pre-filled with the name of the parcel covering the
     * clicked chunk, or left empty when there is none or nothing is mapped.
     */
    private void openParcelSelection(String title, BlockPos location, Consumer<RegistryParcel> selection) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new SearchSelectionScreen<>(minecraft.screen, Component.literal(title), currentParcels, RegistryParcel::name,
                selection, findParcel(location).map(RegistryParcel::name).orElse("")));
    }

    /**
     * The parent screen is captured before the asynchronous lookup, so the search screen returns
     * to whatever screen was open when the menu item was used.
     */
    private void openGroupSelection(String title, BlockPos location, Consumer<RegistryParcelGroup> selection) {
        RegistrySession session = currentSessionOrMessage();
        if (session == null) {
            return;
        }
        Screen parent = Minecraft.getInstance().screen;
        session.listGroups().whenComplete((groups, error) -> Minecraft.getInstance().execute(() -> {
            if (error != null) {
                sendClientMessage("Land registry error: " + errorMessage(error));
                return;
            }
            if (groups.isEmpty()) {
                sendClientMessage("No parcel groups registered.");
                return;
            }
            Optional<RegistryParcel> clickedParcel = findParcel(location);
            // Pre-fills the query with the first group, in session order, whose parcel ids include
            // the clicked parcel's id. Otherwise the query starts empty.
            String initialQuery = clickedParcel
                    .flatMap(parcel -> groups.stream().filter(group -> group.parcelIds().contains(parcel.id()))
                            .map(RegistryParcelGroup::name).findFirst())
                    .orElse("");
            Minecraft.getInstance().setScreen(new SearchSelectionScreen<>(parent, Component.literal(title),
                    groups, RegistryParcelGroup::name, selection, initialQuery));
        }));
    }

    /**
     * Loads the group's parcels from the session. The query is pre-filled with the clicked parcel
     * only when that parcel belongs to this group.
     */
    private void openGroupParcelSelection(RegistryParcelGroup group, String title, BlockPos location, Consumer<RegistryParcel> selection) {
        Screen parent = Minecraft.getInstance().screen;
        currentSession().listGroupParcels(group.name()).whenComplete((parcels, error) -> Minecraft.getInstance().execute(() -> {
            if (error != null) {
                sendClientMessage("Land registry error: " + errorMessage(error));
            } else if (parcels.isEmpty()) {
                sendClientMessage("Parcel group " + group.name() + " is empty.");
            } else {
                Minecraft.getInstance().setScreen(new SearchSelectionScreen<>(parent, Component.literal(title),
                        parcels, RegistryParcel::name, selection, findParcel(location)
                        .filter(parcel -> group.parcelIds().contains(parcel.id())).map(RegistryParcel::name).orElse("")));
            }
        }));
    }

    /**
     * Lists owners asynchronously, then assigns the chosen owner. The success message uses the
     * owner name returned on the updated parcel.
     */
    private void openOwnerSelection(RegistryParcel parcel) {
        RegistrySession session = currentSessionOrMessage();
        if (session == null) {
            return;
        }
        Screen parent = Minecraft.getInstance().screen;
        session.listOwners().whenComplete((owners, error) -> Minecraft.getInstance().execute(() -> {
            if (error != null) {
                sendClientMessage("Land registry error: " + errorMessage(error));
            } else if (owners.isEmpty()) {
                sendClientMessage("No owners registered.");
            } else {
                Minecraft.getInstance().setScreen(new SearchSelectionScreen<>(parent,
                        Component.literal("Set owner for " + parcel.name()), owners, RegistryOwner::name, owner ->
                                runMutation(currentSession().assignOwner(parcel.name(), owner.name()),
                                        updated -> "Assigned " + updated.ownerName() + " to " + updated.name() + ".")));
            }
        }));
    }

    /**
     * Group version of openOwnerSelection. Assignment goes through runGroupMutation, so the reply
     * counts the parcels updated.
     */
    private void openGroupOwnerSelection(RegistryParcelGroup group) {
        RegistrySession session = currentSessionOrMessage();
        if (session == null) {
            return;
        }
        Screen parent = Minecraft.getInstance().screen;
        session.listOwners().whenComplete((owners, error) -> Minecraft.getInstance().execute(() -> {
            if (error != null) {
                sendClientMessage("Land registry error: " + errorMessage(error));
            } else if (owners.isEmpty()) {
                sendClientMessage("No owners registered.");
            } else {
                Minecraft.getInstance().setScreen(new SearchSelectionScreen<>(parent,
                        Component.literal("Set owner for " + group.name()), owners, RegistryOwner::name, owner ->
                        runGroupMutation(currentSession().assignGroupOwner(group.name(), owner.name()), "Set owner", group)));
            }
        }));
    }

    /**
     * Chains three steps: parcel search, then a text input titled "<title> for <parcel>", then the
     * action. The session is looked up only when the text is submitted, so a registry closed in
     * between yields a failed future.
     */
    private void openParcelTextAction(String title, String hint, String submitLabel, BlockPos location, ParcelTextAction action) {
        openParcelSelection(title, location, parcel -> openTextInput(title + " for " + parcel.name(), hint, submitLabel, value -> withSession(() ->
                action.run(currentSession(), parcel, value))));
    }

    /**
     * Same chain for groups. The action's parcel count becomes the reply, for example count 3 on
     * group North gives "Updated for 3 parcels in North."
     */
    private void openGroupTextAction(String title, String hint, String submitLabel, BlockPos location, GroupTextAction action) {
        openGroupSelection(title, location, group -> openTextInput(title + " for " + group.name(), hint, submitLabel, value -> withSession(() ->
                action.run(currentSession(), group, value).thenApply(count -> groupUpdateMessage("Updated", group, count)))));
    }

    /**
     * The current screen becomes the parent, so closing the input returns to it.
     */
    private void openTextInput(String title, String hint, String submitLabel, Function<String, CompletableFuture<String>> action) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new TextInputScreen(minecraft.screen, Component.literal(title), hint, submitLabel, action));
    }

    /**
     * Overload that starts the field with initialValue, used by the rename actions.
     */
    private void openTextInput(String title, String hint, String submitLabel, String initialValue,
                               Function<String, CompletableFuture<String>> action) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new TextInputScreen(minecraft.screen, Component.literal(title), hint, submitLabel, initialValue, action));
    }

    /**
     * The success message reports how many parcels were imported and where the previous database
     * file was backed up.
     */
    private void openConfirmedImport() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new ConfirmedTextInputScreen(minecraft.screen, Component.literal("Import land registry database"),
                "File path", "Import", value -> withSession(() ->
                currentSession().importDatabase(resolveDatabasePath(value)).thenApply(result ->
                        "Imported " + result.parcelCount() + " parcels. Previous database backed up to " + result.backupPath() + "."))));
    }

    /**
     * The input is trimmed, a relative path is resolved against the game directory, and the result
     * is normalized. For example, " exports/../land.sqlite " with game directory /home/mc becomes
     * /home/mc/land.sqlite.
     */
    private static Path resolveDatabasePath(String value) {
        Path path = Path.of(value.trim());
        return (path.isAbsolute() ? path : Minecraft.getInstance().gameDirectory.toPath().resolve(path))
                .toAbsolutePath().normalize();
    }

    /**
     * Turns a RuntimeException thrown while the future is being built, such as the
     * IllegalStateException from currentSession, into a failed future, so screens handle every
     * error through the future alone.
     */
    private static <T> CompletableFuture<T> withSession(Supplier<CompletableFuture<T>> action) {
        try {
            return action.get();
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    private static ParcelColor parseColor(String value) {
        return ParcelColor.parse(value);
    }

    /**
     * Throws instead of returning empty. Callers either run it inside withSession or rely on a
     * session having been found earlier.
     */
    private static RegistrySession currentSession() {
        return RegistryRuntime.current().orElseThrow(() -> new IllegalStateException("The land registry is unavailable."));
    }

    /**
     * Returns null after telling the player, so menu actions can stop without an exception.
     */
    private static RegistrySession currentSessionOrMessage() {
        RegistrySession session = RegistryRuntime.current().orElse(null);
        if (session == null) {
            sendClientMessage("The land registry is unavailable outside a mapped world.");
        }
        return session;
    }

    /**
     * The message counts the requested chunks, not a server result. A set of 1 gives "Added 1
     * chunk to Farm." and a set of 2 gives "Added 2 chunks to Farm."
     */
    private void addChunksToParcel(String parcelName, Set<ParcelChunk> chunks) {
        runSelectionMutation(currentSession().addChunks(parcelName, chunks), parcel -> "Added " + chunks.size()
                + " chunk" + (chunks.size() == 1 ? "" : "s") + " to " + parcel.name() + ".");
    }

    /**
     * Needs both a session and a mapped dimension. The chunk set is fixed when the screen opens,
     * so later selection clicks do not change it.
     */
    private void openCreateParcelScreen(BlockPos location) {
        withSessionAndChunk(location, (session, clickedChunk) -> {
            Set<ParcelChunk> chunks = selectedOrClicked(location);
            Minecraft minecraft = Minecraft.getInstance();
            Screen parent = minecraft.screen;
            minecraft.setScreen(new CreateParcelScreen(parent, chunks, name -> {
                // Mapping may have stopped or restarted while the screen was open. The session
                // captured at open time must still be current, or creation fails without touching
                // the new registry.
                if (!RegistryRuntime.isCurrent(session)) {
                    return CompletableFuture.failedFuture(new IllegalStateException("The land registry is unavailable."));
                }
                return session.createParcel(name, chunks).whenComplete((parcel, error) -> {
                    if (error == null) {
                        // Selection is cleared only after a successful create, posted to the
                        // client thread because whenComplete may run on another thread.
                        Minecraft.getInstance().execute(this::clearChunkSelection);
                    }
                });
            }));
        });
    }

    /**
     * The session reports how many chunks it removed, which may differ from the size of the input
     * set. 1 gives "Removed 1 selected chunk." and 3 gives "Removed 3 selected chunks."
     */
    private void removeChunks(Set<ParcelChunk> chunks) {
        runSelectionMutation(currentSession().removeChunks(chunks), removed -> "Removed " + removed
                + " selected chunk" + (removed == 1 ? "" : "s") + ".");
    }

    /**
     * A non-empty selection always takes priority over the clicked position.
     */
    private Set<ParcelChunk> selectedOrClicked(BlockPos location) {
        return chunkSelection.isEmpty() ? Set.of(toParcelChunk(location)) : chunkSelection.snapshot();
    }

    /**
     * Like runMutation, but a success also clears the selection. On failure the selection is kept
     * so the action can be retried.
     */
    private <T> void runSelectionMutation(CompletableFuture<T> operation, Function<T, String> successMessage) {
        operation.whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            if (error == null) {
                clearChunkSelection();
                sendClientMessage(successMessage.apply(result));
            } else {
                sendClientMessage("Land registry error: " + errorMessage(error));
            }
        }));
    }

    /**
     * The tooltip count and the highlight overlays are both derived from chunkSelection, so both
     * must be refreshed after it changes.
     */
    private void clearChunkSelection() {
        chunkSelection.clear();
        updateSelectionButton();
        refreshSelectionOverlays();
    }

    /**
     * Looks up the parcel under the clicked chunk, then delegates to the parcel overload.
     */
    private void confirmDeleteParcel(BlockPos location) {
        findParcel(location).ifPresentOrElse(this::confirmDeleteParcel,
                () -> sendClientMessage("No registered parcel at this chunk."));
    }

    /**
     * The confirm callback first restores the parent screen. It deletes only when the player
     * confirmed and the captured session is still current, and otherwise does nothing.
     */
    private void confirmDeleteParcel(RegistryParcel parcel) {
        RegistrySession session = currentSessionOrMessage();
        if (session == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Screen parent = minecraft.screen;
        minecraft.setScreen(new ConfirmScreen(confirmed -> {
            minecraft.setScreen(parent);
            if (confirmed && RegistryRuntime.isCurrent(session)) {
                runMutation(session.deleteParcel(parcel.name()), ignored -> "Deleted parcel " + parcel.name() + ".");
            }
        }, Component.literal("Delete parcel?"), Component.literal("Delete " + parcel.name() + " and all " + parcel.chunks().size() + " of its chunks?")));
    }

    /**
     * Same confirmation flow as parcel deletion. The prompt states how many parcels the group
     * holds and that they are kept.
     */
    private void confirmDeleteGroup(RegistryParcelGroup group) {
        RegistrySession session = currentSessionOrMessage();
        if (session == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Screen parent = minecraft.screen;
        minecraft.setScreen(new ConfirmScreen(confirmed -> {
            minecraft.setScreen(parent);
            if (confirmed && RegistryRuntime.isCurrent(session)) {
                runMutation(session.deleteGroup(group.name()), ignored -> "Deleted parcel group " + group.name() + ".");
            }
        }, Component.literal("Delete parcel group?"), Component.literal("Delete " + group.name()
                + "? Its " + group.parcelIds().size() + " parcels will be kept.")));
    }

    /**
     * toParcelChunk needs mappedDimension, so the session alone is not enough. The action runs
     * synchronously with the clicked chunk.
     */
    private void withSessionAndChunk(BlockPos location, SessionChunkAction action) {
        RegistrySession session = RegistryRuntime.current().orElse(null);
        if (session == null || mappedDimension == null) {
            sendClientMessage("The land registry is unavailable outside a mapped world.");
            return;
        }
        action.run(session, toParcelChunk(location));
    }

    /**
     * The future may complete on any thread. Both outcomes are re-posted to the client thread
     * before a message is sent.
     */
    private static <T> void runMutation(CompletableFuture<T> operation, Function<T, String> successMessage) {
        operation.whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            if (error == null) {
                sendClientMessage(successMessage.apply(result));
            } else {
                sendClientMessage("Land registry error: " + errorMessage(error));
            }
        }));
    }

    /**
     * Adapts a parcel-count future to the shared message format.
     */
    private static void runGroupMutation(CompletableFuture<Integer> operation, String action, RegistryParcelGroup group) {
        runMutation(operation, count -> groupUpdateMessage(action, group, count));
    }

    /**
     * ("Reset owner", group North, 1) gives "Reset owner for 1 parcel in North.", and a count of 2
     * gives "parcels".
     */
    private static String groupUpdateMessage(String action, RegistryParcelGroup group, int count) {
        return action + " for " + count + " parcel" + (count == 1 ? "" : "s")
                + " in " + group.name() + ".";
    }

    /**
     * Removes one CompletionException layer so the real cause is shown. A cause without a message
     * falls back to its simple class name, for example "NullPointerException".
     */
    private static String errorMessage(Throwable error) {
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    /**
     * After the parcel details, prints the chunk coordinates of the click, computed with the same
     * floorDiv rule as toParcelChunk.
     */
    private void showParcelInformation(BlockPos location) {
        findParcel(location).ifPresentOrElse(parcel -> {
            showParcelInformation(parcel);
            sendClientMessage("Selected chunk: " + Math.floorDiv(location.getX(), 16) + ", " + Math.floorDiv(location.getZ(), 16));
        }, () -> sendClientMessage("No registered parcel at this chunk."));
    }

    /**
     * Works on the cached parcel. An empty owner shows as "Unowned", and tags are sorted in
     * natural order so repeated queries print them in the same order.
     */
    private void showParcelInformation(RegistryParcel parcel) {
        String owner = parcel.ownerName().isEmpty() ? "Unowned" : parcel.ownerName();
        String description = parcel.description().isEmpty() ? "None" : parcel.description();
        String tags = parcel.tags().isEmpty() ? "None" : String.join(", ", parcel.tags().stream().sorted(Comparator.naturalOrder()).toList());
        sendClientMessage("Parcel: " + parcel.name());
        sendClientMessage("Owner: " + owner + " | Designated use: " + parcel.landUse());
        sendClientMessage("Description: " + description);
        sendClientMessage("Tags: " + tags + " | Chunks: " + parcel.chunks().size());
    }

    /**
     * Fetches the group's parcels from the session rather than from the cache.
     */
    private void showGroupInformation(RegistryParcelGroup group) {
        currentSession().listGroupParcels(group.name()).whenComplete((parcels, error) -> Minecraft.getInstance().execute(() -> {
            if (error != null) {
                sendClientMessage("Land registry error: " + errorMessage(error));
            } else {
                sendClientMessage("Parcel group: " + group.name());
                sendClientMessage("Parcels: " + (parcels.isEmpty() ? "None" : parcels.stream()
                        .map(RegistryParcel::name).collect(Collectors.joining(", "))));
            }
        }));
    }

    /**
     * Returns the first cached parcel whose chunk set contains the clicked chunk, which depends on
     * ParcelChunk equality. Always empty when nothing is mapped.
     */
    private Optional<RegistryParcel> findParcel(BlockPos location) {
        if (mappedDimension == null) {
            return Optional.empty();
        }
        ParcelChunk chunk = toParcelChunk(location);
        return currentParcels.stream().filter(parcel -> parcel.chunks().contains(chunk)).findFirst();
    }

    /**
     * Uses the mapped dimension's identifier string as the dimension key. Block (-17, 40) becomes
     * chunk (-2, 2).
     */
    private ParcelChunk toParcelChunk(BlockPos location) {
        return new ParcelChunk(mappedDimension.identifier().toString(), Math.floorDiv(location.getX(), 16), Math.floorDiv(location.getZ(), 16));
    }

    /**
     * Messages are dropped when there is no local player.
     */
    private static void sendClientMessage(String message) {
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.sendSystemMessage(Component.literal(message));
        }
    }

    /**
     * Without a data path, mappedDimension stays null and no session opens, so the plugin stays
     * inert for this world.
     */
    private void onMappingStarted(MappingEvent event) {
        File dataPath = api.getDataPath(LandRegistryClient.MOD_ID);
        if (dataPath == null) {
            LandRegistryClient.LOGGER.error("JourneyMap did not provide a registry data path");
            return;
        }
        mappedDimension = event.dimension;
        refreshSelectionOverlays();
        // One database file per data folder. The world id passed along selects the world within
        // the registry.
        RegistrySession session = RegistryRuntime.open(dataPath.toPath().resolve("land-registry.sqlite"), event.getWorldId());
        // Later parcel changes are pushed through this listener. The isCurrent check ignores
        // deliveries from a session that a stop or restart has replaced.
        session.addListener(parcels -> Minecraft.getInstance().execute(() -> {
            if (RegistryRuntime.isCurrent(session)) {
                refreshOverlays(parcels);
            }
        }));
        // Initial load. Overlays are drawn only after this succeeds, and a failure is only logged.
        session.listParcels().whenComplete((parcels, error) -> Minecraft.getInstance().execute(() -> {
            if (!RegistryRuntime.isCurrent(session)) {
                return;
            }
            if (error == null) {
                refreshOverlays(parcels);
                LandRegistryClient.LOGGER.info("Land registry opened for world {} at {}", event.getWorldId(), dataPath);
            } else {
                LandRegistryClient.LOGGER.error("Unable to load land registry", error);
            }
        }));
    }

    /**
     * The cache is updated before any early return, so toggling display or changing the config can
     * redraw later.
     */
    private void refreshOverlays(Collection<RegistryParcel> parcels) {
        currentParcels = List.copyOf(parcels);
        if (!parcelDisplaysEnabled || mappedDimension == null) {
            removeDisplayedOverlays();
            return;
        }
        // If the player has disabled polygon displays from this mod, existing overlays are left as
        // they are.
        if (!api.playerAccepts(LandRegistryClient.MOD_ID, DisplayType.Polygon)) {
            return;
        }
        List<PolygonOverlay> replacementOverlays = new ArrayList<>();
        String dimensionId = mappedDimension.identifier().toString();
        for (RegistryParcel parcel : parcels) {
            // Only chunks in the mapped dimension are drawn. A parcel with no chunks there gets no
            // overlay.
            List<ChunkPos> chunks = parcel.chunks().stream().filter(chunk -> chunk.dimension().equals(dimensionId))
                    .map(LandRegistryJourneyMapPlugin::toChunkPos).toList();
            if (!chunks.isEmpty()) {
                showParcel(parcel, chunks, replacementOverlays);
            }
        }
        // The new overlays are shown before the old ones are removed, so the map never briefly
        // shows no parcels.
        List<PolygonOverlay> previousOverlays = displayedOverlays;
        displayedOverlays = List.copyOf(replacementOverlays);
        previousOverlays.forEach(api::remove);
    }

    /**
     * Clears the parcel layer without touching the selection highlights.
     */
    private void removeDisplayedOverlays() {
        displayedOverlays.forEach(api::remove);
        displayedOverlays = List.of();
    }

    /**
     * Always removes the old highlights first, then rebuilds them from the current selection.
     */
    private void refreshSelectionOverlays() {
        selectionOverlays.forEach(api::remove);
        selectionOverlays = List.of();
        if (mappedDimension == null || chunkSelection.isEmpty()) {
            return;
        }
        String dimension = mappedDimension.identifier().toString();
        // Yellow outline with a 25% yellow fill, shared by every selected chunk.
        ShapeProperties shape = new ShapeProperties().setStrokeWidth(3.0F).setStrokeColor(0xFFFF00)
                .setStrokeOpacity(1.0F).setFillColor(0xFFFF00).setFillOpacity(0.25F);
        List<PolygonOverlay> overlays = new ArrayList<>();
        for (ParcelChunk chunk : chunkSelection.snapshot()) {
            // Selection keys take their dimension from the clicked level, so chunks picked in
            // another dimension are skipped here.
            if (!chunk.dimension().equals(dimension)) {
                continue;
            }
            PolygonOverlay overlay = new PolygonOverlay(LandRegistryClient.MOD_ID, mappedDimension, shape,
                    PolygonHelper.createChunkPolygon(chunk.x(), 64, chunk.z()));
            overlay.setOverlayGroupName("Land Registry Selection").setTitle("Selected chunk [" + chunk.x() + ", " + chunk.z() + "]");
            // Each chunk is shown separately. A failure is logged and skipped so the remaining
            // highlights still appear, and only shown overlays are kept for later removal.
            try {
                api.show(overlay);
                overlays.add(overlay);
            } catch (Exception exception) {
                LandRegistryClient.LOGGER.error("Unable to display selected chunk {}, {}", chunk.x(), chunk.z(), exception);
            }
        }
        selectionOverlays = List.copyOf(overlays);
    }

    /**
     * One shape is shared by all polygons of the parcel. Stroke opacity is fixed at 0.9, and fill
     * opacity comes from the parcel color or falls back to the configured default.
     */
    private void showParcel(RegistryParcel parcel, Collection<ChunkPos> chunks, Collection<PolygonOverlay> replacementOverlays) {
        ShapeProperties shape = new ShapeProperties()
                .setStrokeWidth(LandRegistryConfig.borderThickness()).setStrokeColor(parcel.color()).setStrokeOpacity(0.9F)
                .setFillColor(parcel.color()).setFillOpacity(parcel.parcelColor().opacityOr(LandRegistryConfig.parcelOpacity()));
        List<MapPolygonWithHoles> polygons = PolygonHelper.createChunksPolygon(chunks, 64);
        TextProperties labelText = new TextProperties().setScale(0.8F).setColor(0xFFFFFF).setOpacity(1.0F)
                .setBackgroundColor(0x111111).setBackgroundOpacity(0.65F).setFontShadow(true);
        // Each polygon returned by PolygonHelper gets its own overlay with the same label and
        // title. Only overlays shown without error are added to the replacement list.
        for (MapPolygonWithHoles polygon : polygons) {
            PolygonOverlay overlay = new PolygonOverlay(LandRegistryClient.MOD_ID, mappedDimension, shape, polygon);
            // The chunk count in the title covers every dimension, while only current-dimension
            // chunks are drawn. An ownerless parcel with 4 chunks shows "Unowned | <land use> | 4
            // chunks".
            overlay.setOverlayGroupName("Land Registry")
                    .setTitle((parcel.ownerName().isEmpty() ? "Unowned" : parcel.ownerName()) + " | " + parcel.landUse() + " | " + parcel.chunks().size() + " chunks")
                    .setLabel(parcel.name()).setTextProperties(labelText);
            try {
                api.show(overlay);
                replacementOverlays.add(overlay);
            } catch (Exception exception) {
                LandRegistryClient.LOGGER.error("Unable to display parcel {}", parcel.id(), exception);
            }
        }
    }

    /**
     * Drops the dimension, so callers must filter by dimension first, as refreshOverlays does.
     */
    private static ChunkPos toChunkPos(ParcelChunk chunk) {
        return new ChunkPos(chunk.x(), chunk.z());
    }

    /**
     * Callback run by withSessionAndChunk once both the session and the clicked chunk are known.
     */
    @FunctionalInterface
    private interface SessionChunkAction {
        void run(RegistrySession session, ParcelChunk chunk);
    }

    /**
     * Parcel edit driven by typed text. It returns a future of the chat message to report.
     */
    @FunctionalInterface
    private interface ParcelTextAction {
        CompletableFuture<String> run(RegistrySession session, RegistryParcel parcel, String value);
    }

    /**
     * Group edit driven by typed text. It returns a future of the number of parcels updated.
     */
    @FunctionalInterface
    private interface GroupTextAction {
        CompletableFuture<Integer> run(RegistrySession session, RegistryParcelGroup group, String value);
    }
}
