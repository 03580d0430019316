// Stand-in for the host's net.minecraft.tags.TagKey: a named tag of a registry. Members are kept in a plain map
// that values register into with add().
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Host side: puts the value into this tag. */
    public void add(T value) {
        MEMBERS.computeIfAbsent(this, key -> ConcurrentHashMap.newKeySet()).add(value);
    }

    public boolean contains(T value) {
        Set<Object> members = MEMBERS.get(this);
        return members != null && members.contains(value);
    }
}
