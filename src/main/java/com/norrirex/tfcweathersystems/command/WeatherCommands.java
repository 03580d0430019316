/*
 * Registers the server's weather administration commands under one root literal and a short alias.
 * Each command is turned into calls on the per-level weather service, snow inspection, climate
 * sampling and saved-data helpers. Every handler takes the executing source's level and a block
 * position, either given or inferred. It then queries or changes state through those helpers and
 * reports the results as chat lines built from translation keys. Handlers that change weather
 * overrides refuse to run when saved data is flagged as a future version, and the two broad clear
 * commands also need a repeated call tracked in a per-server confirmation map. Optional numeric
 * arguments that are left out reach the start handler as NaN, which it replaces with defaults.
 */
package com.norrirex.tfcweathersystems.command;

import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.config.ConfigValidator;
import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.network.PlayerWeatherSyncTracker;
import com.norrirex.tfcweathersystems.persistence.WeatherSavedData;
import com.norrirex.tfcweathersystems.snow.SnowColumn;
import com.norrirex.tfcweathersystems.snow.SnowMaintenance;
import com.norrirex.tfcweathersystems.snow.SnowRuntimeSettings;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.FrontMotion;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherClimateSample;
import com.norrirex.tfcweathersystems.weather.WeatherEventDefinition;
import com.norrirex.tfcweathersystems.weather.WeatherEventRegistry;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;
import com.norrirex.tfcweathersystems.weather.WeatherObservation;
import com.norrirex.tfcweathersystems.weather.WeatherService;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;
import com.norrirex.tfcweathersystems.weather.WindEventDefinition;
import com.norrirex.tfcweathersystems.wind.WeatherClimateProvider;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.dries007.tfc.common.blocks.SnowPileBlock;
import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Static-only holder for the command tree and its handlers; the private constructor keeps it from
 * being instantiated.
 */
public final class WeatherCommands {
    /**
     * Operator permission level checked on both the root literal and the alias before any
     * subcommand is reachable.
     */
    private static final int REQUIRED_PERMISSION = 2;
    /**
     * Window, in game ticks, during which a repeated destructive command counts as confirmed; at
     * the normal 20 ticks per second this is 30 seconds.
     */
    private static final long CONFIRMATION_TICKS = 600L;
    /**
     * Raised by inferredPosition when the source has no entity, so console callers must pass an
     * explicit block position.
     */
    private static final SimpleCommandExceptionType NO_INFERRED_POSITION = new SimpleCommandExceptionType(Component.translatable("error.no_level"));
    /**
     * Pending confirmations per server, keyed by "actor:action" inside each server's map; weak
     * keys let a discarded server's entries be collected, and the outer map is wrapped for
     * synchronized access.
     */
    private static final Map<MinecraftServer, Map<String, Confirmation>> CONFIRMATIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private WeatherCommands() {
    }

