// Stand-in for the host's net.neoforged.neoforge.attachment.AttachmentType: a kind of data attached to a
// chunk (or other holder), with its default value and, when serializable, how it is saved and loaded.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final Serializer<T> serializer;

    private AttachmentType(Supplier<T> defaultValue, Serializer<T> serializer) {
        this.defaultValue = defaultValue;
        this.serializer = serializer;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue, null);
    }

    @SuppressWarnings("unchecked")
    public static <S extends Tag, T extends INBTSerializable<S>> Builder<T> serializable(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue, new Serializer<>() {
            @Override
            public Tag write(T value, HolderLookup.Provider provider) {
                return value.serializeNBT(provider);
            }

            @Override
            public T read(Tag tag, HolderLookup.Provider provider) {
                T value = defaultValue.get();
                value.deserializeNBT(provider, (S) tag);
                return value;
            }
        });
    }

    /** A new default value, for a holder that has none yet. */
    public T createDefault() {
        return defaultValue.get();
    }

    /** The value as a tag, for saving its holder; null when this type is not saved. */
    public Tag write(T value, HolderLookup.Provider provider) {
        return serializer == null ? null : serializer.write(value, provider);
    }

    /** A value read back from a saved tag. */
    public T read(Tag tag, HolderLookup.Provider provider) {
        return serializer.read(tag, provider);
    }

    private interface Serializer<T> {
        Tag write(T value, HolderLookup.Provider provider);

        T read(Tag tag, HolderLookup.Provider provider);
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private final Serializer<T> serializer;

        private Builder(Supplier<T> defaultValue, Serializer<T> serializer) {
            this.defaultValue = defaultValue;
            this.serializer = serializer;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue, serializer);
        }
    }
}
