// The example host: does the part of Minecraft, Fabric, JourneyMap and Mod Menu that starts this
// mod, joins a world, and then turns each line read into what a player would do.
package dev.weldevel.example;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.weldevel.service.RegistryRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.DisplayType;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.FullscreenDisplayEvent;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.client.event.PopupMenuEvent;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.common.event.ClientEventRegistry;
import journeymap.api.v2.common.event.FullscreenEventRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Plays both sides at once: as the JourneyMap API it collects the overlays that plugins show, and
 * as the command source it prints the feedback and errors of chat commands, so everything the mod
 * does ends up as prefixed lines on the output.
 */
public final class ExampleHost implements AutoCloseable, IClientAPI, FabricClientCommandSource {
    /**
     * Read from the system property host.quietMillis and defaulting to 150; settle stops running
     * client tasks only after this many milliseconds pass without a new one.
     */
    private static final long QUIET_MILLIS = Long.getLong("host.quietMillis", 150);
    /**
     * Used both in each MappingEvent and in getDataPath, so the plugin's data folder is
     * journeymap/data/example/<modId> under the game directory.
     */
    private static final String WORLD_ID = "example";

    private final Minecraft minecraft;
    private final PrintStream out;
    /**
     * Filled by the command registration listeners in the constructor; both "tab" completion and
     * runCommand use it with this host as the source.
     */
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final List<PolygonOverlay> overlays = new ArrayList<>();
    /**
     * Only the first entry is ever used, by "config"; with none registered, getFirst throws and
     * handle prints the error.
     */
    private final List<ModMenuApi> modMenus = new ArrayList<>();
    /**
     * Null until a "map" line runs, so "buttons" or "button" before that fails with a
     * NullPointerException that handle prints.
     */
    private ThemeButtonDisplay mapButtons;

