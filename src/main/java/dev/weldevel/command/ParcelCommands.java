/*
 * Builds the client-side /parcel command tree for a land registry covering parcels, their chunks,
 * owners, metadata, parcel groups and database import or export. Each executable node hands its
 * parsed arguments to a handler, which prepares any derived values (current chunk, colour, file
 * path) and passes a session operation plus a success formatter to run. run looks up the active
 * RegistrySession from RegistryRuntime, starts the asynchronous operation and reports the result
 * or the error in chat on the client thread. Tab completion asks the same session for parcel,
 * group or owner names and filters them by the typed prefix. When no session exists, commands fail
 * with 0 and suggestions come back empty.
 */
package dev.weldevel.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.weldevel.domain.ParcelChunk;
import dev.weldevel.domain.ParcelColor;
import dev.weldevel.domain.RegistryOwner;
import dev.weldevel.domain.RegistryParcel;
import dev.weldevel.domain.RegistryParcelGroup;
import dev.weldevel.service.RegistryRuntime;
import dev.weldevel.service.RegistrySession;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

/**
 * Static-only holder; all state lives in the RegistrySession returned by
 * RegistryRuntime.current(), which is looked up again on every command and every suggestion
 * request rather than cached.
 */
public final class ParcelCommands {
    /**
     * No instances; every member is static.
     */
    private ParcelCommands() {
    }

