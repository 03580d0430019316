package com.norrirex.tfcweathersystems.example;

import com.mojang.authlib.GameProfile;
import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.TFCWeatherSystemsClient;
import com.norrirex.tfcweathersystems.config.ClientConfig;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dries007.tfc.client.ClimateRenderCache;
import net.dries007.tfc.client.overworld.LevelRendererExtension;
import net.dries007.tfc.common.blocks.TFCBlocks;
import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.ClimateModels;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example host: does the host's part for the mod and no more. It loads the mod once per process as NeoForge
 * would, then runs a server with one overworld of plain ground and one operator player, ticked by the caller.
 * {@link #main} ticks it 20 times a second on its own thread and runs each line of standard input as the player's
 * command; the world folder stays, so a second run loads what the first saved. As on a physical client with its
 * integrated server, the mod's client part runs in the same process: a player may join with a client, which is
 * ticked after each server tick and draws one frame (fog, fog colour, HUD) per tick.
 */
public final class ExampleHost {
    private static final Logger LOGGER = LoggerFactory.getLogger("Example host");
    /** The TFC the stand-in stands for: one with split snow ticks. */
    public static final String TFC_VERSION = "4.2.13";
    public static final long SEED = 20_241_217L;
    /** The top of the plain ground; sea level is one below. */
    public static final int GROUND_Y = 64;

    private static ModContainer container;

    public final MinecraftServer server;
    public final ServerLevel overworld;
    private final Map<UUID, Set<Long>> sentChunks = new HashMap<>();
    private final Path worldFolder;
    private Minecraft client;
    /** TFC's client part: its precipitation rendering. */
    private final LevelRendererExtension tfcPrecipitation = new LevelRendererExtension();
    private ServerPlayer clientPlayer;
    private Connection clientConnection;

    /** Loads the mod once per process: TFC first, then the mod's constructor, configs aside, and registrations. */
    public static synchronized ModContainer loadMod() {
        if (container == null) {
            // The game's blocks and particle types register themselves at bootstrap, before any chunk is read.
            Blocks.AIR.defaultBlockState();
            ParticleTypes.RAIN.getType();
            ModList.get().register(new ModContainer(discovered("tfc"), BusBuilder.builder().build()));
            // TFC's blocks and its chunk data attachment register themselves when TFC loads.
            TFCBlocks.SNOW_PILE.get();
            ChunkData.EMPTY.getLastRandomTick();
            // A physical client: the client's payload handlers register too.
            FMLEnvironment.dist = Dist.CLIENT;
            IEventBus modBus = BusBuilder.builder().build();
            container = new ModContainer(discovered(TFCWeatherSystems.MOD_ID), modBus);
            ModList.get().register(container);
            new TFCWeatherSystems(modBus, container);
            new TFCWeatherSystemsClient(modBus);
            modBus.post(new RegisterEvent(ClimateModels.REGISTRY));
            modBus.post(new RegisterEvent(NeoForgeRegistries.ATTACHMENT_TYPES));
            modBus.post(new RegisterPayloadHandlersEvent());
        }
        return container;
    }

    /** A mod that the loader found before mixins were selected ({@link ExampleMixinService#start}). */
    private static ModInfo discovered(String modId) {
        return FMLLoader.getLoadingModList().getMods().stream().filter(mod -> mod.getModId().equals(modId)).findFirst()
                .orElseThrow();
    }

    /** Starts a server on the world folder: server configs, commands, the overworld, then ServerStartedEvent. */
    public ExampleHost(Path worldFolder) {
        loadMod();
        this.worldFolder = worldFolder;
        server = new MinecraftServer(worldFolder);
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) {
                config.load(worldFolder.resolve("serverconfig"));
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        overworld = new ServerLevel(server, Level.OVERWORLD, SEED, worldFolder);
        overworld.getChunkSource().chunkMap.setGenerator(new PlainGround());
        server.addLevel(overworld);
        Calendars.SERVER.onServerStart(server);
        WorldTracker.onLevelLoad(overworld);
        PacketDistributor.setHost(new PacketDistributor.Host() {
            @Override
            public List<ServerPlayer> players() {
                return server.getPlayerList().getPlayers();
            }

            @Override
            public PacketDistributor.Endpoint client(ServerPlayer player) {
                return player == clientPlayer ? new PacketDistributor.Endpoint(client.player, clientConnection, client::tell) : null;
            }

            @Override
            public PacketDistributor.Endpoint server() {
                return clientPlayer == null ? null
                        : new PacketDistributor.Endpoint(clientPlayer, clientPlayer.connection.getConnection(), server::execute);
            }
        });
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Lets an operator player join at the spawn and loads the chunks around it. */
    public ServerPlayer join(String name) {
        return join(name, false);
    }

    /** As {@link #join(String)}; with a client, the player plays from this process's client (one at a time). */
    public ServerPlayer join(String name, boolean withClient) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        server.setProfilePermissions(profile, 4);
        ServerPlayer player = new ServerPlayer(server, overworld, profile, ClientInformation.createDefault());
        player.connection = new ServerGamePacketListenerImpl(new Connection(PacketFlow.SERVERBOUND), player);
        player.setPos(0.5D, GROUND_Y + 1, 0.5D);
        server.addPlayer(player);
        loadChunksAround(player);
        if (withClient) {
            startClient(player);
        }
        WorldTracker.onPlayerLoggedIn(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * The client's start on this thread: the client config from config/ beside the world folder, the shaders, then the
     * client joins the player's level (which sees the server's chunks) through its own end of the connection.
     */
    private void startClient(ServerPlayer player) {
        Path gameFolder = worldFolder.toAbsolutePath().getParent();
        ModConfig clientConfig = null;
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.CLIENT) {
                clientConfig = config;
                config.load(gameFolder.resolve("config"));
            }
        }
        client = Minecraft.create(gameFolder.toFile(), new User(player.getGameProfile().getName(), player.getUUID()));
        try {
            client.openWindow();
        } catch (IllegalStateException exception) {
            LOGGER.warn("No game window: {}", exception.getMessage());
        }
        try {
            client.gameRenderer.reloadShaders(location -> {
                InputStream stream = ExampleHost.class.getClassLoader()
                        .getResourceAsStream("assets/" + location.getNamespace() + "/" + location.getPath());
                if (stream == null) {
                    throw new FileNotFoundException(location.toString());
                }
                return stream;
            });
        } catch (IllegalStateException exception) {
            // No GL context in this process, so the mod's shaders cannot run: its shader-safe mode is turned on for
            // this run, as the config screen would, and the mod's distance-only fog takes over.
            LOGGER.warn("Shaders not loaded ({}): shader-safe mode for this run", exception.getMessage().lines().findFirst().orElse(""));
            ClientConfig.SHADER_SAFE_MODE.set(ClientConfig.ShaderSafeMode.ON);
            container.getEventBus().post(new ModConfigEvent.Reloading(clientConfig));
        }
        clientConnection = new Connection(PacketFlow.CLIENTBOUND);
        ClientPacketListener listener = new ClientPacketListener(clientConnection);
        ClientLevel level = new ClientLevel(listener, player.serverLevel());
        WorldTracker.onLevelLoad(level);
        LocalPlayer local = new LocalPlayer(level, player.getGameProfile());
        local.setPos(player.getX(), player.getY(), player.getZ());
        client.options.serverRenderDistance = server.getPlayerList().getViewDistance();
        syncClientCalendar();
        client.joinLevel(listener, level, local);
        clientPlayer = player;
    }

    /** The client leaves its server: ClientPlayerNetworkEvent.LoggingOut, then it drops its level. */
    public void disconnectClient() {
        if (clientPlayer != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            WorldTracker.onLevelUnload(client.level);
            client.disconnect();
            clientPlayer = null;
            clientConnection = null;
        }
    }

    /**
     * One frame of the client: fog colour, fog and HUD as the mod leaves them; returns the fog. With a game window, the
     * main render target is cleared to the fog colour, the level stages the mod draws in are posted around the fog
     * (the host's own terrain and sky are not drawn), and the frame is shown in the window.
     */
    public Fog frame() {
        Camera camera = client.gameRenderer.getMainCamera();
        float far = client.options.getEffectiveRenderDistance() * 16.0F;
        Vec3 sky = client.level.getSkyColor(camera.getPosition(), 1.0F);
        ViewportEvent.ComputeFogColor color = new ViewportEvent.ComputeFogColor(camera, (float) sky.x, (float) sky.y,
                (float) sky.z);
        NeoForge.EVENT_BUS.post(color);
        RenderSystem.setShaderFogColor(color.getRed(), color.getGreen(), color.getBlue(), 1.0F);
        RenderTarget target = client.getMainRenderTarget();
        boolean window = RenderSystem.isOnRenderThread() && client.getWindow().getWindow() != 0L;
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0D),
                (float) target.width / target.height, 0.05F, far * 4.0F);
        Matrix4f modelView = new Matrix4f().rotationXYZ((float) Math.toRadians(camera.getEntity().getXRot()),
                (float) Math.toRadians(camera.getEntity().getYRot() + 180.0F), 0.0F);
        if (window) {
            target.bindWrite(true);
            GL11.glClearColor(color.getRed(), color.getGreen(), color.getBlue(), 1.0F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, camera, modelView,
                    projection, running -> 1.0F));
        }
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, camera.getFluidInCamera(),
                camera, far - Mth.clamp(far / 10.0F, 4.0F, 64.0F), far, FogShape.CYLINDER);
        NeoForge.EVENT_BUS.post(fog);
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_ENTITIES, RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                // The weather pass: in TFC's overworld, TFC lays out the rain and snow.
                tfcPrecipitation.renderSnowAndRain(client.level, (int) client.level.getGameTime(), 1.0F,
                        client.gameRenderer.lightTexture(), camera.getPosition().x, camera.getPosition().y,
                        camera.getPosition().z);
            }
            if (window) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera, modelView, projection, running -> 1.0F));
            }
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics()));
        if (window) {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL30.glBlitFramebuffer(0, 0, target.width, target.height, 0, 0, target.width, target.height,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            client.getWindow().updateDisplay();
        }
        return new Fog(fog.getFarPlaneDistance(), color.getRed(), color.getGreen(), color.getBlue());
    }

    /** The fog of a frame: its far plane and colour. */
    public record Fog(float far, float red, float green, float blue) {
    }

    private void tickClient() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        syncClientCalendar();
        client.player.setPos(clientPlayer.getX(), clientPlayer.getY(), clientPlayer.getZ());
        client.tick();
        // TFC's client tick: the climate it renders with, at the player.
        ClimateRenderCache.INSTANCE.onClientTick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** TFC keeps the client's calendar in step with the server's. */
    private static void syncClientCalendar() {
        Calendars.CLIENT.resetTo(Calendars.SERVER.getTicks(), Calendars.SERVER.getCalendarTicks(),
                Calendars.SERVER.getCalendarDaysInMonth(), Calendars.SERVER.getCalendarTickRate());
    }

    /** One server tick, as the host runs it: tasks, calendar, time, chunks, TFC's chunk ticks and the tick events. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer();
        Calendars.SERVER.onServerTick();
        for (ServerLevel level : server.getAllLevels()) {
            level.tickTime();
            for (ServerPlayer player : level.players()) {
                loadChunksAround(player);
            }
            unloadChunksAwayFromPlayers(level);
            WeatherHelpers.tickCatchUp(level);
            for (ChunkHolder holder : List.copyOf(level.getChunkSource().chunkMap.getChunks())) {
                LevelChunk chunk = holder.getTickingChunk();
                if (chunk != null) {
                    WeatherHelpers.onTickChunk(level, chunk);
                }
            }
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        if (clientPlayer != null) {
            tickClient();
            frame();
        }
    }

    /** Runs a command line as the player; returns its feedback, failures marked. */
    public List<String> run(ServerPlayer player, String line) {
        List<String> feedback = new ArrayList<>();
        CommandSourceStack source = new CommandSourceStack(server, player.serverLevel(), player.position(), player,
                player.getPermissionLevel(), player.getGameProfile().getName(),
                (message, success) -> feedback.add((success ? "" : "Error: ") + message.getString()));
        server.getCommands().performPrefixedCommand(source, line);
        return feedback;
    }

    /** Saves the world, unloads the levels and posts ServerStoppedEvent. */
    public void stop() {
        String screenshot = System.getProperty("tfcweathersystems.example.screenshot");
        if (clientPlayer != null && screenshot != null) {
            Screenshot.grab(client.gameDirectory, screenshot, client.getMainRenderTarget(),
                    message -> LOGGER.info("{}", message.getString()));
        }
        disconnectClient();
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.removePlayer(player);
        }
        for (ServerLevel level : server.getAllLevels()) {
            level.save();
        }
        Calendars.SERVER.save();
        server.stopServer();
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            WorldTracker.onLevelUnload(level);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    private void loadChunksAround(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Set<Long> sent = sentChunks.computeIfAbsent(player.getUUID(), id -> new HashSet<>());
        ChunkPos center = player.chunkPosition();
        int radius = server.getPlayerList().getViewDistance();
        for (int x = center.x - radius; x <= center.x + radius; x++) {
            for (int z = center.z - radius; z <= center.z + radius; z++) {
                LevelChunk chunk = level.getChunkSource().chunkMap.getChunkNow(x, z);
                if (chunk == null) {
                    // A saved chunk is read once and put in; only a chunk never saved is generated.
                    chunk = level.getChunkSource().chunkMap.readChunk(new ChunkPos(x, z));
                    boolean isNew = chunk == null;
                    if (isNew) {
                        chunk = level.getChunkSource().chunkMap.loadChunk(x, z);
                    } else {
                        level.getChunkSource().chunkMap.putChunk(chunk);
                    }
                    NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, isNew));
                }
                if (sent.add(ChunkPos.asLong(x, z))) {
                    NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, chunk, level));
                }
            }
        }
    }

    private void unloadChunksAwayFromPlayers(ServerLevel level) {
        int radius = server.getPlayerList().getViewDistance() + 1;
        for (ChunkHolder holder : List.copyOf(level.getChunkSource().chunkMap.getChunks())) {
            LevelChunk chunk = holder.getTickingChunk();
            if (chunk == null || level.getChunkSource().isHeld(chunk.getPos())) {
                continue;
            }
            ChunkPos pos = chunk.getPos();
            boolean near = level.players().stream().anyMatch(player -> Math.abs(player.chunkPosition().x - pos.x) <= radius
                    && Math.abs(player.chunkPosition().z - pos.z) <= radius);
            if (!near) {
                NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
                level.getChunkSource().chunkMap.unloadChunk(pos);
                sentChunks.values().forEach(sent -> sent.remove(pos.toLong()));
            }
        }
    }

    /** Plain ground: stone up to sea level, grass on top. */
    private static final class PlainGround extends ChunkGenerator {
        @Override
        public void generate(LevelChunk chunk) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int blockX = chunk.getPos().getMinBlockX() + x;
                    int blockZ = chunk.getPos().getMinBlockZ() + z;
                    for (int y = GROUND_Y - 8; y < GROUND_Y; y++) {
                        chunk.setBlockState(new BlockPos(blockX, y, blockZ), Blocks.STONE.defaultBlockState(), false);
                    }
                    chunk.setBlockState(new BlockPos(blockX, GROUND_Y, blockZ), Blocks.GRASS_BLOCK.defaultBlockState(), false);
                }
            }
        }
    }

    /**
     * Runs the server up to 20 ticks a second on its own thread (50 ms between ticks, so that commands and the stop
     * still get their turn when frames are slow); each line of standard input runs there as the player's command and
     * its feedback is printed. At the end of input the world is saved and the server stops. All of it runs inside a
     * {@link MixinClassLoader}, as the loader runs a game with the mod's mixins applied.
     */
    public static void main(String[] args) throws Exception {
        if (!(ExampleHost.class.getClassLoader() instanceof MixinClassLoader)) {
            // The loader's part: the host runs in a class loader that applies the mod's mixins.
            ClassLoader loader = new MixinClassLoader(((URLClassLoader) ExampleHost.class.getClassLoader()).getURLs());
            Thread.currentThread().setContextClassLoader(loader);
            try {
                loader.loadClass(ExampleHost.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (InvocationTargetException exception) {
                throw exception.getCause() instanceof Exception cause ? cause : exception;
            }
            return;
        }
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Server thread");
            thread.setDaemon(true);
            return thread;
        });
        ExampleHost host = serverThread.submit(() -> new ExampleHost(world)).get();
        ServerPlayer player = serverThread.submit(() -> host.join("Player", true)).get();
        serverThread.scheduleWithFixedDelay(() -> {
            try {
                host.tick();
            } catch (Throwable exception) {
                LOGGER.error("Server tick failed", exception);
            }
        }, 0L, 50L, TimeUnit.MILLISECONDS);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            String command = line;
            CompletableFuture<List<String>> feedback = CompletableFuture.supplyAsync(() -> host.run(player, command), serverThread);
            try {
                feedback.get().forEach(System.out::println);
            } catch (ExecutionException exception) {
                LOGGER.error("Command failed: {}", line, exception.getCause());
            }
        }
        serverThread.submit(host::stop).get();
        serverThread.shutdownNow();
        LOGGER.info("Stopped; the world stays in {}", world.toAbsolutePath());
    }
}