    /** Starts the mod from fabric.mod.json, joins the overworld at block 0 64 0 and starts mapping. */
    public ExampleHost(Path gameDirectory, PrintStream out) throws Exception {
        // Order matters: the client initializers run first so their command listeners exist by the
        // time the dispatcher is filled, then the JourneyMap plugins get this host as their API,
        // and the player and level are assigned only after all entrypoints are created.
        this.out = out;
        minecraft = new Minecraft(gameDirectory.toAbsolutePath().toFile());
        JsonObject entrypoints;
        // The mod descriptor must be on the classpath; only its "entrypoints" object is kept.
        try (var reader = new InputStreamReader(ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (Object entrypoint : create(entrypoints, "client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        for (Object entrypoint : create(entrypoints, "journeymap")) {
            ((IClientPlugin) entrypoint).initialize(this);
        }
        for (Object entrypoint : create(entrypoints, "modmenu")) {
            modMenus.add((ModMenuApi) entrypoint);
        }
        // The player's chat messages come back through this callback and are printed with the same
        // [chat] prefix as command feedback.
        minecraft.player = new LocalPlayer(new BlockPos(0, 64, 0), message -> print("[chat] " + message.getString()));
        minecraft.level = new ClientLevel(new ResourceKey<>(Identifier.parse("minecraft:overworld")));
        // Each registered listener adds its commands to the one dispatcher, with a fresh build
        // context per listener.
        ClientCommandRegistrationCallback.EVENT.listeners().forEach(listener -> listener.register(dispatcher, new CommandBuildContext()));
        // Mapping starts in the overworld and settles before the constructor returns, so the
        // plugin's start-up work is done before the first line is read.
        publishMapping(MappingEvent.Stage.MAPPING_STARTED);
    }

    public static void main(String[] args) throws Exception {
        // The game directory is the first argument or "run"; closing the host at end of input
        // publishes a mapping stop.
        try (ExampleHost host = new ExampleHost(Path.of(args.length > 0 ? args[0] : "run"), System.out)) {
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // Blank lines are skipped; every other line is echoed with a "> " prefix before its
            // output so a transcript shows which line caused what.
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                if (!line.isBlank()) {
                    host.print("> " + line);
                    host.handle(line);
                }
            }
        }
    }

    /**
     * A kind absent from the descriptor yields an empty list; otherwise one instance per listed
     * class name, in the array's order, each built through its no-argument constructor.
     */
    private static List<Object> create(JsonObject entrypoints, String kind) throws ReflectiveOperationException {
        List<Object> created = new ArrayList<>();
        for (JsonElement name : entrypoints.has(kind) ? entrypoints.getAsJsonArray(kind) : new JsonArray()) {
            created.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
        }
        return created;
    }

    /** Does what the line says, then settles. */
    public void handle(String line) {
        // Splits once, into a command word and the rest; "click 3 -5" gives "click" and "3 -5",
        // and a line of one word gives an empty rest.
        String[] words = line.strip().split(" ", 2);
        String rest = words.length > 1 ? words[1].strip() : "";
        try {
            switch (words[0]) {
                // substring(5) drops "tab /" (after leading spaces are stripped), so "tab /parcel
                // ch" asks completions for "parcel ch"; trailing spaces are kept, which is what
                // makes "tab /parcel info " suggest the next argument.
                case "tab" -> print("[suggestions] " + String.join(", ",
                        dispatcher.getCompletionSuggestions(line.stripLeading().substring(5), this).join().getList()));
                case "tp" -> minecraft.player.setPos(block(rest));
                // Mapping stops in the old dimension before the level is replaced and restarts in
                // the new one; each publish settles, so the plugin handles the stop before it sees
                // the new dimension.
                case "dim" -> {
                    publishMapping(MappingEvent.Stage.MAPPING_STOPPED);
                    minecraft.level = new ClientLevel(new ResourceKey<>(Identifier.parse(rest)));
                    publishMapping(MappingEvent.Stage.MAPPING_STARTED);
                }
                case "start" -> publishMapping(MappingEvent.Stage.MAPPING_STARTED);
                case "stop" -> publishMapping(MappingEvent.Stage.MAPPING_STOPPED);
                case "map" -> {
                    // Each "map" line builds a fresh button set and lets listeners fill it,
                    // replacing the buttons of any earlier "map".
                    mapButtons = new ThemeButtonDisplay();
                    FullscreenEventRegistry.ADDON_BUTTON_DISPLAY_EVENT.publish(new FullscreenDisplayEvent.AddonButtonDisplayEvent(mapButtons));
                }
                case "buttons" -> mapButtons.buttons().forEach(button -> print("[button] " + button.getLabel()
                        + " (" + (button.getToggled() ? "on" : "off") + ") " + String.join(" / ", button.getTooltip())));
                // Only the first button that answers to the rest is pressed; when none does, the
                // exception message names the missing button.
                case "button" -> mapButtons.buttons().stream().filter(button -> button.answersTo(rest)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No map button " + rest)).press();
                case "click" -> {
                    BlockPos location = block(rest);
                    // Button 0 in the current dimension at y 64; the POST click is published only
                    // when no listener cancelled the PRE one.
                    var pre = new FullscreenMapEvent.ClickEvent(FullscreenMapEvent.Stage.PRE, 0, minecraft.level.dimension(), location);
                    FullscreenEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.publish(pre);
                    if (!pre.isCancelled()) {
                        FullscreenEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.publish(new FullscreenMapEvent.ClickEvent(
                                FullscreenMapEvent.Stage.POST, 0, minecraft.level.dimension(), location));
                    }
                }
                case "menu" -> {
                    // Expects "menu A > B @ x z": the path before " @ " is split on ">" and
                    // trimmed, the part after it is the block; without " @ " the missing position
                    // fails with an index error that is printed.
                    String[] target = rest.split(" @ ", 2);
                    ModPopupMenu menu = new ModPopupMenu();
                    // The menu starts empty and is filled by the popup listeners before the path
                    // is chosen from it.
                    FullscreenEventRegistry.FULLSCREEN_POPUP_MENU_EVENT.publish(new PopupMenuEvent.FullscreenPopupMenuEvent(menu));
                    menu.choose(Arrays.stream(target[0].split(">")).map(String::trim).toList(), block(target[1]));
                }
                case "screen" -> printScreen();
                case "type" -> {
                    // Fails when the focused widget is not an EditBox or the box is inactive.
                    if (!(minecraft.screen.getFocused() instanceof EditBox box) || !box.active) {
                        throw new IllegalStateException("No active text box has the focus");
                    }
                    box.setValue(rest);
                }
                case "press" -> {
                    // Matches only visible Buttons whose message text equals the rest exactly, so
                    // a hidden button reports "No button" rather than "inactive".
                    Button button = minecraft.screen.children().stream()
                            .filter(widget -> widget instanceof Button && widget.visible && widget.getMessage().getString().equals(rest))
                            .map(Button.class::cast).findFirst().orElseThrow(() -> new IllegalArgumentException("No button " + rest));
                    if (!button.active) {
                        throw new IllegalStateException("Button " + rest + " is inactive");
                    }
                    button.onPress();
                }
                case "slide" -> {
                    // "slide 2 0.37" sets the second slider, counted from 1 in the screen's child
                    // order, to 0.37.
                    String[] slide = rest.split(" ");
                    minecraft.screen.children().stream().filter(AbstractSliderButton.class::isInstance).map(AbstractSliderButton.class::cast)
                            .toList().get(Integer.parseInt(slide[0]) - 1).setValue(Double.parseDouble(slide[1]));
                }
                case "esc" -> minecraft.screen.onClose();
                // The config screen opens with the current screen as its parent.
                case "config" -> minecraft.setScreen(modMenus.getFirst().getModConfigScreenFactory().create(minecraft.screen));
                case "overlays" -> overlays.forEach(this::printOverlay);
                default -> {
                    // Only lines starting with "/" reach the dispatcher, and the slash is removed
                    // first.
                    if (!line.startsWith("/")) {
                        throw new IllegalArgumentException("Unknown line: " + line);
                    }
                    runCommand(line.trim().substring(1));
                }
            }
            // Runs only when the action succeeded; a thrown exception skips settling and goes
            // straight to the catch.
            settle();
        } catch (Exception exception) {
            // Any failure becomes one [host] line and input continues; an exception without a
            // message prints "[host] null".
            print("[host] " + exception.getMessage());
        }
    }

    /** Runs a chat command as Fabric does: a failure to parse or to run is shown as an error. */
    private void runCommand(String command) {
        try {
            // Failures never leave this method: syntax and runtime errors both become [error]
            // lines, with String.valueOf turning a null message into "null".
            dispatcher.execute(command, this);
        } catch (CommandSyntaxException | RuntimeException exception) {
            sendError(Component.literal(String.valueOf(exception.getMessage())));
        }
    }

    private void publishMapping(MappingEvent.Stage stage) throws InterruptedException {
        // Carries the dimension of the level current at the time of the call, so "dim" must
        // publish the stop before it swaps the level.
        ClientEventRegistry.MAPPING_EVENT.publish(new MappingEvent(stage, minecraft.level.dimension(), WORLD_ID));
        settle();
    }

    /**
     * Waits until the open registry has done the work queued so far (a read queued behind it has
     * its answer), then runs the client tasks until none arrives for a short while, and again while
     * those tasks queue more.
     */
    private void settle() throws InterruptedException {
        do {
            // When no registry session is open only the task loop runs; a failed read is swallowed
            // so settling never throws from it, and the loop ends on the first round that ran no
            // task.
            RegistryRuntime.current().ifPresent(session -> session.listParcels().exceptionally(error -> null).join());
        } while (minecraft.runTasks(QUIET_MILLIS) > 0);
    }

    private static BlockPos block(String coordinates) {
        // "-40 -60" gives block -40 64 -60; fewer than two numbers fails with an index error, a
        // non-number with NumberFormatException.
        String[] xz = coordinates.trim().split(" ");
        return new BlockPos(Integer.parseInt(xz[0]), 64, Integer.parseInt(xz[1]));
    }

    private void printScreen() {
        if (minecraft.screen == null) {
            print("[screen] none");
            return;
        }
        print("[screen] " + minecraft.screen.getTitle().getString());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        // Texts are gathered by rendering the screen once into an extractor, with mouse 0, 0 and
        // partial tick 0.
        minecraft.screen.extractRenderState(graphics, 0, 0, 0);
        graphics.texts().forEach(text -> print("[text] " + text));
        for (AbstractWidget widget : minecraft.screen.children()) {
            // Text boxes show their value and hint, sliders and all other widgets their message,
            // followed by inactive, hidden and focused flags.
            String shown = widget instanceof EditBox box
                    ? "[field] " + box.getValue() + " (hint " + box.getHint().getString() + ")"
                    : (widget instanceof AbstractSliderButton ? "[slider] " : "[button] ") + widget.getMessage().getString();
            print(shown + (widget.active ? "" : " (inactive)") + (widget.visible ? "" : " (hidden)")
                    + (widget == minecraft.screen.getFocused() ? " (focused)" : ""));
        }
    }

    private void printOverlay(PolygonOverlay overlay) {
        ShapeProperties shape = overlay.getShapeProperties();
        List<BlockPos> points = overlay.getPolygon().points();
        // Takes every fourth point, starting at the first, and divides its x and z by 16 with Java
        // integer division; a point at 32, 64, -48 prints "2,-3".
        String chunks = IntStream.iterate(0, index -> index < points.size(), index -> index + 4)
                .mapToObj(index -> points.get(index).getX() / 16 + "," + points.get(index).getZ() / 16)
                .collect(Collectors.joining(" "));
        print("[overlay] " + overlay.getOverlayGroupName() + " | " + overlay.getLabel() + " | " + overlay.getTitle()
                + " | stroke " + shape.getStrokeWidth() + " #%06X | fill #%06X %.2f | chunks ".formatted(shape.getStrokeColor(),
                shape.getFillColor(), shape.getFillOpacity()) + chunks);
    }

    /**
     * Each line is printed and flushed under the host's lock, so output from a client task and
     * from handle cannot interleave within a line.
     */
    private synchronized void print(String text) {
        out.println(text);
        out.flush();
    }

    /** Leaves the world: mapping stops. */
    @Override
    public void close() throws InterruptedException {
        // Only the mapping stop is published and settled; any open registry session is left for
        // the caller to close.
        publishMapping(MappingEvent.Stage.MAPPING_STOPPED);
    }

    @Override
    public void show(PolygonOverlay overlay) {
        // Duplicates are kept; remove takes out one matching entry and removeAll every overlay of
        // the given mod id.
        overlays.add(overlay);
    }

    @Override
    public void remove(PolygonOverlay overlay) {
        overlays.remove(overlay);
    }

    @Override
    public void removeAll(String modId) {
        overlays.removeIf(overlay -> overlay.getModId().equals(modId));
    }

    @Override
    public boolean playerAccepts(String modId, DisplayType type) {
        // Every display type is accepted for every mod.
        return true;
    }

    @Override
    public File getDataPath(String modId) {
        // For the mod id journeymap_land_registry this gives
        // <game>/journeymap/data/example/journeymap_land_registry.
        return minecraft.gameDirectory.toPath().resolve("journeymap/data").resolve(WORLD_ID).resolve(modId).toFile();
    }

    @Override
    public void sendFeedback(Component message) {
        // The [chat] and [error] prefixes are what the tests match against.
        print("[chat] " + message.getString());
    }

    @Override
    public void sendError(Component message) {
        print("[error] " + message.getString());
    }

    @Override
    public Minecraft getClient() {
        return minecraft;
    }

    @Override
    public LocalPlayer getPlayer() {
        return minecraft.player;
    }

    @Override
    public ClientLevel getLevel() {
        return minecraft.level;
    }
}