    /**
     * Event hook that forwards the event's dispatcher to the tree builder below.
     */
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Builds the whole tree once and keeps the returned root node so the alias can redirect into
     * it; snowdepth and wind read their explicit position with getLoadedBlockPos, which fails for
     * unloaded chunks.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(Commands.literal("tfcweathersystems")
                .requires(source -> source.hasPermission(REQUIRED_PERMISSION))
                .then(weatherTree())
                .then(Commands.literal("snowdepth")
                        .executes(context -> snowDepth(context.getSource(), inferredPosition(context.getSource())))
                        .then(Commands.argument("block_pos", BlockPosArgument.blockPos())
                                .executes(context -> snowDepth(context.getSource(), BlockPosArgument.getLoadedBlockPos(context, "block_pos")))))
                .then(Commands.literal("wind")
                        .executes(context -> wind(context.getSource(), inferredPosition(context.getSource())))
                        .then(Commands.argument("block_pos", BlockPosArgument.blockPos())
                                .executes(context -> wind(context.getSource(), BlockPosArgument.getLoadedBlockPos(context, "block_pos")))))
                .then(Commands.literal("config").then(Commands.literal("validate")
                .executes(WeatherCommands::validateConfig)))
                .then(Commands.literal("data").then(Commands.literal("status").executes(WeatherCommands::dataStatus))));
        // The alias repeats the permission requirement because it is a separate node, so it is
        // checked there before the redirect to the root subtree.
        dispatcher.register(Commands.literal("tfws").requires(source -> source.hasPermission(REQUIRED_PERMISSION))
                .redirect(root));
    }

    /**
     * Drops every pending confirmation recorded for the given server, so a destructive command run
     * after this call must be requested twice again.
     */
    public static void clearRuntimeState(MinecraftServer server) {
        CONFIRMATIONS.remove(server);
    }

    /**
     * Builds the "weather" subtree; in "start", each optional trailing argument that is absent is
     * passed as NaN, and the "at" branches use getBlockPos, so forced starts and stops by id may
     * target unloaded positions.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> weatherTree() {
        return Commands.literal("weather")
                .then(Commands.literal("query")
                        .executes(context -> query(context.getSource(), inferredPosition(context.getSource())))
                        .then(Commands.argument("block_pos", BlockPosArgument.blockPos())
                                .executes(context -> query(context.getSource(), BlockPosArgument.getLoadedBlockPos(context, "block_pos")))))
                .then(Commands.literal("status")
                        .executes(context -> friendlyStatus(context.getSource(), inferredPosition(context.getSource())))
                        .then(Commands.argument("block_pos", BlockPosArgument.blockPos())
                                .executes(context -> friendlyStatus(context.getSource(), BlockPosArgument.getLoadedBlockPos(context, "block_pos")))))
                .then(Commands.literal("start")
                        .then(Commands.argument("event_type", WeatherTypeArgument.weatherType()).suggests(WeatherTypeArgument::suggest)
                                .executes(context -> start(context, inferredPosition(context.getSource()), Double.NaN, Float.NaN, Double.NaN))
                                .then(Commands.literal("at").then(Commands.argument("block_pos", BlockPosArgument.blockPos())
                                        .executes(context -> start(context, BlockPosArgument.getBlockPos(context, "block_pos"),
                                                Double.NaN, Float.NaN, Double.NaN))
                                        .then(Commands.argument("duration_days", DoubleArgumentType.doubleArg(0.05D, 30.0D))
                                                .executes(context -> start(context, BlockPosArgument.getBlockPos(context, "block_pos"),
                                                        DoubleArgumentType.getDouble(context, "duration_days"), Float.NaN, Double.NaN))
                                                .then(Commands.argument("radius_blocks", FloatArgumentType.floatArg(1.0F, 8192.0F))
                                                        .executes(context -> start(context, BlockPosArgument.getBlockPos(context, "block_pos"),
                                                                DoubleArgumentType.getDouble(context, "duration_days"),
                                                                FloatArgumentType.getFloat(context, "radius_blocks"), Double.NaN))
                                                        .then(Commands.argument("speed_blocks_per_day", DoubleArgumentType.doubleArg(0.0D, 512.0D))
                                                                .executes(context -> start(context, BlockPosArgument.getBlockPos(context, "block_pos"),
                                                                        DoubleArgumentType.getDouble(context, "duration_days"),
                                                                        FloatArgumentType.getFloat(context, "radius_blocks"),
                                                                        DoubleArgumentType.getDouble(context, "speed_blocks_per_day"))))))))
                                .then(Commands.argument("duration_days", DoubleArgumentType.doubleArg(0.05D, 30.0D))
                                        .executes(context -> start(context, inferredPosition(context.getSource()),
                                                DoubleArgumentType.getDouble(context, "duration_days"), Float.NaN, Double.NaN))
                                        .then(Commands.argument("radius_blocks", FloatArgumentType.floatArg(1.0F, 8192.0F))
                                                .executes(context -> start(context, inferredPosition(context.getSource()),
                                                        DoubleArgumentType.getDouble(context, "duration_days"),
                                                        FloatArgumentType.getFloat(context, "radius_blocks"), Double.NaN))
                                                .then(Commands.argument("speed_blocks_per_day", DoubleArgumentType.doubleArg(0.0D, 512.0D))
                                                        .executes(context -> start(context, inferredPosition(context.getSource()),
                                                                DoubleArgumentType.getDouble(context, "duration_days"),
                                                                FloatArgumentType.getFloat(context, "radius_blocks"),
                                                                DoubleArgumentType.getDouble(context, "speed_blocks_per_day"))))))))
                .then(Commands.literal("stop").executes(context -> stopWinning(context.getSource(), inferredPosition(context.getSource())))
                        .then(Commands.literal("at").then(Commands.argument("block_pos", BlockPosArgument.blockPos())
                                .executes(context -> stopWinning(context.getSource(), BlockPosArgument.getLoadedBlockPos(context, "block_pos")))))
                        .then(Commands.argument("event_id", LongArgumentType.longArg())
                                .executes(context -> stop(context.getSource(), LongArgumentType.getLong(context, "event_id"),
                                        inferredPosition(context.getSource())))
                                .then(Commands.literal("at").then(Commands.argument("block_pos", BlockPosArgument.blockPos())
                                        .executes(context -> stop(context.getSource(), LongArgumentType.getLong(context, "event_id"),
                                                BlockPosArgument.getBlockPos(context, "block_pos")))))))
                .then(Commands.literal("clear")
                        .then(Commands.literal("local")
                                .then(Commands.argument("radius_blocks", FloatArgumentType.floatArg(1.0F, 32768.0F))
                                        .then(Commands.argument("duration_days", DoubleArgumentType.doubleArg(0.05D, 365.0D))
                                                .executes(context -> clearLocal(context, inferredPosition(context.getSource())))
                                                .then(Commands.literal("at").then(Commands.argument("block_pos", BlockPosArgument.blockPos())
                                                        .executes(context -> clearLocal(context, BlockPosArgument.getBlockPos(context, "block_pos"))))))))
                        .then(Commands.literal("dimension").executes(WeatherCommands::clearDimension))
                        .then(Commands.literal("all").executes(WeatherCommands::clearAll)))
                .then(Commands.literal("region")
                        .executes(context -> region(context.getSource(), inferredPosition(context.getSource())))
                        .then(Commands.argument("block_pos", BlockPosArgument.blockPos())
                                .executes(context -> region(context.getSource(), BlockPosArgument.getBlockPos(context, "block_pos")))))
                .then(Commands.literal("debug").then(Commands.literal("on")
                        .executes(context -> debug(context.getSource(), true)))
                        .then(Commands.literal("off").executes(context -> debug(context.getSource(), false))));
    }

    /**
     * Starts a forced event of the named type at center. It checks that the dimension is enabled
     * and the data writable, resolves the type against primary and wind definitions, and fills
     * each NaN argument with a default. It then asks the service to create the front, and the
     * returned descriptor's id is echoed to the caller. Returns 1 on success and 0 on any refusal.
     */
    private static int start(CommandContext<CommandSourceStack> context, BlockPos center, double requestedDuration,
                             float requestedRadius, double requestedSpeed) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        ResourceLocation type = WeatherTypeArgument.get(context, "event_type");
        WeatherService service = WeatherService.get(level);
        // Dimension gating comes from the live service config, so a disabled dimension rejects the
        // command before any data is touched.
        if (!service.config().general().enabledIn(level.dimension().location())) {
            source.sendFailure(Component.translatable("error.dimension_disabled"));
            return 0;
        }
        if (rejectReadOnlyData(source, service)) {
            return 0;
        }
        // The registry is rebuilt from the current config on every call, so edited event lists
        // take effect without restarting.
        WeatherEventRegistry registry = new WeatherEventRegistry(service.config().primaryEvents(), service.config().windEvents());
        WeatherEventDefinition primary = registry.primary(type).orElse(null);
        WindEventDefinition wind = registry.wind(type).orElse(null);
        // Morning fog is accepted even when neither definition list contains it; it then falls
        // through to the 0.5-day duration and the 0.85 radius scale below.
        if (primary == null && wind == null && !BuiltinWeatherEvents.MORNING_FOG.equals(type)) {
            source.sendFailure(Component.translatable("error.invalid_event", type));
            return 0;
        }
        // Duration precedence is explicit value, then primary definition default, then wind
        // midpoint, then 0.5 days; for example, a wind event with min 1 and max 2 days gets 1.5.
        double duration = Double.isFinite(requestedDuration) ? requestedDuration
                : primary != null ? defaultDurationDays(primary, level)
                : wind != null ? (wind.durationMinDays() + wind.durationMaxDays()) * 0.5D : 0.5D;
        // Without an explicit radius, the major radius is scaled by the primary's own factor or by
        // 0.85; a major radius of 1000 with no primary gives 850 blocks.
        float radius = Float.isFinite(requestedRadius) ? requestedRadius
                : service.config().simulation().majorRadiusBlocks() * (primary == null ? 0.85F : primary.radiusScale());
        // Default speed is the midpoint of the configured movement range; a min of 100 and a max
        // of 300 blocks per day give 200.
        double speed = Double.isFinite(requestedSpeed) ? requestedSpeed
                : (service.config().simulation().movementMinBlocksPerDay()
                + service.config().simulation().movementMaxBlocksPerDay()) * 0.5D;
        try {
            // The requesting player's UUID is recorded as the starter; console and command-block
            // sources pass null.
            WeatherFrontDescriptor descriptor = service.startForcedEvent(type, center, duration, radius, speed,
                    source.getPlayer() == null ? null : source.getPlayer().getUUID());
            source.sendSuccess(() -> Component.translatable("commands.tfcweathersystems.weather.started",
                    weatherName(type), Long.toString(descriptor.id()), format(duration)), true);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Stops whichever event currently wins at pos, as reported by the public query API; an event
     * id of 0 in the snapshot means nothing is active there.
     */
    private static int stopWinning(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        WeatherService service = WeatherService.get(source.getLevel());
        if (rejectReadOnlyData(source, service)) {
            return 0;
        }
        WeatherSnapshot snapshot = WeatherApi.query(source.getLevel(), pos);
        if (snapshot.eventId() == 0L) {
            source.sendFailure(Component.translatable("commands.tfcweathersystems.weather.no_event"));
            return 0;
        }
        // Delegates to stop, which repeats the read-only check already done above before removing
        // the event.
        return stop(source, snapshot.eventId(), pos);
    }

    /**
     * Stops one event by id, passing the block position through to the service as context for the
     * removal; an unknown id yields a failure message and 0.
     */
    private static int stop(CommandSourceStack source, long eventId, BlockPos context) {
        WeatherService service = WeatherService.get(source.getLevel());
        if (rejectReadOnlyData(source, service)) {
            return 0;
        }
        if (!service.stopEvent(eventId, context)) {
            source.sendFailure(Component.translatable("error.event_not_found", Long.toString(eventId)));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.tfcweathersystems.weather.stopped", Long.toString(eventId)), true);
        return 1;
    }

    /**
     * Stops forced events whose moving center lies within the radius at the current calendar tick,
     * then adds a suppression zone of the same radius for the given number of days. Natural fronts
     * are not removed one by one; only the suppression zone acts on them. Always returns 1 once
     * the data is writable, even if no event was removed.
     */
    private static int clearLocal(CommandContext<CommandSourceStack> context, BlockPos center) {
        CommandSourceStack source = context.getSource();
        float radius = FloatArgumentType.getFloat(context, "radius_blocks");
        double duration = DoubleArgumentType.getDouble(context, "duration_days");
        WeatherService service = WeatherService.get(source.getLevel());
        if (rejectReadOnlyData(source, service)) {
            return 0;
        }
        long now = service.calendarTick();
        int removed = 0;
        for (WeatherFrontDescriptor event : service.savedData().forcedEvents()) {
            double dx = event.centerX(now) - center.getX();
            double dz = event.centerZ(now) - center.getZ();
            // Compares squared distances, widening the radius to double before squaring; with
            // radius 100 and an offset of (60, 80), 3600 + 6400 = 10000 is inside the boundary and
            // the event is stopped.
            if (dx * dx + dz * dz <= (double) radius * radius && service.stopEvent(event.id(), center)) {
                removed++;
            }
        }
        service.suppress(center, radius, duration);
        // Copied into an effectively final local so the message lambda can capture the count.
        int total = removed;
        source.sendSuccess(() -> Component.translatable("commands.tfcweathersystems.weather.cleared", total), true);
        return 1;
    }

    /**
     * Clears every forced event, suppression zone and tombstone in the source's dimension after a
     * confirmation keyed by the dimension id, so confirming one dimension does not authorise
     * another.
     */
    private static int clearDimension(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!confirmed(source, "dimension:" + source.getLevel().dimension().location())) {
            return 0;
        }
        WeatherService service = WeatherService.get(source.getLevel());
        // Checked after the confirmation step, so a refusal here still uses up a confirmed
        // request.
        if (service.savedData().futureVersion()) {
            source.sendFailure(Component.translatable("error.future_data_version",
                    "future", Integer.toString(3)));
            return 0;
        }
        // The three returned counts are summed for the message; the result is clamped to at least
        // 1 so a successful clear of empty data still reports success.
        WeatherSavedData.OverrideCounts counts = service.clearAllOverrides();
        int removed = counts.forcedEvents() + counts.suppressionZones() + counts.tombstones();
        source.sendSuccess(() -> Component.translatable("commands.tfcweathersystems.weather.cleared", removed), true);
        return Math.max(1, removed);
    }

    /**
     * Clears overrides in every loaded level after one confirmation shared by all of them.
     */
    private static int clearAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (!confirmed(source, "all")) {
            return 0;
        }
        // All levels are checked for future-version data before any is cleared, so the command
        // either clears every level or none.
        for (ServerLevel level : source.getServer().getAllLevels()) {
            if (WeatherService.get(level).savedData().futureVersion()) {
                source.sendFailure(Component.translatable("error.future_data_version",
                        "future", Integer.toString(3)));
                return 0;
            }
        }
        int removed = 0;
        // Second pass performs the clears and totals the removed entries across levels.
        for (ServerLevel level : source.getServer().getAllLevels()) {
            WeatherSavedData.OverrideCounts counts = WeatherService.get(level).clearAllOverrides();
            removed += counts.forcedEvents() + counts.suppressionZones() + counts.tombstones();
        }
        int total = removed;
        source.sendSuccess(() -> Component.translatable("commands.tfcweathersystems.weather.cleared", total), true);
        return Math.max(1, removed);
    }

    /**
     * Prints a debug breakdown for pos: the region, the winning event and, when a descriptor wins,
     * its timing and motion, followed by the resolved local observation. The climate sample,
     * snapshot and observation are all taken at one calendar tick so the lines agree with each
     * other.
     */
    private static int query(CommandSourceStack source, BlockPos pos) {
        ServerLevel level = source.getLevel();
        long tick = Calendars.get(level).getCalendarTicks();
        WeatherService service = WeatherService.get(level);
        WeatherClimateSample climate = WeatherClimateProvider.sample(level, pos, tick);
        WeatherSnapshot snapshot = service.query(pos, tick, climate);
        WeatherObservation observation = WeatherObservation.resolve(level, pos, tick, snapshot);
        line(source, "debug.region", snapshot.region().x() + ", " + snapshot.region().z());
        line(source, "debug.event", weatherName(snapshot.eventType()));
        line(source, "debug.event_id", Long.toString(snapshot.eventId()));
        // Timing and motion lines appear only when the service reports a winning descriptor;
        // otherwise the output skips from event id straight to precipitation.
        service.winningDescriptor(pos, tick, climate).ifPresent(descriptor -> {
            // Age and remaining time are clamped at zero so a tick outside the descriptor's window
            // never prints a negative duration.
            line(source, "debug.age", durationText(Math.max(0L, tick - descriptor.startCalendarTick())));
            line(source, "debug.remaining", durationText(Math.max(0L, descriptor.endCalendarTick() - tick)));
            FrontMotion.State motion = descriptor.motionAt(tick);
            line(source, "debug.front_center", format(motion.x()) + ", " + format(motion.z()));
            line(source, "debug.front_speed", format(motion.speed()) + " blocks/TFC day");
            line(source, "debug.front_heading", format(Math.toDegrees(motion.headingRadians())) + "°");
            // Core strength is sampled at the centre of the block column (+0.5) and shown as a
            // percentage.
            line(source, "debug.core_strength", format(descriptor.coreStrengthAt(pos.getX() + 0.5D, pos.getZ() + 0.5D, tick) * 100.0F) + "%");
        });
        line(source, "debug.precipitation", precipitationWithSource(observation.precipitation(), observation.tfcPassThrough()));
        line(source, "debug.intensity", format(observation.intensity() * 100.0F) + "%");
        line(source, "debug.base_temperature", format(observation.baseTemperature()) + " °C");
        line(source, "debug.weather_offset", format(observation.temperatureOffset()) + " °C");
        line(source, "debug.effective_temperature", format(observation.effectiveTemperature()) + " °C");
        line(source, "debug.wind", format(observation.effectiveWindMagnitude()));
        // A non-finite fog visibility means no fog applies and prints as "none".
        line(source, "debug.fog", Float.isFinite(observation.fogVisibility()) ? format(observation.fogVisibility()) + " blocks" : "none");
        // The seed is printed unsigned so values with the top bit set show as large positives
        // instead of negatives.
        line(source, "debug.seed", Long.toUnsignedString(snapshot.seed()));
        return 1;
    }

    /**
     * Player-facing status report built from the same tick-aligned climate sample, snapshot and
     * observation as query. It adds TFC's own weather state next to this system's local result.
     */
    private static int friendlyStatus(CommandSourceStack source, BlockPos pos) {
        ServerLevel level = source.getLevel();
        long tick = Calendars.get(level).getCalendarTicks();
        WeatherService service = WeatherService.get(level);
        WeatherClimateSample climate = WeatherClimateProvider.sample(level, pos, tick);
        WeatherSnapshot snapshot = service.query(pos, tick, climate);
        WeatherObservation observation = WeatherObservation.resolve(level, pos, tick, snapshot);
        // Looks up the descriptor whose id matches the snapshot's event among those near pos; if
        // none matches, including when the snapshot has no event, the "no event" line is shown
        // instead of event and motion lines.
        WeatherFrontDescriptor descriptor = service.descriptorsNear(pos, tick).stream()
                .filter(candidate -> candidate.id() == snapshot.eventId()).findFirst().orElse(null);
        source.sendSuccess(() -> Component.translatable("status.tfcweathersystems.header",
                pos.getX(), pos.getY(), pos.getZ()), false);
        if (descriptor == null) {
            source.sendSuccess(() -> Component.translatable("status.tfcweathersystems.no_event"), false);
        } else {
            Component sourceType = Component.translatable(descriptor.forced()
                    ? "status.tfcweathersystems.forced" : "status.tfcweathersystems.natural");
            // Remaining time is shown in TFC days at 24,000 calendar ticks per day; 36,000
            // remaining ticks print as 1.50.
            source.sendSuccess(() -> Component.translatable("status.tfcweathersystems.event",
                    weatherName(snapshot.eventType()), Long.toString(snapshot.eventId()), sourceType,
                    format(snapshot.influence() * 100.0F),
                    format(Math.max(0L, descriptor.endCalendarTick() - tick) / 24_000.0D)), false);
            FrontMotion.State motion = descriptor.motionAt(tick);
            source.sendSuccess(() -> Component.translatable("status.tfcweathersystems.motion",
                    format(motion.x()), format(motion.z()), format(motion.speed()),
                    format(Math.toDegrees(motion.headingRadians())),
                    format(descriptor.coreStrengthAt(pos.getX() + 0.5D, pos.getZ() + 0.5D, tick) * 100.0F)), false);
        }
        // Negative global rain is clamped to zero before being scaled to a percentage.
        source.sendSuccess(() -> Component.translatable("status.tfcweathersystems.tfc",
                yesNo(observation.tfc().weatherEnabled()),
                format(Math.max(0.0F, observation.tfc().globalRain()) * 100.0F),
                format(observation.tfc().localRainfall()),
                precipitationName(observation.tfc().precipitation()),
                format(observation.tfc().intensity() * 100.0F),
                yesNo(observation.tfc().thundering())), false);
        // The suffix tells whether the local result passes TFC's precipitation through or comes
        // from regional weather.
        source.sendSuccess(() -> Component.translatable("status.tfcweathersystems.local",
                precipitationName(observation.precipitation()),
                format(observation.intensity() * 100.0F),
                observation.tfcPassThrough() ? Component.translatable("status.tfcweathersystems.passthrough")
                        : Component.translatable("status.tfcweathersystems.regional")), false);
        source.sendSuccess(() -> Component.translatable("status.tfcweathersystems.temperature",
                format(observation.baseTemperature()), signed(observation.temperatureOffset()),
                format(observation.effectiveTemperature())), false);
        // Magnitudes are printed as percentages, while the direction components are printed raw.
        source.sendSuccess(() -> Component.translatable("status.tfcweathersystems.wind",
                format(observation.baseWindMagnitude() * 100.0F),
                format(observation.effectiveWindMagnitude() * 100.0F),
                format(observation.effectiveWindDirectionX()), format(observation.effectiveWindDirectionZ())), false);
        source.sendSuccess(() -> Component.translatable("status.tfcweathersystems.fog",
                Float.isFinite(observation.fogVisibility())
                        ? Component.translatable("status.tfcweathersystems.fog_blocks", format(observation.fogVisibility()))
                        : Component.translatable("status.tfcweathersystems.none"),
                yesNo(snapshot.severeThunderstorm()), yesNo(snapshot.blizzard())), false);
        return 1;
    }

    /**
     * Prints the region coordinates containing pos, using the region size from the live simulation
     * config.
     */
    private static int region(CommandSourceStack source, BlockPos pos) {
        int size = WeatherService.get(source.getLevel()).config().simulation().regionSizeBlocks();
        RegionKey region = RegionKey.containing(pos, size);
        line(source, "debug.region", region.x() + ", " + region.z());
        return 1;
    }

    /**
     * Reports snow depth at pos from a column scan bounded by the configured vertical search
     * limit. When no column is found, it prints only depth 0 and stops there.
     */
    private static int snowDepth(CommandSourceStack source, BlockPos pos) {
        ServerLevel level = source.getLevel();
        SnowRuntimeSettings.Snapshot settings = SnowRuntimeSettings.current();
        Optional<SnowColumn.View> view = SnowColumn.inspect(level, pos,
                settings.maxVerticalSearchBlocks());
        if (view.isEmpty()) {
            line(source, "debug.snow_depth", "0");
            return 1;
        }
        long tick = Calendars.get(level).getCalendarTicks();
        int days = Calendars.get(level).getCalendarDaysInMonth();
        // Temperature is read at the current calendar tick and month length, and it selects the
        // layer cap from the depth policy.
        float temperature = Climate.get(level).getInstantTemperature(level, pos, tick, days);
        int cap = settings.depthPolicy().maximumLayers(temperature);
        line(source, "debug.snow_depth", Integer.toString(view.get().logicalDepth()));
        // A negative cap from the policy means no limit applies.
        line(source, "debug.snow_cap", cap < 0 ? "unlimited" : Integer.toString(cap));
        // Notes when the bounded scan stopped before reaching the end of the column, so the depth
        // shown may be lower than the real one.
        line(source, "debug.snow_composition", view.get().blockCount() + " blocks; base "
                + level.getBlockState(view.get().base()).getBlock().getName().getString()
                + (view.get().complete() ? "" : "; bounded scan incomplete"));
        // Reports whether the column's base block is a TFC snow pile.
        line(source, "debug.snow_pile_base", Boolean.toString(level.getBlockState(view.get().base())
                .getBlock() instanceof SnowPileBlock));
        return 1;
    }

    /**
     * Compares TFC's base wind at pos with this system's resolved wind, printing the base vector,
     * the terrain multiplier, the added modifier and the final wind.
     */
    private static int wind(CommandSourceStack source, BlockPos pos) {
        ServerLevel level = source.getLevel();
        long tick = Calendars.get(level).getCalendarTicks();
        int days = Calendars.get(level).getCalendarDaysInMonth();
        Vec2 base = new BaseClimateAccess(Climate.get(level))
                .baseWind(level, pos, tick, days);
        WeatherClimateSample climate = WeatherClimateProvider.sample(level, pos, tick);
        WeatherSnapshot snapshot = WeatherService.get(level).query(pos, tick, climate);
        // Base magnitude is the length of the base vector; a base wind of (3, 4) gives 5.
        double baseMagnitude = Math.hypot(base.x, base.y);
        line(source, "debug.wind_base", format(Math.hypot(base.x, base.y))
                + " (" + format(base.x) + ", " + format(base.y) + ")");
        line(source, "debug.terrain_multiplier", format(climate.terrainWindProbabilityMultiplier()));
        // The modifier is the resolved magnitude minus the base, clamped at zero; a resolved
        // magnitude of 7 over a base of 5 prints 2.00, and a resolved wind weaker than the base
        // prints 0.00.
        line(source, "debug.wind_modifier", format(Math.max(0.0D,
                snapshot.windMagnitude() - baseMagnitude)));
        line(source, "debug.wind", format(snapshot.windMagnitude()) + " ("
                + format(snapshot.windDirectionX()) + ", " + format(snapshot.windDirectionZ()) + ")");
        return 1;
    }

    /**
     * Turns the per-player debug subscription on or off; getPlayerOrException rejects non-player
     * sources with a command error.
     */
    private static int debug(CommandSourceStack source, boolean enabled) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        DebugSubscriptionManager.set(player, enabled);
        // When turning debug off, the player's debug sync state is also cleared.
        if (!enabled) {
            PlayerWeatherSyncTracker.clearDebug(player);
        }
        source.sendSuccess(() -> Component.translatable(enabled
                        ? "commands.tfcweathersystems.weather.debug_enabled"
                        : "commands.tfcweathersystems.weather.debug_disabled"),
                false);
        return 1;
    }

    /**
     * Reports the result of the most recent config validation held by ServerConfig instead of
     * validating again; warnings are listed only when that result is valid.
     */
    private static int validateConfig(CommandContext<CommandSourceStack> context) {
        ConfigValidator.ValidationResult result = ServerConfig.lastValidation();
        if (!result.valid()) {
            context.getSource().sendFailure(Component.translatable("error.config_invalid",
                    String.join("; ", result.errors())));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.translatable("commands.tfcweathersystems.config.valid",
                ServerConfig.current().profileId()), false);
        result.warnings().forEach(warning -> context.getSource()
                .sendSuccess(() -> Component.literal(warning), false));
        return 1;
    }

    /**
     * Prints saved-data counts and runtime cache sizes for the source's level; the data version is
     * shown as "future" when flagged, otherwise as 3.
     */
    private static int dataStatus(CommandContext<CommandSourceStack> context) {
        WeatherService service = WeatherService.get(context.getSource().getLevel());
        WeatherSavedData data = service.savedData();
        context.getSource().sendSuccess(() -> Component.translatable("commands.tfcweathersystems.data.status",
                data.futureVersion() ? "future" : Integer.toString(3),
                data.profiles().size(), data.forcedEvents().size(), data.suppressionZones().size()), false);
        line(context.getSource(), "debug.cache", Integer.toString(service.cachedSnapshotCount()));
        line(context.getSource(), "debug.queue", Integer.toString(
                SnowMaintenance.statistics(context.getSource().getLevel())
                        .queuedLayers()));
        line(context.getSource(), "debug.tombstones", Integer.toString(data.tombstones().size()));
        line(context.getSource(), "debug.terrain_cache", Integer.toString(
                WeatherClimateProvider.statistics(context.getSource().getLevel()).entries()));
        return 1;
    }

    /**
     * Uses the source's position floored to a block, but only when the source has an entity;
     * sources without one must name a position.
     */
    private static BlockPos inferredPosition(CommandSourceStack source) throws CommandSyntaxException {
        if (source.getEntity() == null) {
            throw NO_INFERRED_POSITION.create();
        }
        return BlockPos.containing(source.getPosition());
    }

    // Destructive actions only run when the same actor repeats them before the confirmation expires.
    private static boolean confirmed(CommandSourceStack source, String action) {
        // A player or entity is keyed by UUID and any other source by its text name, so a
        // confirmation from one actor never completes another actor's request.
        String actor = source.getEntity() == null ? source.getTextName() : source.getEntity().getUUID().toString();
        String key = actor + ':' + action;
        long now = source.getLevel().getGameTime();
        Map<String, Confirmation> serverConfirmations = CONFIRMATIONS.computeIfAbsent(source.getServer(),
                ignored -> new HashMap<>());
        Confirmation prior = serverConfirmations.get(key);
        // The expiry check is inclusive: a request at tick 1000 expires at 1600, so a repeat at
        // 1600 runs and one at 1601 starts a new wait; the entry is removed on success, so a third
        // call must confirm again.
        if (prior != null && now <= prior.expiresAt()) {
            serverConfirmations.remove(key);
            return true;
        }
        // A first request, or one after expiry, records or overwrites the expiry and asks the
        // caller to repeat the command.
        serverConfirmations.put(key, new Confirmation(now + CONFIRMATION_TICKS));
        source.sendFailure(Component.translatable("commands.tfcweathersystems.weather.confirm"));
        return false;
    }

    /**
     * Sends a "label: value" chat line; a Component value is appended as-is so it stays
     * translatable, and any other value is appended as its String.valueOf text.
     */
    private static void line(CommandSourceStack source, String key, Object value) {
        source.sendSuccess(() -> {
            MutableComponent line = Component.translatable(key).append(": ");
            return value instanceof Component component ? line.append(component)
                    : line.append(String.valueOf(value));
        }, false);
    }

    /**
     * Maps a type id "ns:path" to the translation key "weather.ns.path".
     */
    private static Component weatherName(ResourceLocation type) {
        return Component.translatable("weather." + type.getNamespace() + "." + type.getPath());
    }

    /**
     * Lowercases the enum constant name with the root locale so the translation key does not
     * depend on the server's default locale.
     */
    private static Component precipitationName(PrecipitationMode precipitation) {
        return Component.translatable("precipitation.tfcweathersystems."
                + precipitation.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Precipitation name followed, in parentheses, by whether it comes from TFC pass-through or
     * from regional weather; copy() keeps the appends off the returned name component.
     */
    private static Component precipitationWithSource(
            PrecipitationMode precipitation, boolean tfcPassThrough) {
        return precipitationName(precipitation).copy()
                .append(" (")
                .append(Component.translatable(tfcPassThrough
                        ? "status.tfcweathersystems.passthrough" : "status.tfcweathersystems.regional"))
                .append(")");
    }

    private static Component yesNo(boolean value) {
        return Component.translatable(value ? "status.tfcweathersystems.yes" : "status.tfcweathersystems.no");
    }

    /**
     * Adds an explicit plus sign to zero and positive values, so 0 prints "+0.00" and -1.5 prints
     * "-1.50".
     */
    private static String signed(double value) {
        return (value >= 0.0D ? "+" : "") + format(value);
    }

    /**
     * Returns true, after sending the failure, when saved data is flagged as a future version;
     * callers then stop and return 0 without changing anything.
     */
    private static boolean rejectReadOnlyData(CommandSourceStack source, WeatherService service) {
        if (!service.savedData().futureVersion()) {
            return false;
        }
        source.sendFailure(Component.translatable("error.future_data_version",
                "future", Integer.toString(3)));
        return true;
    }

    /**
     * Two decimals with the root locale, so the decimal separator is always a dot whatever the
     * server's locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Shows both TFC days and raw calendar ticks; 36,000 ticks print "1.50 TFC days (36000
     * calendar ticks)".
     */
    private static String durationText(long calendarTicks) {
        return format(calendarTicks / 24_000.0D)
                + " TFC days (" + calendarTicks + " calendar ticks)";
    }

    // Intermittent events last for the average burst count, burst length and gaps between bursts.
    private static double defaultDurationDays(WeatherEventDefinition definition, ServerLevel level) {
        // A non-intermittent event uses the midpoint of its duration range; a range of 1 to 3 days
        // gives 2.
        if (!definition.isIntermittent()) {
            return (definition.durationMinDays() + definition.durationMaxDays()) * 0.5D;
        }
        WeatherEventDefinition.IntermittentSettings intermittent = definition.intermittent();
        double burstCount = (intermittent.burstCountMin() + intermittent.burstCountMax()) * 0.5D;
        double burstMinutes = (intermittent.burstMinMinutes() + intermittent.burstMaxMinutes()) * 0.5D;
        double gapMinutes = (intermittent.gapMinMinutes() + intermittent.gapMaxMinutes()) * 0.5D;
        // Calendar ticks corresponding to 1200 game ticks, floored at 1 so a zero conversion
        // cannot collapse the whole duration to zero.
        long calendarTicksPerDefaultMinute = Math.max(1L,
                Calendars.get(level).getFixedCalendarTicksFromTick(1200L));
        // Gaps fall between bursts, so there are burstCount - 1 of them, clamped at zero; with 3
        // bursts of 15 minutes and gaps of 5, that is 45 + 10 = 55 minutes of calendar ticks.
        double ticks = (burstCount * burstMinutes + Math.max(0.0D, burstCount - 1.0D) * gapMinutes)
                * calendarTicksPerDefaultMinute;
        // Converted at 24,000 calendar ticks per day and floored at 0.05 days, the smallest
        // duration the start command accepts.
        return Math.max(0.05D, ticks / 24_000.0D);
    }

    /**
     * Expiry game tick of a pending destructive command, compared against the level's game time.
     */
    private record Confirmation(long expiresAt) {
    }
}