    /**
     * Subscribes to Fabric's client command registration event, so the tree is built inside the
     * callback and attached to whichever dispatcher that event supplies; the build context is not
     * used.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> register(dispatcher));
    }

    /**
     * Argument shapes follow one rule: an argument that has more arguments after it uses
     * StringArgumentType.string() (a single word, or a quoted string when the name has spaces),
     * while the last argument on a path uses greedyString() and takes the rest of the line, spaces
     * included. For example "parcel rename \"North Farm\" South Farm" yields parcel "North Farm"
     * and name "South Farm". The quoted and greedy suggestion providers are paired with these
     * shapes.
     */
    private static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Running bare "/parcel" with no subcommand shows the parcel that holds the player's
        // current chunk.
        dispatcher.register(ClientCommands.literal("parcel")
                .executes(context -> infoCurrentChunk(context.getSource()))
                .then(ClientCommands.literal("list").executes(context -> list(context.getSource())))
                .then(ClientCommands.literal("info")
                        .then(ClientCommands.argument("parcel", StringArgumentType.greedyString())
                                .suggests(ParcelCommands::suggestGreedyParcels)
                                .executes(context -> info(context.getSource(), StringArgumentType.getString(context, "parcel")))))
                .then(ClientCommands.literal("create")
                        .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> create(context.getSource(), StringArgumentType.getString(context, "name")))))
                .then(ClientCommands.literal("rename")
                        .then(ClientCommands.argument("parcel", StringArgumentType.string())
                                .suggests(ParcelCommands::suggestQuotedParcels)
                                .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                        .executes(context -> rename(context.getSource(),
                                                StringArgumentType.getString(context, "parcel"),
                                                StringArgumentType.getString(context, "name"))))))
                .then(ClientCommands.literal("delete")
                        .then(ClientCommands.argument("parcel", StringArgumentType.greedyString())
                                .suggests(ParcelCommands::suggestGreedyParcels)
                                .executes(context -> delete(context.getSource(), StringArgumentType.getString(context, "parcel")))))
                .then(ClientCommands.literal("export")
                        .then(ClientCommands.argument("path", StringArgumentType.greedyString())
                                .executes(context -> exportDatabase(context.getSource(),
                                        StringArgumentType.getString(context, "path")))))
                .then(ClientCommands.literal("import")
                        .then(ClientCommands.argument("path", StringArgumentType.greedyString())
                                .executes(context -> importDatabase(context.getSource(),
                                        StringArgumentType.getString(context, "path")))))
                .then(ClientCommands.literal("chunk")
                        .then(ClientCommands.literal("add")
                                .then(ClientCommands.argument("parcel", StringArgumentType.string())
                                        .suggests(ParcelCommands::suggestQuotedParcels)
                                        .executes(context -> addChunk(context.getSource(),
                                                StringArgumentType.getString(context, "parcel")))
                                        .then(ClientCommands.argument("chunkX", IntegerArgumentType.integer())
                                                .then(ClientCommands.argument("chunkZ", IntegerArgumentType.integer())
                                                        .executes(context -> addChunk(context.getSource(),
                                                                StringArgumentType.getString(context, "parcel"),
                                                                IntegerArgumentType.getInteger(context, "chunkX"),
                                                                IntegerArgumentType.getInteger(context, "chunkZ")))))))
                        .then(ClientCommands.literal("remove")
                                .then(ClientCommands.argument("parcel", StringArgumentType.greedyString())
                                        .suggests(ParcelCommands::suggestGreedyParcels)
                                        .executes(context -> removeChunk(context.getSource(),
                                                StringArgumentType.getString(context, "parcel"))))))
                .then(ClientCommands.literal("owner")
                        .then(ClientCommands.literal("list").executes(context -> listOwners(context.getSource())))
                        .then(ClientCommands.literal("create")
                                .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                        .executes(context -> createOwner(context.getSource(),
                                                StringArgumentType.getString(context, "name")))))
                        .then(ClientCommands.literal("set")
                                .then(ClientCommands.argument("parcel", StringArgumentType.string())
                                        .suggests(ParcelCommands::suggestQuotedParcels)
                                        .then(ClientCommands.argument("owner", StringArgumentType.greedyString())
                                                .suggests(ParcelCommands::suggestOwners)
                                                .executes(context -> assignOwner(context.getSource(),
                                                        StringArgumentType.getString(context, "parcel"),
                                                        StringArgumentType.getString(context, "owner"))))))
                        .then(resetParcelArgument("reset", context -> resetOwner(context.getSource(),
                                StringArgumentType.getString(context, "parcel")))))
                .then(ClientCommands.literal("use")
                        .then(ClientCommands.literal("set")
                                .then(ClientCommands.argument("parcel", StringArgumentType.string())
                                        .suggests(ParcelCommands::suggestQuotedParcels)
                                        .then(ClientCommands.argument("use", StringArgumentType.greedyString())
                                                .executes(context -> setUse(context.getSource(),
                                                        StringArgumentType.getString(context, "parcel"),
                                                        StringArgumentType.getString(context, "use"))))))
                        .then(resetParcelArgument("reset", context -> resetUse(context.getSource(),
                                StringArgumentType.getString(context, "parcel")))))
                .then(ClientCommands.literal("description")
                        .then(ClientCommands.literal("set")
                                .then(ClientCommands.argument("parcel", StringArgumentType.string())
                                        .suggests(ParcelCommands::suggestQuotedParcels)
                                        .then(ClientCommands.argument("description", StringArgumentType.greedyString())
                                                .executes(context -> setDescription(context.getSource(),
                                                        StringArgumentType.getString(context, "parcel"),
                                                        StringArgumentType.getString(context, "description"))))))
                        .then(resetParcelArgument("reset", context -> resetDescription(context.getSource(),
                                StringArgumentType.getString(context, "parcel")))))
                .then(ClientCommands.literal("color")
                        .then(ClientCommands.literal("set")
                                .then(ClientCommands.argument("parcel", StringArgumentType.string())
                                        .suggests(ParcelCommands::suggestQuotedParcels)
                                        .then(ClientCommands.argument("rgb", StringArgumentType.string())
                                                .executes(context -> setColor(context.getSource(),
                                                        StringArgumentType.getString(context, "parcel"),
                                                        StringArgumentType.getString(context, "rgb"))))))
                        .then(ClientCommands.literal("auto")
                                .then(resetParcelArgument("enable", context -> setAutoColor(context.getSource(),
                                        StringArgumentType.getString(context, "parcel"), true)))
                                .then(resetParcelArgument("disable", context -> setAutoColor(context.getSource(),
                                        StringArgumentType.getString(context, "parcel"), false))))
                        .then(resetParcelArgument("reset", context -> resetColor(context.getSource(),
                                StringArgumentType.getString(context, "parcel")))))
                .then(ClientCommands.literal("tag")
                        .then(ClientCommands.literal("add")
                                .then(ClientCommands.argument("parcel", StringArgumentType.string())
                                        .suggests(ParcelCommands::suggestQuotedParcels)
                                        .then(ClientCommands.argument("tag", StringArgumentType.greedyString())
                                                .executes(context -> addTag(context.getSource(),
                                                        StringArgumentType.getString(context, "parcel"),
                                                        StringArgumentType.getString(context, "tag"))))))
                        .then(ClientCommands.literal("remove")
                                .then(ClientCommands.argument("parcel", StringArgumentType.string())
                                        .suggests(ParcelCommands::suggestQuotedParcels)
                                        .then(ClientCommands.argument("tag", StringArgumentType.greedyString())
                                                .executes(context -> removeTag(context.getSource(),
                                                        StringArgumentType.getString(context, "parcel"),
                                                        StringArgumentType.getString(context, "tag"))))))
                        .then(resetParcelArgument("reset", context -> resetTags(context.getSource(),
                                StringArgumentType.getString(context, "parcel")))))
                .then(groupCommands())
                .then(resetParcelArgument("reset", context -> resetMetadata(context.getSource(),
                        StringArgumentType.getString(context, "parcel")))));
    }

    /**
     * Group subtree, built on the same pattern as the parcel commands: a group name that is
     * followed by another argument is a quoted-or-single-word string with quoting suggestions
     * (groupArgument), and reset-style commands take the whole rest of the line as the group name
     * (groupResetArgument).
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> groupCommands() {
        // Every group-wide metadata command (owner, use, description, color, auto-color, tag,
        // reset) goes through runGroupUpdate, whose feedback reports how many parcels the session
        // changed rather than the updated group.
        return ClientCommands.literal("group")
                .then(ClientCommands.literal("list").executes(context -> listGroups(context.getSource())))
                .then(ClientCommands.literal("info")
                        .then(groupArgument("group")
                                .executes(context -> groupInfo(context.getSource(), StringArgumentType.getString(context, "group")))))
                .then(ClientCommands.literal("create")
                        .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> createGroup(context.getSource(), StringArgumentType.getString(context, "name")))))
                .then(ClientCommands.literal("rename")
                        .then(groupArgument("group").then(ClientCommands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> renameGroup(context.getSource(),
                                        StringArgumentType.getString(context, "group"),
                                        StringArgumentType.getString(context, "name"))))))
                .then(ClientCommands.literal("delete")
                        .then(groupArgument("group")
                                .executes(context -> deleteGroup(context.getSource(), StringArgumentType.getString(context, "group")))))
                .then(ClientCommands.literal("add")
                        .then(groupArgument("group").then(ClientCommands.argument("parcel", StringArgumentType.greedyString())
                                .suggests(ParcelCommands::suggestGreedyParcels)
                                .executes(context -> addParcelToGroup(context.getSource(),
                                        StringArgumentType.getString(context, "group"),
                                        StringArgumentType.getString(context, "parcel"))))))
                .then(ClientCommands.literal("remove")
                        .then(groupArgument("group").then(ClientCommands.argument("parcel", StringArgumentType.greedyString())
                                .suggests(ParcelCommands::suggestGreedyParcels)
                                .executes(context -> removeParcelFromGroup(context.getSource(),
                                        StringArgumentType.getString(context, "group"),
                                        StringArgumentType.getString(context, "parcel"))))))
                .then(ClientCommands.literal("owner")
                        .then(ClientCommands.literal("set")
                                .then(groupArgument("group").then(ClientCommands.argument("owner", StringArgumentType.greedyString())
                                        .suggests(ParcelCommands::suggestOwners)
                                        .executes(context -> assignGroupOwner(context.getSource(),
                                                StringArgumentType.getString(context, "group"),
                                                StringArgumentType.getString(context, "owner"))))))
                        .then(groupResetArgument("reset", context -> resetGroupOwner(context.getSource(),
                                StringArgumentType.getString(context, "group")))))
                .then(ClientCommands.literal("use")
                        .then(ClientCommands.literal("set")
                                .then(groupArgument("group").then(ClientCommands.argument("use", StringArgumentType.greedyString())
                                        .executes(context -> setGroupUse(context.getSource(),
                                                StringArgumentType.getString(context, "group"),
                                                StringArgumentType.getString(context, "use"))))))
                        .then(groupResetArgument("reset", context -> resetGroupUse(context.getSource(),
                                StringArgumentType.getString(context, "group")))))
                .then(ClientCommands.literal("description")
                        .then(ClientCommands.literal("set")
                                .then(groupArgument("group").then(ClientCommands.argument("description", StringArgumentType.greedyString())
                                        .executes(context -> setGroupDescription(context.getSource(),
                                                StringArgumentType.getString(context, "group"),
                                                StringArgumentType.getString(context, "description"))))))
                        .then(groupResetArgument("reset", context -> resetGroupDescription(context.getSource(),
                                StringArgumentType.getString(context, "group")))))
                .then(ClientCommands.literal("color")
                        .then(ClientCommands.literal("set")
                                .then(groupArgument("group").then(ClientCommands.argument("rgb", StringArgumentType.string())
                                        .executes(context -> setGroupColor(context.getSource(),
                                                StringArgumentType.getString(context, "group"),
                                                StringArgumentType.getString(context, "rgb"))))))
                        .then(ClientCommands.literal("auto")
                                .then(groupResetArgument("enable", context -> setGroupAutoColor(context.getSource(),
                                        StringArgumentType.getString(context, "group"), true)))
                                .then(groupResetArgument("disable", context -> setGroupAutoColor(context.getSource(),
                                        StringArgumentType.getString(context, "group"), false))))
                        .then(groupResetArgument("reset", context -> resetGroupColor(context.getSource(),
                                StringArgumentType.getString(context, "group")))))
                .then(ClientCommands.literal("tag")
                        .then(ClientCommands.literal("add")
                                .then(groupArgument("group").then(ClientCommands.argument("tag", StringArgumentType.greedyString())
                                        .executes(context -> addGroupTag(context.getSource(),
                                                StringArgumentType.getString(context, "group"),
                                                StringArgumentType.getString(context, "tag"))))))
                        .then(ClientCommands.literal("remove")
                                .then(groupArgument("group").then(ClientCommands.argument("tag", StringArgumentType.greedyString())
                                        .executes(context -> removeGroupTag(context.getSource(),
                                                StringArgumentType.getString(context, "group"),
                                                StringArgumentType.getString(context, "tag"))))))
                        .then(groupResetArgument("reset", context -> resetGroupTags(context.getSource(),
                                StringArgumentType.getString(context, "group")))))
                .then(groupResetArgument("reset", context -> resetGroupMetadata(context.getSource(),
                        StringArgumentType.getString(context, "group"))));
    }

    /**
     * Builds "<literal> <parcel...>" where the parcel name is greedy and is the final argument, so
     * a name with spaces needs no quotes here; the same command runs whether the literal is reset,
     * enable or disable.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> resetParcelArgument(
            String literal, Command<FabricClientCommandSource> command
    ) {
        return ClientCommands.literal(literal)
                .then(ClientCommands.argument("parcel", StringArgumentType.greedyString())
                        .suggests(ParcelCommands::suggestGreedyParcels)
                        .executes(command));
    }

    /**
     * Group name argument for positions followed by more input; it has to be a non-greedy string,
     * otherwise it would swallow the trailing arguments, so its suggestions are quoted when
     * needed.
     */
    private static RequiredArgumentBuilder<FabricClientCommandSource, String> groupArgument(String name) {
        return ClientCommands.argument(name, StringArgumentType.string()).suggests(ParcelCommands::suggestQuotedGroups);
    }

    /**
     * Group counterpart of resetParcelArgument: "<literal> <group...>" with a greedy, unquoted
     * group name as the last argument.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> groupResetArgument(
            String literal, Command<FabricClientCommandSource> command
    ) {
        return ClientCommands.literal(literal)
                .then(ClientCommands.argument("group", StringArgumentType.greedyString())
                        .suggests(ParcelCommands::suggestGreedyGroups)
                        .executes(command));
    }

    /**
     * Suggestions for greedy parcel arguments; names are offered as is, because a greedy argument
     * accepts spaces without quotes.
     */
    private static CompletableFuture<Suggestions> suggestGreedyParcels(
            CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder
    ) {
        return suggestParcels(builder, false);
    }

    /**
     * Suggestions for string() parcel arguments; names that cannot be typed as a single word come
     * back wrapped in quotes, so the completed text parses as the intended name.
     */
    private static CompletableFuture<Suggestions> suggestQuotedParcels(
            CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder
    ) {
        return suggestParcels(builder, true);
    }

    /**
     * Greedy group arguments get unquoted names, for the same reason as suggestGreedyParcels.
     */
    private static CompletableFuture<Suggestions> suggestGreedyGroups(
            CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder
    ) {
        return suggestGroups(builder, false);
    }

    /**
     * Non-greedy group arguments get names escaped by escapeIfRequired.
     */
    private static CompletableFuture<Suggestions> suggestQuotedGroups(
            CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder
    ) {
        return suggestGroups(builder, true);
    }

    /**
     * Fetches the group list asynchronously and turns it into suggestions once it completes, so
     * the returned future finishes only after the session lookup does.
     */
    private static CompletableFuture<Suggestions> suggestGroups(SuggestionsBuilder builder, boolean quote) {
        // With no active session (for example outside a mapped world) there is nothing to suggest.
        RegistrySession session = RegistryRuntime.current().orElse(null);
        if (session == null) {
            // Completes at once with an empty suggestion set instead of failing, so typing still
            // works without a registry.
            return builder.buildFuture();
        }
        return session.listGroups().thenApply(groups -> suggestNames(
                groups.stream().map(RegistryParcelGroup::name).toList(), builder, quote));
    }

    /**
     * Parcel counterpart of suggestGroups: it lists every parcel from the session and matches on
     * RegistryParcel names.
     */
    private static CompletableFuture<Suggestions> suggestParcels(SuggestionsBuilder builder, boolean quote) {
        RegistrySession session = RegistryRuntime.current().orElse(null);
        if (session == null) {
            return builder.buildFuture();
        }
        return session.listParcels().thenApply(parcels -> suggestNames(
                parcels.stream().map(RegistryParcel::name).toList(), builder, quote));
    }

    /**
     * Owner names are only suggested for the final greedy owner argument, so they are never
     * quoted.
     */
    private static CompletableFuture<Suggestions> suggestOwners(
            CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder
    ) {
        RegistrySession session = RegistryRuntime.current().orElse(null);
        if (session == null) {
            return builder.buildFuture();
        }
        // Matching is by owner name only; the context argument is unused, so suggestions do not
        // depend on which parcel or group was typed earlier.
        return session.listOwners().thenApply(owners -> suggestNames(
                owners.stream().map(RegistryOwner::name).toList(), builder, false));
    }

    /**
     * Case-insensitive prefix filter over the names, returning the suggestions built
     * synchronously; callers run it inside thenApply once the name list has arrived.
     */
    private static Suggestions suggestNames(Collection<String> names, SuggestionsBuilder builder, boolean quote) {
        // The typed text is lower-cased by the builder, and one leading double quote is stripped
        // so a partly typed quoted name still matches. Example: input "\"nor" becomes "nor", which
        // matches "North Farm", and with quote on the suggestion becomes "\"North Farm\"".
        String remaining = builder.getRemainingLowerCase().replaceFirst("^\"", "");
        // Names are lower-cased with Locale.ROOT before comparing, so the result does not depend
        // on the user's locale; names that only differ in case are all suggested.
        names.stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(remaining))
                .map(name -> quote ? StringArgumentType.escapeIfRequired(name) : name)
                .forEach(builder::suggest);
        // The suggestions replace the text from the builder's start position, so a suggestion that
        // adds quotes also overwrites the opening quote the user already typed.
        return builder.build();
    }

    /**
     * Lists every parcel with its chunk count, comma-separated, e.g. "North Farm (3 chunks),
     * Market (1 chunks)"; the word "chunks" is not singularised.
     */
    private static int list(FabricClientCommandSource source) {
        return run(source, RegistrySession::listParcels, parcels -> parcels.isEmpty()
                ? "No parcels registered."
                : parcels.stream()
                .map(parcel -> parcel.name() + " (" + parcel.chunks().size() + " chunks)")
                .collect(Collectors.joining(", ")));
    }

    /**
     * Group listing counts member parcel ids, e.g. "Farms (2 parcels)".
     */
    private static int listGroups(FabricClientCommandSource source) {
        return run(source, RegistrySession::listGroups, groups -> groups.isEmpty()
                ? "No parcel groups registered."
                : groups.stream()
                .map(group -> group.name() + " (" + group.parcelIds().size() + " parcels)")
                .collect(Collectors.joining(", ")));
    }

    /**
     * The header repeats the name exactly as typed rather than the stored name, because only the
     * member parcels come back from the session; an empty group prints "parcels: none".
     */
    private static int groupInfo(FabricClientCommandSource source, String name) {
        return run(source, session -> session.listGroupParcels(name), parcels -> name + " | parcels: "
                + (parcels.isEmpty() ? "none" : parcels.stream().map(RegistryParcel::name)
                .collect(Collectors.joining(", "))));
    }

    /**
     * The feedback uses the name returned by the session, which may differ from the typed one if
     * the session normalises names.
     */
    private static int createGroup(FabricClientCommandSource source, String name) {
        return run(source, session -> session.createGroup(name), group -> "Created parcel group " + group.name());
    }

    private static int renameGroup(FabricClientCommandSource source, String name, String newName) {
        return run(source, session -> session.renameGroup(name, newName),
                group -> "Renamed parcel group to " + group.name());
    }

    /**
     * The delete result is ignored, so the message echoes the typed name.
     */
    private static int deleteGroup(FabricClientCommandSource source, String name) {
        return run(source, session -> session.deleteGroup(name), ignored -> "Deleted parcel group " + name);
    }

    /**
     * The parcel is named as typed while the group is named as returned by the session.
     */
    private static int addParcelToGroup(FabricClientCommandSource source, String group, String parcel) {
        return run(source, session -> session.addParcelToGroup(group, parcel),
                updated -> "Added " + parcel + " to " + updated.name());
    }

    private static int removeParcelFromGroup(FabricClientCommandSource source, String group, String parcel) {
        return run(source, session -> session.removeParcelFromGroup(group, parcel),
                updated -> "Removed " + parcel + " from " + updated.name());
    }

    /**
     * Like the other group metadata setters, it reports the parcel count the session returns, e.g.
     * "Set owner for 3 parcels in Farms".
     */
    private static int assignGroupOwner(FabricClientCommandSource source, String group, String owner) {
        return runGroupUpdate(source, session -> session.assignGroupOwner(group, owner), "Set owner", group);
    }

    private static int resetGroupOwner(FabricClientCommandSource source, String group) {
        return runGroupUpdate(source, session -> session.resetGroupOwner(group), "Reset owner", group);
    }

    private static int setGroupUse(FabricClientCommandSource source, String group, String use) {
        return runGroupUpdate(source, session -> session.updateGroupLandUse(group, use), "Set land use", group);
    }

    private static int resetGroupUse(FabricClientCommandSource source, String group) {
        return runGroupUpdate(source, session -> session.resetGroupLandUse(group), "Reset land use", group);
    }

    private static int setGroupDescription(FabricClientCommandSource source, String group, String description) {
        return runGroupUpdate(source, session -> session.updateGroupDescription(group, description),
                "Set description", group);
    }

    private static int resetGroupDescription(FabricClientCommandSource source, String group) {
        return runGroupUpdate(source, session -> session.resetGroupDescription(group), "Reset description", group);
    }

    /**
     * The colour text is parsed before any session work, so a malformed value is reported right
     * away and no registry operation starts.
     */
    private static int setGroupColor(FabricClientCommandSource source, String group, String value) {
        try {
            // ParcelColor.parse signals bad input with IllegalArgumentException, whose message
            // becomes the chat error.
            ParcelColor color = ParcelColor.parse(value);
            return runGroupUpdate(source, session -> session.updateGroupColor(group, color), "Set color", group);
        } catch (IllegalArgumentException exception) {
            source.sendError(Component.literal(exception.getMessage()));
            // 0 tells Brigadier the command failed, matching the value run returns when no session
            // is available.
            return 0;
        }
    }

    private static int resetGroupColor(FabricClientCommandSource source, String group) {
        return runGroupUpdate(source, session -> session.resetGroupColor(group), "Reset color", group);
    }

    /**
     * Auto-color has no value argument; the enable/disable literal picked in the tree decides the
     * boolean and the verb in the message.
     */
    private static int setGroupAutoColor(FabricClientCommandSource source, String group, boolean enabled) {
        return runGroupUpdate(source, session -> session.setGroupAutoColor(group, enabled),
                enabled ? "Enabled auto-color" : "Disabled auto-color", group);
    }

    private static int addGroupTag(FabricClientCommandSource source, String group, String tag) {
        return runGroupUpdate(source, session -> session.addGroupTag(group, tag), "Added tag", group);
    }

    private static int removeGroupTag(FabricClientCommandSource source, String group, String tag) {
        return runGroupUpdate(source, session -> session.removeGroupTag(group, tag), "Removed tag", group);
    }

    private static int resetGroupTags(FabricClientCommandSource source, String group) {
        return runGroupUpdate(source, session -> session.resetGroupTags(group), "Cleared tags", group);
    }

    private static int resetGroupMetadata(FabricClientCommandSource source, String group) {
        return runGroupUpdate(source, session -> session.resetGroupMetadata(group), "Reset metadata", group);
    }

    /**
     * Shared by all group-wide metadata commands; the operation's Integer result is read as the
     * number of parcels changed. Example: action "Cleared tags", count 4 and group "Farms" give
     * "Cleared tags for 4 parcels in Farms".
     */
    private static int runGroupUpdate(
            FabricClientCommandSource source, Function<RegistrySession, CompletableFuture<Integer>> operation,
            String action, String group
    ) {
        // The group name is the typed one, because the operation returns only a count.
        return run(source, operation, count -> action + " for " + count + " parcels in " + group);
    }

    /**
     * Looks up one parcel by name and prints the same summary line that bare /parcel prints.
     */
    private static int info(FabricClientCommandSource source, String name) {
        return run(source, session -> session.findParcel(name), ParcelCommands::formatParcelInfo);
    }

    /**
     * The chunk is captured on the calling thread before any async work, so the lookup uses the
     * position at the moment the command ran, even if the player moves before the list arrives.
     */
    private static int infoCurrentChunk(FabricClientCommandSource source) {
        ParcelChunk chunk = currentChunk(source);
        // Scans every parcel and keeps the first whose chunk set contains the current chunk,
        // matched with contains and so by ParcelChunk's equals; if several parcels held the chunk,
        // the first in list order would be shown.
        return run(source, session -> session.listParcels().thenApply(parcels -> parcels.stream()
                        .filter(parcel -> parcel.chunks().contains(chunk))
                        .findFirst()),
                parcel -> parcel.map(ParcelCommands::formatParcelInfo)
                        .orElse("No parcel registered at current chunk " + chunk.x() + ", " + chunk.z() + "."));
    }

    /**
     * Single-line summary; an empty owner name is shown as "unowned", the colour as "#" plus its
     * hex form, and with no tags the text ends right after "tags: ".
     */
    private static String formatParcelInfo(RegistryParcel parcel) {
        return parcel.name()
                + " | owner: " + (parcel.ownerName().isEmpty() ? "unowned" : parcel.ownerName())
                + " | use: " + parcel.landUse()
                + " | color: #" + parcel.parcelColor().toHex()
                + " (auto: " + (parcel.autoColor() ? "on" : "off") + ")"
                + " | chunks: " + parcel.chunks().size()
                + " | tags: " + String.join(", ", parcel.tags());
    }

    /**
     * The name is greedy, so spaces in it need no quotes.
     */
    private static int create(FabricClientCommandSource source, String name) {
        return run(source, session -> session.createParcel(name), parcel -> "Created parcel " + parcel.name());
    }

    private static int rename(FabricClientCommandSource source, String name, String newName) {
        return run(source, session -> session.renameParcel(name, newName),
                parcel -> "Renamed parcel to " + parcel.name());
    }

    /**
     * Feedback echoes the typed name because the delete result is not used.
     */
    private static int delete(FabricClientCommandSource source, String name) {
        return run(source, session -> session.deleteParcel(name), ignored -> "Deleted parcel " + name);
    }

    /**
     * The path is resolved on the calling thread before the export starts; the message shows the
     * value the session returns rather than the resolved input.
     */
    private static int exportDatabase(FabricClientCommandSource source, String value) {
        Path path = resolveDatabasePath(source, value);
        return run(source, session -> session.exportDatabase(path),
                exported -> "Exported land registry database to " + exported);
    }

    /**
     * The import result supplies the parcel count and the backup location of the database it
     * replaced, both shown in the feedback.
     */
    private static int importDatabase(FabricClientCommandSource source, String value) {
        Path path = resolveDatabasePath(source, value);
        return run(source, session -> session.importDatabase(path), result -> "Imported "
                + result.parcelCount() + " parcels. Previous database backed up to " + result.backupPath());
    }

    /**
     * Trims surrounding spaces, then resolves a relative path against the game directory and
     * normalises it. Example: " exports/../land.db " becomes <gameDir>/land.db, while an absolute
     * path is only normalised.
     */
    private static Path resolveDatabasePath(FabricClientCommandSource source, String value) {
        Path path = Path.of(value.trim());
        return (path.isAbsolute() ? path : source.getClient().gameDirectory.toPath().resolve(path))
                .toAbsolutePath()
                .normalize();
    }

    /**
     * One-argument form: the target chunk is wherever the player stands now, in the current
     * dimension.
     */
    private static int addChunk(FabricClientCommandSource source, String name) {
        return addChunk(source, name, currentChunk(source));
    }

    /**
     * The coordinates are chunk coordinates, not block coordinates, and the dimension is always
     * the player's current one; chunks in another dimension cannot be named this way.
     */
    private static int addChunk(FabricClientCommandSource source, String name, int chunkX, int chunkZ) {
        // The dimension is stored as the string form of the level's dimension identifier, the same
        // form currentChunk uses, so chunks added either way compare alike.
        ParcelChunk chunk = new ParcelChunk(
                source.getLevel().dimension().identifier().toString(), chunkX, chunkZ
        );
        return addChunk(source, name, chunk);
    }

    /**
     * Common path for both addChunk forms; the chunk coordinates in the message come from the
     * requested chunk, not from the returned parcel.
     */
    private static int addChunk(FabricClientCommandSource source, String name, ParcelChunk chunk) {
        return run(source, session -> session.addChunk(name, chunk),
                parcel -> "Added chunk " + chunk.x() + ", " + chunk.z() + " to " + parcel.name());
    }

    /**
     * Only the player's current chunk can be removed; this command takes no coordinate form.
     */
    private static int removeChunk(FabricClientCommandSource source, String name) {
        // Resolved before the async call, so the chunk removed is the one the player stood in when
        // the command ran.
        ParcelChunk chunk = currentChunk(source);
        return run(source, session -> session.removeChunk(name, chunk),
                parcel -> "Removed chunk " + chunk.x() + ", " + chunk.z() + " from " + parcel.name());
    }

    /**
     * Owners are listed by name only, comma-separated, or a fixed message when there are none.
     */
    private static int listOwners(FabricClientCommandSource source) {
        return run(source, RegistrySession::listOwners, owners -> owners.isEmpty()
                ? "No owners registered."
                : owners.stream().map(RegistryOwner::name).collect(Collectors.joining(", ")));
    }

    private static int createOwner(FabricClientCommandSource source, String name) {
        return run(source, session -> session.createOwner(name), owner -> "Created owner " + owner.name());
    }

    /**
     * The owner's display name in the feedback comes from the updated parcel, not from the typed
     * text.
     */
    private static int assignOwner(FabricClientCommandSource source, String parcel, String owner) {
        return run(source, session -> session.assignOwner(parcel, owner),
                updated -> "Assigned " + updated.ownerName() + " to " + updated.name());
    }

    private static int resetOwner(FabricClientCommandSource source, String parcel) {
        return run(source, session -> session.resetOwner(parcel),
                updated -> "Reset owner for " + updated.name());
    }

    /**
     * The land use in the feedback is read back from the updated parcel, so it shows whatever
     * value the session stored.
     */
    private static int setUse(FabricClientCommandSource source, String parcel, String use) {
        return run(source, session -> session.updateLandUse(parcel, use),
                updated -> "Set " + updated.name() + " land use to " + updated.landUse());
    }

    /**
     * Reset reports the land use value now stored on the parcel after the reset.
     */
    private static int resetUse(FabricClientCommandSource source, String parcel) {
        return run(source, session -> session.resetLandUse(parcel),
                updated -> "Reset " + updated.name() + " land use to " + updated.landUse());
    }

    private static int setDescription(FabricClientCommandSource source, String parcel, String description) {
        return run(source, session -> session.updateDescription(parcel, description),
                updated -> "Set description for " + updated.name());
    }

    private static int resetDescription(FabricClientCommandSource source, String parcel) {
        return run(source, session -> session.resetDescription(parcel),
                updated -> "Reset description for " + updated.name());
    }

    /**
     * Same validation as setGroupColor, but the try covers only the parse; the parsed colour is
     * final so the lambda below can capture it.
     */
    private static int setColor(FabricClientCommandSource source, String parcel, String value) {
        final ParcelColor color;
        try {
            color = ParcelColor.parse(value);
        } catch (IllegalArgumentException exception) {
            source.sendError(Component.literal(exception.getMessage()));
            return 0;
        }
        // The hex in the feedback is read from the updated parcel, so it shows the colour the
        // session stored.
        return run(source, session -> session.updateColor(parcel, color),
                updated -> "Set " + updated.name() + " color to #" + updated.parcelColor().toHex());
    }

    private static int resetColor(FabricClientCommandSource source, String parcel) {
        return run(source, session -> session.resetColor(parcel),
                updated -> "Reset " + updated.name() + " color to #" + updated.parcelColor().toHex());
    }

    /**
     * The boolean comes from the enable/disable literal chosen in the tree.
     */
    private static int setAutoColor(FabricClientCommandSource source, String parcel, boolean enabled) {
        return run(source, session -> session.setAutoColor(parcel, enabled),
                updated -> (enabled ? "Enabled" : "Disabled") + " auto-color for " + updated.name());
    }

    /**
     * The tag is the rest of the line, so it may contain spaces; the feedback echoes it as typed.
     */
    private static int addTag(FabricClientCommandSource source, String parcel, String tag) {
        return run(source, session -> session.addTag(parcel, tag),
                updated -> "Added tag " + tag + " to " + updated.name());
    }

    private static int removeTag(FabricClientCommandSource source, String parcel, String tag) {
        return run(source, session -> session.removeTag(parcel, tag),
                updated -> "Removed tag " + tag + " from " + updated.name());
    }

    private static int resetTags(FabricClientCommandSource source, String parcel) {
        return run(source, session -> session.resetTags(parcel), updated -> "Cleared tags for " + updated.name());
    }

    /**
     * Resets a parcel's metadata in one session call and names the parcel as returned.
     */
    private static int resetMetadata(FabricClientCommandSource source, String parcel) {
        return run(source, session -> session.resetMetadata(parcel), updated -> "Reset metadata for " + updated.name());
    }

    /**
     * Builds the registry key for the player's chunk: the dimension identifier string plus the
     * chunk x and z. It reads the player and level from the source, so it is only meaningful while
     * both exist.
     */
    private static ParcelChunk currentChunk(FabricClientCommandSource source) {
        ChunkPos chunk = source.getPlayer().chunkPosition();
        return new ParcelChunk(
                source.getLevel().dimension().identifier().toString(), chunk.x(), chunk.z()
        );
    }

    /**
     * Central executor for every command handler. It returns 1 as soon as the operation has been
     * started, so the return value means "dispatched", not "succeeded"; real success or failure
     * arrives later as chat feedback.
     */
    private static <T> int run(
            FabricClientCommandSource source, Function<RegistrySession, CompletableFuture<T>> operation,
            Function<T, String> successMessage
    ) {
        // The session is looked up per call, never cached, so commands follow whichever registry
        // RegistryRuntime currently exposes.
        RegistrySession session = RegistryRuntime.current().orElse(null);
        if (session == null) {
            source.sendError(Component.literal("The land registry is unavailable outside a mapped world."));
            return 0;
        }
        // The completion callback is passed to the client's executor, so chat messages are sent
        // from the client thread whatever thread completed the future; the success formatter also
        // runs there.
        operation.apply(session).whenComplete((result, error) -> source.getClient().execute(() -> {
            // On success the formatter builds the message from the result; any error, whether from
            // the operation or wrapped by the future, goes through message().
            if (error == null) {
                source.sendFeedback(Component.literal(successMessage.apply(result)));
            } else {
                source.sendError(Component.literal(message(error)));
            }
        }));
        return 1;
    }

    /**
     * Unwraps a CompletionException to its cause so the chat shows the underlying reason rather
     * than the wrapper.
     */
    private static String message(Throwable error) {
        // A CompletionException with no cause is reported as itself.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause()
                : error;
        // Falls back to the exception's simple class name when it has no message; e.g. an
        // IllegalStateException without text is shown as "IllegalStateException".
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }
}
