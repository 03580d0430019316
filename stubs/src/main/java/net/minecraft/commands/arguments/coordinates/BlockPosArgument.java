// Stand-in for the host's net.minecraft.commands.arguments.coordinates.BlockPosArgument: a block position argument, absolute or '~' relative.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    private static final SimpleCommandExceptionType ERROR_INCOMPLETE =
            new SimpleCommandExceptionType(Component.translatable("argument.pos3d.incomplete"));
    private static final SimpleCommandExceptionType ERROR_NOT_LOADED =
            new SimpleCommandExceptionType(Component.translatable("argument.pos.unloaded"));
    private static final SimpleCommandExceptionType ERROR_OUT_OF_WORLD =
            new SimpleCommandExceptionType(Component.translatable("argument.pos.outofworld"));

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** The position, refused when its chunk is not loaded or it lies outside the build height. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        ServerLevel level = context.getSource().getLevel();
        if (!level.isLoaded(pos)) {
            throw ERROR_NOT_LOADED.create();
        }
        // Only the build height is checked, while the game's test also refuses positions beyond
        // the horizontal world limit.
        if (level.isOutsideBuildHeight(pos)) {
            throw ERROR_OUT_OF_WORLD.create();
        }
        return pos;
    }

    /** The position, loaded or not. */
    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /** Three coordinates separated by single spaces: an integer, or '~' with an optional offset. */
    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        // Only absolute and '~' coordinates are read, so a '^' local coordinate, which the game's
        // argument accepts, fails here as a bad number.
        int start = reader.getCursor();
        Coordinate x = readCoordinate(reader);
        expectSpace(reader, start);
        Coordinate y = readCoordinate(reader);
        expectSpace(reader, start);
        Coordinate z = readCoordinate(reader);
        return new Coordinates(x, y, z);
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_INCOMPLETE.createWithContext(reader);
        }
        reader.skip();
    }

    private static Coordinate readCoordinate(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '~') {
            reader.skip();
            boolean offset = reader.canRead() && reader.peek() != ' ';
            return new Coordinate(true, offset ? reader.readDouble() : 0.0D);
        }
        return new Coordinate(false, reader.readInt());
    }

    private record Coordinate(boolean relative, double value) {
        double resolve(double origin) {
            return relative ? origin + value : value;
        }
    }

    /** A parsed position; '~' coordinates are taken from the source's position when read. */
    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 origin = source.getPosition();
            return BlockPos.containing(x.resolve(origin.x), y.resolve(origin.y), z.resolve(origin.z));
        }
    }
}
