/*
 * Runs a scripted indoor/outdoor movement benchmark in a copied singleplayer world and records one
 * row of timings and renderer statistics per rendered frame into a flat double array. Each client
 * tick calls tick(), which works as a state machine: it opens the world, initializes once, and
 * then runs each phase through positioning, warmup, dwell and movement legs, exporting a CSV per
 * phase before closing. Renderer and climate code call the static hooks to accumulate values into
 * the row that beginFrame opened, and endFrame fills in the per-frame columns. All state is static
 * and is driven from the client thread; only serverReady and failure are written from the server
 * thread, which is why they are volatile.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherReadView;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.cloud.CloudSettings;
import com.norrirex.tfcweathersystems.client.fog.FogAirGrid;
import com.norrirex.tfcweathersystems.client.fog.FogEnclosureCache;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.climate.WeatherAwareClimateModel;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.IntermittentPattern;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;
import com.norrirex.tfcweathersystems.weather.WeatherService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Native indoor/outdoor proof. It drives movement through Minecraft's keybinds. */
public final class IndoorTransitionProof {
    /**
     * The proof never runs in production and needs the system property. The trace stays null until
     * tick initializes, so the hooks that do not check this flag still record nothing, because
     * add() and gpu() both test for a null trace.
     */
    private static final boolean ENABLED = !FMLEnvironment.production
            && Boolean.getBoolean("tfcweathersystems.indoorTransitionProof");
    private static final String WORLD = "tfws_owner_atmosphere_copy";
    /**
     * There are MODES.length * ROUTES.length phases, with the route changing fastest. For example,
     * modes "full,no_fog" and routes "house,porch" give phase 0 full/house, 1 full/porch, 2
     * no_fog/house and 3 no_fog/porch.
     */
    private static final String[] MODES = System.getProperty(
            "tfcweathersystems.indoorModes", "full,no_fog,no_enclosure,off").split(",");
    private static final String[] ROUTES = System.getProperty(
            "tfcweathersystems.indoorRoutes", "house,porch").split(",");
    /**
     * This is the number of movement legs per phase; the property is clamped to 2..40, so 1
     * becomes 2 and 99 becomes 40.
     */
    private static final int TRANSITIONS = Math.clamp(
            Integer.getInteger("tfcweathersystems.indoorTransitions", 4), 2, 40);
    /**
     * When this is blank, TRANSITIONS applies to every route; otherwise transitionCount() needs
     * one comma-separated count per route.
     */
    private static final String ROUTE_COUNTS =
            System.getProperty("tfcweathersystems.indoorRouteTransitions", "");
    /**
     * When this is set, phaseMode() takes one mode per route instead of using MODES, and that
     * requires MODES to hold exactly one entry.
     */
    private static final String ROUTE_MODES =
            System.getProperty("tfcweathersystems.indoorRouteModes", "");
    /**
     * The dwell time is clamped to 10..30 seconds and held as a double so it can be compared with
     * elapsed nanoseconds divided by 1e9.
     */
    private static final double DWELL = Math.clamp(
            Integer.getInteger("tfcweathersystems.indoorDwellSeconds", 15), 10, 30);
    /**
     * The warmup is clamped to 25..180 seconds before it is converted, so the default of 60
     * becomes 60_000_000_000 ns.
     */
    private static final long WARMUP_NANOS =
            Math.clamp(Integer.getInteger("tfcweathersystems.indoorWarmupSeconds", 60), 25, 180)
                    * 1_000_000_000L;
    /**
     * The column order here fixes the numeric indices used throughout the class, for example 7
     * swapMs, 22 to 25 the GPU stages, 33 climateCalls and 44 limiterWaitMs.
     */
    private static final String HEADER =
            "frame,ns,x,y,z,frameMs,renderMs,swapMs,tickMs,prepMs,atmosphereCpuMs,"
            + "enclosureMs,uploadMs,uploadBytes,textureBytes,allocations,blockReads,climateReads,"
            + "maskGeneration,maskSize,maskExposure,historyFrames,gpuDensityMs,gpuPrefixMs,"
            + "gpuSkyMs,gpuRefineMs,tintMs,tintSections,gcCount,gcMs,paused,mapRenderMs,mapTasksMs,"
            + "climateCalls,temperatureHits,temperatureScalar,dailyHits,dailyMisses,loopMs,limiterMs,focused,atmosphereThreadCpuMs,"
            + "loopThreadCpuMs,limiterRequestedMs,limiterWaitMs";
    /**
     * This gives 45 columns, which is the row stride of the trace array.
     */
    private static final int COLUMNS = HEADER.split(",").length;
    /**
     * The trace is row-major, so row r and column c sit at r * COLUMNS + c. It is allocated once
     * and reused by every phase.
     */
    private static double[] trace;
    /**
     * This counts the rows filled in the current phase; startPhase resets it to zero, so each
     * phase's export starts at row 0.
     */
    private static int rows;
    /**
     * The value -1 means no frame row is open, and add() then discards values.
     */
    private static int currentRow = -1;
    /**
     * The phase starts at -1 so that the first startPhase() increment yields phase 0. When it
     * reaches the phase count, the run is closing.
     */
    private static int phase = -1;
    /**
     * The leg parity sets direction: odd legs head to endpoint(false) or the last cave waypoint,
     * and even legs return to the start.
     */
    private static int leg;
    /**
     * Despite the name, this holds the phase whose setup screenshot has already been taken, which
     * limits capture() to one screenshot per phase.
     */
    private static int capturedLeg = -1;
    private static long frameStart;
    private static long previousFrame;
    private static long tickStart;
    private static long epoch;
    private static long setupStart;
    private static long dwellStart;
    private static long movementStart;
    /**
     * This is the duration of the most recent client tick, copied into every frame row at
     * endFrame.
     */
    private static double tickMs;
    private static boolean requested;
    private static boolean initialized;
    private static boolean positioning;
    private static boolean moving;
    private static boolean closing;
    private static boolean previousSky;
    /**
     * The server-thread task in startPhase sets this once the teleport and any fog setup are done;
     * positioning waits on it.
     */
    private static volatile boolean serverReady;
    /**
     * This holds any exception thrown by the server-thread setup task; tick() rethrows it on the
     * client thread.
     */
    private static volatile Throwable failure;
    /**
     * These snapshots are taken once at initialization. Every phase derives its settings from
     * them, so modes never compound, and cleanup restores them.
     */
    private static CloudSettings originalClouds;
    private static boolean originalFog;
    private static boolean originalEnclosure;
    private static boolean originalOcclusion;
    private static boolean originalAudio;
    /**
     * This is the stage of the opt-in lifecycle check, from 0 to 3.
     */
    private static int cleanupStage;
    /**
     * This counts ticks within the current cleanup stage and resets on each stage change; more
     * than 1200 fails the run.
     */
    private static int cleanupTicks;
    private static CompletableFuture<Void> reload;
    private static final List<String> MARKERS = new ArrayList<>();
    private static Recording recording;
    private static List<GarbageCollectorMXBean> collectors;
    private static ThreadMXBean cpuTimer;
    private static String currentLabel;
    /**
     * This is the client thread that registered the listeners. The climate counters only count
     * calls made on this thread.
     */
    private static Thread ownerThread;
    /**
     * Map task time can arrive between frames, so it collects here and moves into column 32 of the
     * next opened row.
     */
    private static double pendingMapTasks;
    /**
     * This is the index into CAVE_PATH of the current underground target.
     */
    private static int waypoint;
    /**
     * This is true only while verifyTemperatureResults computes a baseline value with caches
     * bypassed.
     */
    private static boolean bypassTemperature;
    /**
     * This yaw is forced onto the player on every tick and every frame by holdHeading.
     */
    private static float controlYaw;
    private static boolean failed;
    /**
     * This is the game time of the last door interaction, used to space door uses at least 10
     * ticks apart.
     */
    private static long lastDoorUse;
    /**
     * This flag makes the focus-wait message log only once per unfocused stretch.
     */
    private static boolean waitingForFocus;

