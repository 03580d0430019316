// Stand-in for the host's net.minecraft.commands.Commands: a server's command dispatcher with the game's own `tp`, and
// the line runner.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's own commands: here `tp <x> <y> <z>`, which moves the player running it to the block's centre. */
    public Commands() {
        // Registers only tp, which needs a player as source and takes just a block position. The
        // game's dispatcher holds all of its commands, and its tp also takes entity targets.
        dispatcher.register(literal("tp").requires(source -> source.hasPermission(2))
                .then(argument("location", BlockPosArgument.blockPos()).executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    BlockPos pos = BlockPosArgument.getBlockPos(context, "location");
                    player.teleportTo(player.serverLevel(), pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
                            player.getYRot(), player.getXRot());
                    context.getSource().sendSuccess(() -> Component.literal("Teleported "
                            + player.getGameProfile().getName() + " to " + pos.toShortString()), true);
                    return 1;
                })));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a line with or without its leading '/'; errors go to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        LOGGER.info("[{}] issued command: /{}", source.getTextName(), line);
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", line, e);
            source.sendFailure(Component.translatable("command.failed", String.valueOf(e.getMessage())));
        }
    }
}
