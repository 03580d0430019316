// Stand-in for the host's net.minecraft.commands.CommandSourceStack: who runs a command, where, with what permission, and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.function.Supplier;

public class CommandSourceStack {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandSourceStack.class);
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final Feedback feedback;
    private final boolean silent;

    /** entity is null for the console; feedback, if not null, gets every message after it is logged. */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
                              int permissionLevel, String textName, Feedback feedback) {
        this(server, level, position, entity, permissionLevel, textName, feedback, false);
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
                               int permissionLevel, String textName, Feedback feedback, boolean silent) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.feedback = feedback;
        this.silent = silent;
    }

    /**
     * Keeps the position unchanged, whereas the game's version rescales it by the coordinate scale
     * between the old and the new dimension.
     */
    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, level, position, entity, permissionLevel, textName, feedback, silent);
    }

    /** A copy whose feedback is dropped: neither logged nor handed on. */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, entity, permissionLevel, textName, feedback, true);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw NOT_PLAYER.create();
    }

    public String getTextName() {
        return textName;
    }

    /**
     * allowLogging is ignored here, so every success that is not silenced is logged and handed to
     * feedback. The game's source uses this flag to decide whether other operators are also told.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (silent) {
            return;
        }
        Component text = message.get();
        LOGGER.info("[{}] {}", textName, text.getString());
        if (feedback != null) {
            feedback.accept(text, true);
        }
    }

    public void sendFailure(Component message) {
        if (silent) {
            return;
        }
        LOGGER.info("[{}] failed: {}", textName, message.getString());
        if (feedback != null) {
            feedback.accept(message, false);
        }
    }

    /** Where the host wants a source's feedback: success is false for failures. */
    @FunctionalInterface
    public interface Feedback {
        void accept(Component message, boolean success);
    }
}
