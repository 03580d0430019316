// Stand-in for the host's net.minecraft.world.level.levelgen.WorldDimensions: the dimension ids of a world, with the
// codec form the mod reads them in (the keys of a "dimensions" compound).
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;

public record WorldDimensions(List<ResourceLocation> dimensions) {
    public static final Codec CODEC = new Codec();

    public static final class Codec {
        private Codec() {
        }

        public Codec codec() {
            return this;
        }

        public Result parse(RegistryOps<Tag> ops, Tag tag) {
            if (!(tag instanceof CompoundTag compound) || !compound.contains("dimensions", Tag.TAG_COMPOUND)) {
                return new Result(null, "No dimensions in " + tag);
            }
            return new Result(new WorldDimensions(compound.getCompound("dimensions").getAllKeys().stream()
                    .map(ResourceLocation::parse).toList()), null);
        }
    }

    public record Result(WorldDimensions value, String error) {
        public WorldDimensions getOrThrow() {
            if (error != null) {
                throw new IllegalStateException(error);
            }
            return value;
        }
    }
}
