// Stand-in for the host's net.minecraft.client.Minecraft: the client with its level, player, options, connection,
// sound manager, renderers, particles and window. A host makes it (create, or getInstance for the defaults),
// joins it to a level with joinLevel, calls tick() once per client tick and disconnect() when leaving.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private final User user;
    private Window window = new Window(0L, 854, 480);
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, ON_OSX);
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private Entity cameraEntity;
    private Overlay overlay;
    private boolean paused;
    private volatile boolean running = true;

    private Minecraft(File gameDirectory, User user) {
        this.gameDirectory = gameDirectory;
        this.user = user;
    }

    /** Host side: makes the client of this thread, with its game folder and user. */
    public static synchronized Minecraft create(File gameDirectory, User user) {
        instance = new Minecraft(gameDirectory, user);
        return instance;
    }

    /** The client; made on first use in the working folder, with an offline user named Player. */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            String name = "Player";
            create(new File("."), new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
        }
        return instance;
    }

    /** Host side: the client has joined the level through the connection, as the player. */
    public void joinLevel(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        this.cameraEntity = player;
        this.gameMode = new MultiPlayerGameMode();
        this.screen = null;
        particleEngine.setLevel(level);
        gameRenderer.getMainCamera().setup(level, player);
        LOGGER.info("Client joined {} as {}", level.dimension().location(), player.getGameProfile().getName());
    }

    /** Host side: one client tick: queued tasks, camera, sky flash, particles and tickable sounds. */
    public void tick() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
        if (level != null && cameraEntity != null) {
            gameRenderer.getMainCamera().setup(level, cameraEntity);
        }
        if (level != null && !paused) {
            level.tick();
            particleEngine.tick();
        }
        soundManager.tick();
    }

    public void disconnect() {
        if (level != null) {
            LOGGER.info("Client left {}", level.dimension().location());
        }
        level = null;
        player = null;
        cameraEntity = null;
        gameMode = null;
        connection = null;
        paused = false;
        particleEngine.setLevel(null);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** Host side: opens the hidden game window with its GL context on this thread and makes the main target real. */
    public Window openWindow() {
        window = Window.open(window.getWidth(), window.getHeight());
        mainRenderTarget.resize(window.getWidth(), window.getHeight(), ON_OSX);
        return window;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public User getUser() {
        return user;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen == null) {
            paused = false;
        }
    }

    /** Pauses a singleplayer game; a game on a remote server keeps running. */
    public void pauseGame(boolean pauseOnly) {
        paused = singleplayerServer != null;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isWindowActive() {
        return true;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task on the client thread at the next tick. */
    public void tell(Runnable task) {
        pendingTasks.add(task);
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        return CompletableFuture.completedFuture(null);
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    public void stop() {
        running = false;
        LOGGER.info("Client stopping");
    }
}