    // Waypoints of the underground route, from the outside stop to the inside stop.
    private static final Vec3[] CAVE_PATH = {
            new Vec3(16564.5, 51.0, -5706.5),
            new Vec3(16566.0, 51.0, -5706.5),
            new Vec3(16568.5, 51.0, -5706.5),
            new Vec3(16568.5, 74.0, -5706.5),
            new Vec3(16569.44, 73.74, -5706.18),
            new Vec3(16575.66, 73.74, -5706.18)
    };

    private IndoorTransitionProof() {}
    public static boolean enabled() {
        return ENABLED;
    }
    /**
     * This returns non-null only during the measured part of a phase, after setup and before
     * closing. beginFrame, frameId and mapTasks all use it as their gate.
     */
    public static String label() {
        return ENABLED && initialized && !positioning && !closing ? currentLabel : null;
    }

    /** Renderer-owned worker IDs carry a phase and row so late work cannot pollute the next frame. */
    public static long frameId() {
        // Phase is offset by one so phase 0 still yields a non-zero high word. For example, phase
        // 2 and row 17 give (3 << 32) | 17.
        return label() == null || currentRow < 0 ? -1L : ((long) (phase + 1) << 32) | currentRow;
    }

    /**
     * Like the hooks below, this converts nanoseconds to milliseconds and adds into the open row,
     * so several calls in one frame sum.
     */
    public static void swap(long value) {
        add(7, value / 1_000_000.0);
    }
    public static void atmosphere(long value) {
        add(10, value / 1_000_000.0);
    }
    public static void enclosure(long value) {
        add(11, value / 1_000_000.0);
    }
    /**
     * This records both the upload time in column 12 and the byte count in column 13 for the same
     * frame.
     */
    public static void upload(long value, int bytes) {
        add(12, value / 1_000_000.0);
        add(13, bytes);
    }
    public static void tint(long value) {
        add(26, value / 1_000_000.0);
    }
    /**
     * Each call counts one tinted section in the current frame.
     */
    public static void tintSection() {
        add(27, 1);
    }
    public static void mapRender(long value) {
        add(31, value / 1_000_000.0);
    }

    /**
     * Unlike the other hooks, this does not need an open row; the time is buffered until the next
     * beginFrame.
     */
    public static void mapTasks(long value) {
        if (label() != null) {
            pendingMapTasks += value / 1_000_000.0;
        }
    }
    /**
     * Calls from other threads are not counted, so the column only reflects client-thread climate
     * lookups.
     */
    public static void climateCall() {
        if (Thread.currentThread() == ownerThread) {
            add(33, 1);
        }
    } public static void temperatureHit() {
        if (enabled() && Thread.currentThread() == ownerThread) {
            add(34, 1);
        }
    } public static void temperatureScalar() {
        if (enabled() && Thread.currentThread() == ownerThread) {
            add(35, 1);
        }
    }

    /**
     * This is true only on the owner thread and only during a baseline read in
     * verifyTemperatureResults.
     */
    public static boolean bypassTemperatureCache() {
        return enabled() && Thread.currentThread() == ownerThread && bypassTemperature;
    } public static boolean nativeTemperatureOnly() {
        // This is false during setup, positioning and closing. The phase bounds check also keeps
        // phaseMode() from indexing past the modes once phase reaches the phase count.
        if (!enabled() || closing || phase < 0
                || phase >= MODES.length * ROUTES.length || positioning) {
            return false;
        }
        String mode = phaseMode();
        return mode.equals("native_temperature") || mode.equals("native_off");
    }

    /**
     * A hit goes to column 36 and a miss to column 37.
     */
    public static void dailyTemperature(boolean hit) {
        if (enabled() && Thread.currentThread() == ownerThread) {
            add(hit ? 36 : 37, 1);
        }
    }
    public static void loop(long nanos) {
        if (enabled()) {
            add(38, nanos / 1_000_000.0);
        }
    }
    /**
     * This returns -1 before initialization; the thread-CPU hooks treat a negative start as "not
     * measured" and skip it.
     */
    public static long cpuTime() {
        return cpuTimer == null ? -1L : cpuTimer.getCurrentThreadCpuTime();
    }
    /**
     * This adds the current thread's CPU time spent since started, clamped at zero, into column
     * 41.
     */
    public static void atmosphereThreadCpu(long started) {
        if (started >= 0L) {
            add(41, Math.max(0L, cpuTime() - started) / 1_000_000.0);
        }
    }
    public static void loopThreadCpu(long started) {
        if (started >= 0L) {
            add(42, Math.max(0L, cpuTime() - started) / 1_000_000.0);
        }
    }
    public static void limiter(long nanos) {
        if (enabled()) {
            add(39, nanos / 1_000_000.0);
        }
    }
    /**
     * The requested pacing in seconds is stored in milliseconds in column 43, beside the actual
     * wait in column 44.
     */
    public static void pacingWait(double requestedSeconds, long waitNanos) {
        if (enabled()) {
            add(43, requestedSeconds * 1000.0);
            add(44, waitNanos / 1_000_000.0);
        }
    }

