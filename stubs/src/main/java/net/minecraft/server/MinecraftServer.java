// Stand-in for the host's net.minecraft.server.MinecraftServer: levels, players, tick count, queued tasks and commands.
// A host drives it: construct it with a world folder, add levels and players, call tickServer() once per tick, stop it.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    private final Path worldPath;
    private final Commands commands = new Commands();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Map<UUID, Integer> operators = new HashMap<>();
    private final Queue<TickTask> pendingTasks = new ConcurrentLinkedQueue<>();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;
    private volatile boolean stopped;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        for (ServerLevel level : levels.values()) {
            if (level.dimension().location().equals(OVERWORLD)) return level;
        }
        return null;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void addPlayer(ServerPlayer player) {
        playerList.getPlayers().add(player);
        player.serverLevel().players().add(player);
        LOGGER.info("Player {} joined in {}", player.getGameProfile().getName(), player.serverLevel().dimension().location());
    }

    public void removePlayer(ServerPlayer player) {
        playerList.getPlayers().remove(player);
        player.serverLevel().players().remove(player);
        player.disconnect();
        LOGGER.info("Player {} left", player.getGameProfile().getName());
    }

    public int getProfilePermissions(GameProfile profile) {
        return operators.getOrDefault(profile.getId(), 0);
    }

    public void setProfilePermissions(GameProfile profile, int level) {
        operators.put(profile.getId(), level);
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console's source: permission level 4, in the overworld at its origin. */
    public CommandSourceStack createCommandSourceStack() {
        // The real server places the console source at the overworld's shared spawn position, not
        // at the origin.
        return new CommandSourceStack(this, overworld(), new Vec3(0.0D, 0.0D, 0.0D), null, 4, "Server", null);
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /**
     * The real server can run the task at once when called on its own thread; this stub always
     * queues it until the next tickServer, or managedBlock on the server thread.
     */
    public void execute(Runnable task) {
        tell(new TickTask(tickCount, task));
    }

    public void tell(TickTask task) {
        pendingTasks.add(task);
    }

    /** Waits until the condition holds; on the server thread it runs the queued tasks meanwhile. */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            if (!isSameThread() || !runPendingTask()) LockSupport.parkNanos(100_000L);
        }
    }

    private boolean runPendingTask() {
        TickTask task = pendingTasks.poll();
        if (task == null) return false;
        task.run();
        return true;
    }

    /** One server tick: the calling thread becomes the server thread, the tasks queued before this tick run, the tick count grows. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        List<TickTask> due = new ArrayList<>();
        for (int i = pendingTasks.size(); i > 0; i--) due.add(pendingTasks.poll());
        for (TickTask task : due) task.run();
        tickCount++;
    }

    /**
     * Unlike the real stopServer, this stub saves no chunks, levels or players.
     */
    public void stopServer() {
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) removePlayer(player);
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId());
    }

    /** The level name is the world folder's name. */
    public WorldData getWorldData() {
        String name = worldPath.toAbsolutePath().normalize().getFileName().toString();
        return () -> name;
    }
}