    /** Writes GPU timings into the row named by the frame id; ids from other phases are ignored. */
    public static void gpu(long frameId, long density, long prefix, long sky, long refine) {
        // GPU results arrive after their frame, so they are assigned to the row named in the id
        // rather than added to the open row. The low 32 bits give the row, and rows not yet
        // allocated in this phase are dropped.
        if (frameId < 0L || trace == null || (int) (frameId >>> 32) != phase + 1 || (int) frameId >= rows) {
            return;
        }
        int b = (int) frameId * COLUMNS;
        trace[b + 22] = density / 1_000_000.0;
        trace[b + 23] = prefix / 1_000_000.0;
        trace[b + 24] = sky / 1_000_000.0;
        trace[b + 25] = refine / 1_000_000.0;
    }
    /**
     * Values arriving while no row is open, or after capacity is exhausted, are silently
     * discarded.
     */
    private static void add(int column, double value) {
        if (currentRow >= 0 && currentRow < rows && trace != null) {
            trace[currentRow * COLUMNS + column] += value;
        }
    }

    /**
     * The listeners are registered once, at initialization. HIGHEST on Pre and LOWEST on Post make
     * the measured spans enclose the other listeners' work.
     */
    private static void listeners() {
        ownerThread = Thread.currentThread();
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ClientTickEvent.Pre.class,
                event -> {
                    // The heading and keys are applied at tick start, so this tick's input
                    // handling sees them.
                    tickStart = System.nanoTime();
                    holdHeading();
                });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ClientTickEvent.Post.class,
                event -> tickMs = (System.nanoTime() - tickStart) / 1_000_000.0);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, RenderFrameEvent.Pre.class,
                event -> beginFrame());
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderFrameEvent.Post.class,
                event -> endFrame());
    }

    /**
     * The frameMs of the previous row is written here because it is only known at the next frame
     * start. It is the interval from that row's frame start to this one.
     */
    private static void beginFrame() {
        holdHeading();
        frameStart = System.nanoTime();
        if (currentRow >= 0 && previousFrame != 0L) {
            trace[currentRow * COLUMNS + 5] = (frameStart - previousFrame) / 1_000_000.0;
        }
        // Clearing the row first means hooks fired on a frame that is not recorded, such as one
        // with a screen open, add nothing.
        currentRow = -1;
        if (label() == null || Minecraft.getInstance().screen != null) {
            return;
        }
        // With 300_000 rows per phase, exceeding capacity fails the run instead of wrapping.
        if (rows >= trace.length / COLUMNS) {
            throw new IllegalStateException(
                    "Transition trace capacity exhausted; never overwrite evidence");
        }
        int row = rows++;
        int b = row * COLUMNS;
        // Rows are reused across phases and add() accumulates, so the row must be zeroed before
        // use.
        Arrays.fill(trace, b, b + COLUMNS, 0.0);
        trace[b + 32] = pendingMapTasks;
        pendingMapTasks = 0.0;
        currentRow = row;
        trace[b] = row;
        // Column 1 is nanoseconds since epoch, the same base used by the markers.
        trace[b + 1] = frameStart - epoch;
        // This is only updated for recorded frames. endFrame resets it to 0 after an unrecorded
        // frame, so the next row's frameMs is not written.
        previousFrame = frameStart;
    }

    /**
     * This is called from both tick start and frame start, so mouse-driven rotation between them
     * is overwritten.
     */
    private static void holdHeading() {
        Minecraft client = Minecraft.getInstance();
        if (!initialized || client.player == null || closing) {
            return;
        }
        if (!moving) {
            // Movement keys are released whenever the player is not in a leg, which includes
            // positioning.
            releaseInput();
        }
        if (positioning) {
            return;
        }
        client.player.setYRot(controlYaw);
        client.player.yRotO = controlYaw;
        client.player.setXRot(0F);
        client.player.xRotO = 0F;
        // Strafe and sprint are always held up, so only forward, back, jump and sneak move the
        // player.
        client.options.keyLeft.setDown(false);
        client.options.keyRight.setDown(false);
        client.options.keySprint.setDown(false);
    }


    /**
     * This fills the columns known only at frame end; an unrecorded frame just clears
     * previousFrame.
     */
    private static void endFrame() {
        if (currentRow < 0) {
            previousFrame = 0L;
            return;
        }
        Minecraft client = Minecraft.getInstance();
        int b = currentRow * COLUMNS;
        Vec3 position = client.player.position();
        trace[b + 2] = position.x;
        trace[b + 3] = position.y;
        trace[b + 4] = position.z;
        // renderMs is measured from beginFrame to now within the same frame, unlike frameMs, which
        // spans to the next frame.
        trace[b + 6] = (System.nanoTime() - frameStart) / 1_000_000.0;
        trace[b + 8] = tickMs;
        // The values in the preparation array are copied by fixed index into the prep, texture,
        // allocation, block-read and climate-read columns.
        long[] prep = SpatialFogRenderer.proofPreparation();
        trace[b + 9] = prep[0] / 1_000_000.0;
        trace[b + 14] = prep[5];
        trace[b + 15] = prep[1];
        trace[b + 16] = prep[2];
        trace[b + 17] = prep[3];
        FogEnclosureCache cache = SpatialFogRenderer.enclosure();
        // The grid can be null; size then records 0 and exposure records -1, which tells it apart
        // from a real exposure.
        FogAirGrid grid = cache.complete();
        trace[b + 18] = cache.generation();
        trace[b + 19] = grid == null ? 0 : grid.size();
        Vec3 eye = client.player.getEyePosition();
        // Exposure is read at the block containing the player's eye, with 1F as the fallback
        // value.
        trace[b + 20] = grid == null ? -1
                : grid.exposureAtOrElse(
                        (int) Math.floor(eye.x), (int) Math.floor(eye.y), (int) Math.floor(eye.z),
                        1F);
        trace[b + 30] = client.isPaused() ? 1 : 0;
        trace[b + 40] = client.isWindowActive() ? 1 : 0;
        // These are cumulative collector totals since JVM start, not per-frame deltas; consumers
        // must difference consecutive rows.
        long gcCount = 0, gcTime = 0;
        for (GarbageCollectorMXBean collector : collectors) {
            gcCount += collector.getCollectionCount();
            gcTime += collector.getCollectionTime();
        }
        trace[b + 28] = gcCount;
        trace[b + 29] = gcTime;
    }

    /** Client-tick orchestration. Keyboard dispatch never bypasses Minecraft's input layer. */
    public static void tick() {
        // Each call advances at most one step of the sequence: open the world, initialize,
        // lifecycle or close, positioning, focus check, then either movement or the dwell timer.
        if (!ENABLED) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // A failure from the server thread is rethrown here, so it stops the client thread.
        if (failure != null) {
            throw new IllegalStateException("Transition fixture failed", failure);
        }
        // This runs once, from a settled title screen. requested stops the world from being opened
        // again.
        if (!requested && client.screen instanceof TitleScreen && client.getOverlay() == null) {
            Path game = client.gameDirectory.toPath().toAbsolutePath().normalize();
            // The run refuses any game directory that lacks both the path fragment and the marker
            // file.
            if (!game.toString().contains("TFC_Weather_Systems_1.21.1")
                    || !Files.isRegularFile(game.resolve(".owned-atmosphere-fixture"))) {
                throw new IllegalStateException("Unmarked transition fixture");
            }
            // Audio must use the no-output driver setting, and the window must not be fullscreen.
            if (!"null".equals(System.getenv("ALSOFT_DRIVERS")) || client.getWindow().isFullscreen()) {
                throw new IllegalStateException("Transition fixture requires no-output audio and a window");
            }
            requested = true;
            client.createWorldOpenFlows().openWorld(WORLD, () -> {
                throw new IllegalStateException("Cannot open copied world");
            });
            return;
        }

        // Nothing proceeds while the world is loading or any screen or overlay is up.
        IntegratedServer server = client.getSingleplayerServer();
        if (client.level == null || client.player == null || server == null
                || client.getOverlay() != null || client.screen != null) {
            return;
        }
        if (!initialized) {
            // The server's world root must be exactly the copied save under this game directory.
            if (!server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                    .equals(client.gameDirectory.toPath().resolve("saves").resolve(WORLD)
                            .toAbsolutePath().normalize())) {
                throw new IllegalStateException("Unexpected diagnostic world directory");
            }
            initialized = true;
            originalClouds = ClientVisualSettings.clouds;
            originalFog = ClientVisualSettings.fogEnabled;
            originalEnclosure = ClientVisualSettings.fogEnclosureEnabled;
            originalOcclusion = ClientVisualSettings.occludedSkySkipping;
            originalAudio = ClientVisualSettings.audioEnabled;
            // The buffer holds 300_000 rows times 45 columns, or 13.5 million doubles, about 108
            // MB, allocated once for all phases.
            trace = new double[300_000 * COLUMNS];
            collectors = ManagementFactory.getGarbageCollectorMXBeans();
            cpuTimer = ManagementFactory.getThreadMXBean();
            // Thread CPU timing backs columns 41 and 42, so the run fails when it is unsupported
            // and enables it when it is off.
            if (!cpuTimer.isCurrentThreadCpuTimeSupported()) {
                throw new IllegalStateException("Native proof requires thread CPU timing");
            }
            if (!cpuTimer.isThreadCpuTimeEnabled()) {
                cpuTimer.setThreadCpuTimeEnabled(true);
            }
            // Every ns column and marker time is relative to this epoch; the UTC instant written
            // next anchors it to wall time.
            epoch = System.nanoTime();
            Instant utc = Instant.now();
            listeners();
            try {
                Files.writeString(client.gameDirectory.toPath().resolve("trace-convention.json"),
                        "{\"intervalStartsAtFrame\":true,\"epochUtc\":\"" + utc
                                + "\",\"threadCpuRecorded\":true}");
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
            try {
                // JFR runs unless the property is "false". It records with execution and native
                // sampling every 5 ms and is capped at 192 MiB and 40 minutes.
                if (Boolean.parseBoolean(System.getProperty("tfcweathersystems.indoorJfr", "true"))) {
                    recording = new Recording(Configuration.getConfiguration("profile"));
                    recording.disable("jdk.CPULoad");
                    recording.disable("jdk.CPUInformation");
                    recording.disable("jdk.ThreadContextSwitchRate");
                    recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(5));
                    recording.enable("jdk.NativeMethodSample").withPeriod(Duration.ofMillis(5));
                    recording.setMaxSize(192L * 1_048_576L);
                    recording.setMaxAge(Duration.ofMinutes(40));
                    recording.start();
                }
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            TFCWeatherSystems.LOGGER.info("TFWS_TRANSITION_METADATA java={} framebuffer={}x{} "
                    + "vsync={} cap={} view={} sim={} audio={} master={} calendar={}",
                    System.getProperty("java.runtime.version"),
                    client.getMainRenderTarget().viewWidth, client.getMainRenderTarget().viewHeight,
                    client.options.enableVsync().get(), client.options.framerateLimit().get(),
                    client.options.renderDistance().get(), client.options.simulationDistance().get(),
                    System.getenv("ALSOFT_DRIVERS"),
                    client.options.getSoundSourceVolume(SoundSource.MASTER),
                    Calendars.CLIENT.getCalendarTicks());
            // startPhase moves phase from -1 to 0 and begins positioning.
            startPhase();
            return;
        }

        if (closing) {
            // The reload/feature-off lifecycle check is opt-in.
            if (Boolean.getBoolean("tfcweathersystems.indoorLifecycle") && !cleanup()) {
                return;
            }
            close();
            return;
        }
        if (positioning) {
            // While unfocused, setupStart keeps being reset, so the warmup and screenshot delays
            // count only focused time.
            if (!client.isWindowActive()) {
                setupStart = System.nanoTime();
                if (!waitingForFocus) {
                    TFCWeatherSystems.LOGGER.info("TFWS_TRANSITION_WAITING_FOCUS no measured interval starts in the background");
                }
                waitingForFocus = true;
                return;
            }
            waitingForFocus = false;
            // Positioning waits for the server teleport, then for the full warmup.
            if (!serverReady || System.nanoTime() - setupStart < WARMUP_NANOS) {
                return;
            }
            // The temperature checks run before every phase, not only the first.
            verifyTemperatureResults();
            Abilities abilities = client.player.getAbilities();
            // Only the house route walks; porch and underground fly.
            abilities.flying = !ROUTES[phase % ROUTES.length].equals("house");
            client.player.onUpdateAbilities();
            client.options.hideGui = false;
            // Focus loss must not pause the game, because it is handled below as a run failure.
            client.options.pauseOnLostFocus = false;
            // This baseline lets the first sky-visibility change during a leg log a roof_crossing
            // marker.
            previousSky = client.level.canSeeSky(BlockPos.containing(client.player.getEyePosition()));
            positioning = false;
            // The first departure happens DWELL seconds after this stationary start.
            dwellStart = System.nanoTime();
            marker("stationary_start");
            return;
        }
        if (!client.isWindowActive()) {
            // Losing focus during a measured phase fails the run.
            releaseInput();
            marker("focus_lost");
            export();
            failed = true;
            closing = true;
            TFCWeatherSystems.LOGGER.error("TFWS_TRANSITION_FAILED focus lost; partial data cannot satisfy acceptance");
            close();
            return;
        }

        long now = System.nanoTime();
        if (moving) {
            // This only acts on the house route.
            openExistingDoor();
            boolean sky = client.level.canSeeSky(BlockPos.containing(client.player.getEyePosition()));
            if (sky != previousSky) {
                previousSky = sky;
                marker("roof_crossing");
            }
            boolean underground = ROUTES[phase % ROUTES.length].equals("underground");
            // Flying is reasserted every tick on the underground route so the player cannot drop
            // while moving between waypoints.
            if (underground && !client.player.getAbilities().flying) {
                client.player.getAbilities().flying = true;
                client.player.onUpdateAbilities();
            }
            // The underground route follows the current waypoint; the other routes go straight to
            // the endpoint chosen by leg parity.
            Vec3 target = underground ? CAVE_PATH[waypoint]
                    : endpoint((leg & 1) == 0);
            Vec3 delta = target.subtract(client.player.position());
            double distance = delta.horizontalDistance();
            Vec3 velocity = client.player.getDeltaMovement();
            // Arrival needs horizontal distance within 0.12 underground or 0.30 elsewhere, and
            // vertical distance within 0.60. Underground also needs the player nearly stopped,
            // below 0.06 horizontal speed.
            if (distance <= (underground ? 0.12 : 0.30) && Math.abs(delta.y) <= 0.60
                    && (!underground || velocity.horizontalDistance() < 0.06)) {
                releaseInput();
                // An intermediate waypoint steps the index toward the leg's last one (0 on even
                // legs, the final index on odd legs) and restarts the 25-second timeout.
                if (underground && waypoint != ((leg & 1) == 0 ? 0 : CAVE_PATH.length - 1)) {
                    waypoint += (leg & 1) == 0 ? -1 : 1;
                    movementStart = now;
                    return;
                }
                moving = false;
                dwellStart = now;
                // Arrival headings are fixed: underground faces 0; house faces 0 at the far end
                // and 180 at the start; porch faces -90 at the far end and 90 at the start.
                controlYaw = underground ? 0F : ROUTES[phase % ROUTES.length].equals("house") ? ((leg & 1) == 1 ? 0F : 180F)
                        : (leg & 1) == 1 ? -90F : 90F;
                holdHeading();
                marker("arrival");
            } else {
                // On the house route the player first lines up on x, more than 0.05 off. Sneak is
                // held meanwhile, which also stops openExistingDoor from acting until aligned.
                boolean alignDoor = ROUTES[phase % ROUTES.length].equals("house")
                        && Math.abs(delta.x) > 0.05;
                // Keep the doorway axis separate from the
                // destination axis.
                Vec3 aim = alignDoor ? new Vec3(delta.x, 0, 0) : delta;
                // This uses Minecraft's yaw convention, where 0 faces +z and 90 faces -x. A target
                // straight ahead on +z gives atan2(0, 1) = 0, and one on -x gives atan2(1, 0) = 90
                // degrees.
                controlYaw = (float) (Math.atan2(-aim.x, aim.z) * 180.0 / Math.PI);
                holdHeading();
                // This is the horizontal velocity component toward the target, in blocks per tick;
                // it is zero when already on top of it.
                double closingSpeed = distance > 0.001
                        ? (velocity.x * delta.x + velocity.z * delta.z) / distance : 0.0;
                // When flying, the player brakes once they would cover the remaining distance in
                // about ten ticks plus a margin. For example, at a closing speed of 0.1 on the
                // porch, braking starts below 1.0 + 0.15 = 1.15 blocks.
                boolean brake = client.player.getAbilities().flying
                        && closingSpeed > (underground ? 0.002 : 0.025)
                        && distance < closingSpeed * 10.0 + (underground ? 0.04 : 0.15);
                // Forward is held while aligning with the door or while farther than the stop
                // radius, and is released while braking.
                client.options.keyUp.setDown((alignDoor || distance > (underground ? 0.045 : 0.25)) && !brake);
                // Back is only used for braking off the underground route.
                client.options.keyDown.setDown(!underground && brake);
                // Hold vertical keys back while still lining up with the shaft.
                boolean alignShaft = underground && Math.abs(delta.y) > 1.0 && distance > 0.075;
                // Jump and sneak move the player vertically once the y gap exceeds 0.35. In the
                // shaft this waits until the player is within 0.075 horizontally, so the climb is
                // not blocked by walls.
                client.options.keyJump.setDown(!alignShaft && delta.y > 0.35);
                client.options.keyShift.setDown(alignDoor || !alignShaft && delta.y < -0.35);
                // A leg or waypoint not reached within 25 seconds of movementStart exports the
                // partial trace and fails the run.
                if (now - movementStart > 25_000_000_000L) {
                    export();
                    failed = true;
                    closing = true;
                    TFCWeatherSystems.LOGGER.error("TFWS_TRANSITION_FAILED real input blocked at {} toward {} velocity={} fluid={} feet={}",
                            client.player.position(), target, velocity,
                            client.level.getFluidState(client.player.blockPosition()),
                            client.level.getBlockState(client.player.blockPosition()));
                    close();
                }
            }
        } else if ((now - dwellStart) / 1_000_000_000.0 >= DWELL) {
            // A phase runs exactly transitionCount() legs before its final dwell ends it. With the
            // default of 4 the player ends back at the start endpoint.
            if (leg >= transitionCount()) {
                export();
                startPhase();
                return;
            }
            if (!ROUTES[phase % ROUTES.length].equals("house")) {
                client.player.getAbilities().flying = true;
                client.player.onUpdateAbilities();
            }
            leg++;
            // Odd legs start from waypoint 0 and head toward index 1; even legs start from the
            // last waypoint and head toward length - 2. With 6 waypoints, leg 1 steps 1 to 5 and
            // leg 2 steps 4 to 0.
            waypoint = (leg & 1) == 0 ? CAVE_PATH.length - 2 : 1;
            moving = true;
            movementStart = now;
            marker("departure");
        }
    }

    private static int transitionCount() {
        // The per-route counts are parsed on every call, and an entry outside 2..40 throws rather
        // than clamping.
        if (ROUTE_COUNTS.isBlank()) {
            return TRANSITIONS;
        }
        String[] counts = ROUTE_COUNTS.split(",");
        if (counts.length != ROUTES.length) {
            throw new IllegalArgumentException("One transition count per route is required");
        }
        int value = Integer.parseInt(counts[phase % ROUTES.length]);
        if (value < 2 || value > 40) {
            throw new IllegalArgumentException("Transition count must be2..40");
        }
        return value;
    }

    private static String phaseMode() {
        if (ROUTE_MODES.isBlank()) {
            // Without per-route modes, each group of ROUTES.length phases shares one mode.
            return MODES[phase / ROUTES.length];
        }
        String[] modes = ROUTE_MODES.split(",");
        // With per-route modes there is only one phase group, so each route runs once with its own
        // mode. For example, modes "full,off" with routes "house,porch" give house/full, then
        // porch/off.
        if (MODES.length != 1 || modes.length != ROUTES.length) {
            throw new IllegalArgumentException(
                    "Route modes require one mode per route and one phase group");
        }
        return modes[phase % ROUTES.length];
    }

    private static Vec3 endpoint(boolean start) {
        // endpoint(true) is where each phase teleports the player and where even legs end; unknown
        // route names throw.
        return switch (ROUTES[phase % ROUTES.length]) {
            case "house" -> new Vec3(16584.625, 73, start ? -5716.27 : -5707.83);
            case "porch" -> new Vec3(start ? 16569.44 : 16575.66, 73.74, -5706.18);
            case "underground" -> CAVE_PATH[start ? 0 : CAVE_PATH.length - 1];
            default -> throw new IllegalArgumentException("Unknown route");
        };
    }

    private static void openExistingDoor() {
        // Doors are only handled on the house route.
        if (!ROUTES[phase % ROUTES.length].equals("house")) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        BlockPos door = new BlockPos(16584, 73, -5713);
        BlockState state = client.level.getBlockState(door);
        // The door is used through the client's normal interaction path, and only when it is a
        // closed door, the player is not crouching, at least 10 game ticks have passed and the
        // player is within sqrt(24), about 4.9 blocks, of its center.
        if ((Object) state.getBlock() instanceof DoorBlock && !state.getValue(DoorBlock.OPEN) && !client.player.isCrouching()
                && client.level.getGameTime() - lastDoorUse >= 10 && client.player.distanceToSqr(Vec3.atCenterOf(door)) <= 24.0) {
            lastDoorUse = client.level.getGameTime();
            client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(door), Direction.NORTH, door, false));
            marker("door_use");
        }
    }
    private static void verifyTemperatureResults() {
        // The checks cover scope nesting, exact instant temperatures, exact daily temperatures and
        // the absence of memoization for addon models; any mismatch throws.
        if (BaseClimateAccess.isResolving()) {
            throw new IllegalStateException("Base scope leaked before proof");
        }
        BaseClimateAccess.Scope outer = BaseClimateAccess.enter();
        try {
            // Closing the inner scope must leave the outer one active, and closing the outer one,
            // twice, must leave no scope.
            try (BaseClimateAccess.Scope inner = BaseClimateAccess.enter()) {
                if (!BaseClimateAccess.isResolving()) {
                    throw new IllegalStateException("Nested scope missing");
                }
            }
            if (!BaseClimateAccess.isResolving()) {
                throw new IllegalStateException("Parent scope lost");
            }
        } finally {
            // Closing twice must be harmless.
            outer.close();
            outer.close();
        }
        if (BaseClimateAccess.isResolving()) {
            throw new IllegalStateException("Base scope leaked after close");
        }
        Minecraft client = Minecraft.getInstance();
        net.dries007.tfc.util.climate.ClimateModel model =
                net.dries007.tfc.util.climate.Climate.get(client.level);
        long currentTick = Calendars.CLIENT.getCalendarTicks();
        int daysInMonth = Calendars.CLIENT.getCalendarDaysInMonth();
        int comparisons = 0;
        // Three ticks times an 11 by 11 grid gives 363 positions, each read twice, for 726
        // comparisons. Positions are 3 blocks apart with a y offset of (ox + oz) & 3, for example
        // (-5 + 2) & 3 = 1.
        for (long tick : new long[] {currentTick - 4000L, currentTick, currentTick + 4000L}) {
            for (int ox = -5; ox <= 5; ox++) {
                for (int oz = -5; oz <= 5; oz++) {
                    BlockPos position = client.player.blockPosition()
                            .offset(ox * 3, ((ox + oz) & 3), oz * 3);
                    // Keep the baseline free of both previous
                    // proof and production caches.
                    bypassTemperature = true;
                    float expected;
                    try {
                        expected = model.getInstantTemperature(
                                client.level, position, tick, daysInMonth);
                    } finally {
                        bypassTemperature = false;
                    }
                    for (int read = 0; read < 2; read++) {
                        float actual = model.getInstantTemperature(
                                client.level, position, tick, daysInMonth);
                        // Bit patterns are compared, so any difference fails, including signed
                        // zero or a changed NaN.
                        if (Float.floatToIntBits(actual) != Float.floatToIntBits(expected)) {
                            throw new IllegalStateException("Temperature optimization changed "
                                    + position + " at " + tick + ": "
                                    + expected + " -> " + actual);
                        }
                        comparisons++;
                    }
                }
            }
        }
        // Compares TFC's daily temperature with and without the memoization hook.
        net.dries007.tfc.util.climate.ClimateModel rawModel =
                WeatherAwareClimateModel.unwrap(model);
        int dailyComparisons = 0;
        try {
            // The private daily method is called directly on the unwrapped model. It is called
            // with 4 ticks, 2 month values and 9 latitudes, including both int extremes, which
            // makes 72 cases read twice, or 144 comparisons.
            java.lang.reflect.Method direct = OverworldClimateModel.class.getDeclaredMethod(
                    "calculateDailyTemperature", long.class, long.class, int.class);
            direct.setAccessible(true);
            for (long tick : new long[] {-24_001L, currentTick - 4000L, currentTick,
                    currentTick + 4000L}) {
                for (long month : new long[] {8L, 16L}) {
                    for (int latitude : new int[] {
                            Integer.MIN_VALUE, -30_000_000, -20_000, -1, 0, 1, 20_000,
                            30_000_000, Integer.MAX_VALUE
                    }) {
                        bypassTemperature = true;
                        float expected;
                        try {
                            expected = (float) direct.invoke(rawModel, tick, month, latitude);
                        } finally {
                            bypassTemperature = false;
                        }
                        for (int read = 0; read < 2; read++) {
                            float actual = (float) direct.invoke(rawModel, tick, month, latitude);
                            if (Float.floatToIntBits(actual) != Float.floatToIntBits(expected)) {
                                throw new IllegalStateException(
                                        "Daily temperature memoization changed latitude " + latitude);
                            }
                            dailyComparisons++;
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Native daily temperature hook proof failed", exception);
        }
        // A proxy addon model returns a new value on every read, so wrapped reads must never be memoized.
        AtomicInteger addonReads = new AtomicInteger();
        net.dries007.tfc.util.climate.ClimateModel baseModel = rawModel;
        net.dries007.tfc.util.climate.ClimateModel addonModel =
                (net.dries007.tfc.util.climate.ClimateModel)
                        java.lang.reflect.Proxy.newProxyInstance(
                                baseModel.getClass().getClassLoader(),
                                new Class<?>[] {net.dries007.tfc.util.climate.ClimateModel.class},
                                (proxy, method, args) -> {
                                    if (method.getName().equals("getInstantTemperature")) {
                                        return 14f + (float) addonReads.incrementAndGet();
                                    }
                                    return method.invoke(baseModel, args);
                                });
        WeatherAwareClimateModel weatherModel = new WeatherAwareClimateModel(addonModel);
        float firstAddonRead = weatherModel.getInstantTemperature(
                client.level, client.player.blockPosition(), currentTick, daysInMonth);
        float secondAddonRead = weatherModel.getInstantTemperature(
                client.level, client.player.blockPosition(), currentTick, daysInMonth);
        if (addonReads.get() != 2 || Math.abs(secondAddonRead - firstAddonRead - 1f) > 0.00002f) {
            throw new IllegalStateException(
                    "Addon climate queries were incorrectly memoized");
        }
        TFCWeatherSystems.LOGGER.info("TFWS_TRANSITION_TEMPERATURE exactComparisons={} "
                + "dailyComparisons={} addonReads={} originalModel={}",
                comparisons, dailyComparisons, addonReads.get(), baseModel.getClass().getName());
    }

    /**
     * All per-phase state is reset before phase is incremented. Once phase equals the phase count,
     * closing is set and nothing else is applied.
     */
    private static void startPhase() {
        releaseInput();
        currentRow = -1;
        previousFrame = 0;
        rows = 0;
        MARKERS.clear();
        leg = 0;
        capturedLeg = -1;
        pendingMapTasks = 0.0;
        phase++;
        if (phase == MODES.length * ROUTES.length) {
            closing = true;
            return;
        }
        Minecraft client = Minecraft.getInstance();
        String mode = phaseMode();
        // Mode names are validated here, so a typo fails before any setting changes.
        switch (mode) {
            case "full", "no_fog", "no_enclosure", "off", "no_occlusion",
                    "native_temperature", "native_off", "no_weather_audio", "fog" -> {}
            default -> throw new IllegalArgumentException("Unknown transition mode");
        }
        // The "off" modes disable both clouds and fog; the other modes each turn off one setting.
        // Every setting is ANDed with the original snapshot, so a feature that started off stays
        // off.
        boolean outsideOff = mode.equals("off") || mode.equals("native_off");
        CloudSettings base = originalClouds;
        ClientVisualSettings.clouds = new CloudSettings(
                !outsideOff && base.enabled(), base.mountainInteraction(), base.interiorFog(),
                base.lightning(), base.horizonBlocks(), base.fairCoverage(), base.droughtMultiplier(),
                base.frontExtensionBlocks(), base.mountainSpreadBlocks(), base.mountainExpansion(),
                base.coreVisibilityBlocks(), base.families(), base.fairWeather());
        ClientVisualSettings.fogEnabled = originalFog && !outsideOff && !mode.equals("no_fog");
        ClientVisualSettings.fogEnclosureEnabled = originalEnclosure && !mode.equals("no_enclosure");
        ClientVisualSettings.occludedSkySkipping = originalOcclusion && !mode.equals("no_occlusion");
        ClientVisualSettings.audioEnabled = originalAudio && !mode.equals("no_weather_audio")
                && !mode.equals("native_off");
        // Spaces in the label become underscores in the exported file names.
        currentLabel = "transition_" + ROUTES[phase % ROUTES.length] + "_" + mode + " on";
        positioning = true;
        serverReady = false;
        setupStart = System.nanoTime();
        controlYaw = 0F;
        Vec3 start = endpoint(true);
        // The teleport and game-mode changes run on the server thread; serverReady is only set if
        // everything succeeds, and otherwise failure is recorded.
        client.getSingleplayerServer().execute(() -> {
            try {
                var player = client.getSingleplayerServer().getPlayerList().getPlayers().getFirst();
                player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
                player.getAbilities().flying = !ROUTES[phase % ROUTES.length].equals("house");
                player.onUpdateAbilities();
                player.teleportTo(client.getSingleplayerServer().overworld(), start.x, start.y, start.z, 0F, 0F);
                player.setDeltaMovement(Vec3.ZERO);
                if (mode.equals("fog")) {
                    net.minecraft.server.level.ServerLevel level =
                            client.getSingleplayerServer().overworld();
                    net.dries007.tfc.util.calendar.ServerCalendar calendar =
                            Calendars.SERVER;
                    // Skip forward to the next tick 12000 of the calendar day.
                    calendar.skipForwardBy(
                            Math.floorMod(12_000L - calendar.getCalendarTicks(), 24_000));
                    long now = calendar.getCalendarTicks();
                    WeatherService service = WeatherService.get(level);
                    // Overrides are cleared first, so the forced morning fog event is the only
                    // override in place for the fog mode.
                    service.clearAllOverrides();
                    service.addForcedEvent(new WeatherFrontDescriptor(
                            service.savedData().allocateAdminEventId(), BuiltinWeatherEvents.MORNING_FOG,
                            822L, new RegionKey(0, 0), 0L, now - 6_000L, now + 48_000L,
                            16_584.0, -5_713.0, 0.0, 0.0, 512F, 384F, 0F, 0.3F, 1F, 1F,
                            0L, 0L, 6_000L, 18_000L, 0.65F, IntermittentPattern.CONTINUOUS,
                            0F, 0F, 8, true, null));
                }
                serverReady = true;
            } catch (Throwable throwable) {
                failure = throwable;
            }
        });
        TFCWeatherSystems.LOGGER.info("TFWS_TRANSITION_PHASE {}", currentLabel);
    }

    /**
     * Each marker is a CSV line of event, leg, ns since epoch, x, y and z. MARKERS is cleared per
     * phase and exported beside the trace.
     */
    private static void marker(String event) {
        Minecraft client = Minecraft.getInstance();
        Vec3 position = client.player.position();
        String value = event + "," + leg + "," + (System.nanoTime() - epoch)
                + "," + position.x + "," + position.y + "," + position.z;
        MARKERS.add(value);
        TFCWeatherSystems.LOGGER.info("TFWS_TRANSITION_EVENT {} {}", currentLabel, value);
        if (event.equals("arrival")) {
            // Arrivals also log the client's weather view. With the reference property set, the
            // primary field logs "reference" instead of querying the view.
            ClientWeatherReadView view = ClientWeatherState.INSTANCE.visualView();
            TFCWeatherSystems.LOGGER.info("TFWS_TRANSITION_STATE primary={} correction={} fallback={} "
                    + "mode={} offset={} fronts={}",
                    Boolean.getBoolean("tfcweathersystems.indoorReference") ? "reference"
                            : view.requiresTemperatureResolution(
                            client.player.blockPosition(), Calendars.CLIENT.getCalendarTicks()),
                    view.correction().active(), view.correction().authoritativeDiscreteFallback(),
                    view.correction().correctedPrecipitation(), view.correction().temperatureOffset(),
                    view.descriptors().stream().map(descriptor -> descriptor.type().toString()).toList());
        }
    }

    private static void releaseInput() {
        // Only the forward, back, jump and sneak keys are released here; holdHeading always holds
        // strafe and sprint up.
        Options options = Minecraft.getInstance().options;
        options.keyUp.setDown(false);
        options.keyDown.setDown(false);
        options.keyJump.setDown(false);
        options.keyShift.setDown(false);
    }

    /** Event-only screenshot, outside the measured intervals. */
    public static void capture() {
        // One setup screenshot is taken per phase, while positioning, once the server task is done
        // and 20 focused seconds have passed since setup began.
        if (!ENABLED || !initialized || !positioning || !serverReady
                || capturedLeg == phase || System.nanoTime() - setupStart < 20_000_000_000L) {
            return;
        }
        capturedLeg = phase;
        Minecraft client = Minecraft.getInstance();
        Screenshot.grab(client.gameDirectory, currentLabel.replace(' ', '_') + "-setup.png",
                client.getMainRenderTarget(), message -> { });
    }

    /**
     * This writes the header plus the first rows rows of the trace, and the phase's markers.
     * Files.newBufferedWriter and Files.write replace any earlier file with the same name.
     */
    private static void export() {
        try {
            Path game = Minecraft.getInstance().gameDirectory.toPath();
            String name = currentLabel.replace(' ', '_');
            try (BufferedWriter writer = Files.newBufferedWriter(game.resolve(name + ".csv"))) {
                writer.write(HEADER);
                writer.newLine();
                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < COLUMNS; column++) {
                        if (column > 0) {
                            writer.write(',');
                        }
                        writer.write(Double.toString(trace[row * COLUMNS + column]));
                    }
                    writer.newLine();
                }
            }
            Files.write(game.resolve(name + "-events.csv"), MARKERS);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * This runs on both success and failure. It dumps the JFR recording, then disconnects and
     * checks that the client weather state and fog textures were released.
     */
    private static void close() {
        Minecraft client = Minecraft.getInstance();
        releaseInput();
        try {
            if (recording != null) {
                recording.stop();
                recording.dump(client.gameDirectory.toPath().resolve("transition.jfr"));
                recording.close();
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        client.level.disconnect();
        client.disconnect();
        client.setScreen(new TitleScreen());
        if (ClientWeatherState.INSTANCE.visualView().level() != null || SpatialFogRenderer.textureBytes() != 0) {
            throw new IllegalStateException("Client state survived disconnect");
        }
        // On success phase equals the number of phases run, and only then is the completion file
        // written.
        if (!failed) {
            try {
                Files.writeString(client.gameDirectory.toPath().resolve("transition-complete.json"),
                        "{\"phases\":" + phase + "}");
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
            TFCWeatherSystems.LOGGER.info("TFWS_TRANSITION_COMPLETE phases={}", phase);
        }
        // The client is stopped after every close path, whether the run succeeded or failed.
        client.stop();
    }

    /** Restores the settings, reloads resources, then turns the atmosphere off and checks its resources are freed. */
    private static boolean cleanup() {
        // Each call advances at most one stage. Stage 0 restores settings and reloads resources;
        // stage 1 waits for the reload and rechecks temperatures; stage 2 waits 40 ticks and then
        // turns clouds and fog off; stage 3 waits 20 ticks and requires zero texture bytes.
        Minecraft client = Minecraft.getInstance();
        if (++cleanupTicks > 1200) {
            throw new IllegalStateException("Transition cleanup timed out");
        }
        if (cleanupStage == 0) {
            ClientVisualSettings.clouds = originalClouds;
            ClientVisualSettings.fogEnabled = originalFog;
            ClientVisualSettings.fogEnclosureEnabled = originalEnclosure;
            ClientVisualSettings.occludedSkySkipping = originalOcclusion;
            ClientVisualSettings.audioEnabled = originalAudio;
            reload = client.reloadResourcePacks();
            cleanupStage = 1;
            cleanupTicks = 0;
            return false;
        }
        if (cleanupStage == 1) {
            if (!reload.isDone() || client.getOverlay() != null) {
                return false;
            }
            // join() rethrows any reload exception on this thread instead of leaving it
            // unobserved.
            reload.join();
            verifyTemperatureResults();
            cleanupStage = 2;
            cleanupTicks = 0;
            return false;
        }
        if (cleanupStage == 2) {
            if (cleanupTicks < 40) {
                return false;
            }
            CloudSettings base = originalClouds;
            ClientVisualSettings.clouds = new CloudSettings(
                    false, base.mountainInteraction(), base.interiorFog(), base.lightning(),
                    base.horizonBlocks(), base.fairCoverage(), base.droughtMultiplier(),
                    base.frontExtensionBlocks(), base.mountainSpreadBlocks(), base.mountainExpansion(),
                    base.coreVisibilityBlocks(), base.families(), base.fairWeather());
            ClientVisualSettings.fogEnabled = false;
            cleanupStage = 3;
            cleanupTicks = 0;
            return false;
        }
        if (cleanupTicks < 20) {
            return false;
        }
        if (SpatialFogRenderer.textureBytes() != 0) {
            throw new IllegalStateException("Atmosphere resources survived feature-off");
        }
        TFCWeatherSystems.LOGGER.info("TFWS_TRANSITION_LIFECYCLE reload/feature-off passed");
        return true;
    }
}
