/*
 * Converts configuration records to and from Minecraft NBT by reflection, recursing through record
 * components, lists, sets, enums, resource locations, strings, numbers and booleans. writeRecord
 * reads each component through its accessor into a CompoundTag keyed by component name. readRecord
 * decodes each named entry by the component's generic type and calls the canonical constructor.
 * Both directions share the per-class RecordSchema cache, so component order is the same for
 * writing, reading and constructor lookup. Decoding throws IllegalArgumentException on a missing
 * field, wrong tag kind, unknown enum name or oversized list, and fills defaults for some keys
 * that Snow and InitialCover compounds may lack.
 */
package com.norrirex.tfcweathersystems.persistence;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

final class RecordNbtCodec {
    /**
     * Read-side limit on stored list length for a List or Set. Writing has no such check, so a
     * longer collection encodes but fails to decode.
     */
    private static final int MAX_COLLECTION_ELEMENTS = 4096;
    /**
     * Computed once per record class on first lookup. getRecordComponents gives declaration order,
     * which is also the canonical constructor's parameter order, so the collected erased types
     * select that constructor.
     */
    private static final ClassValue<RecordSchema> RECORD_SCHEMAS = new ClassValue<>() {
        @Override
        protected RecordSchema computeValue(Class<?> type) {
            if (!type.isRecord()) throw new IllegalArgumentException("Not a record type: " + type.getName());
            RecordComponent[] components = type.getRecordComponents();
            Class<?>[] constructorTypes = new Class<?>[components.length];
            Type[] genericTypes = new Type[components.length];
            Method[] accessors = new Method[components.length];
            for (int index = 0; index < components.length; index++) {
                constructorTypes[index] = components[index].getType();
                genericTypes[index] = components[index].getGenericType();
                accessors[index] = components[index].getAccessor();
            }
            try {
                // The arrays are index-aligned: entry i of each describes the same component.
                return new RecordSchema(components, genericTypes, accessors, type.getDeclaredConstructor(constructorTypes));
            } catch (NoSuchMethodException exception) {
                throw new IllegalArgumentException("Missing canonical constructor for " + type.getName(), exception);
            }
        }
    };

    private RecordNbtCodec() {}

    static CompoundTag writeRecord(Record value) {
        return (CompoundTag) writeValue(value);
    }

    static <T> T readRecord(CompoundTag tag, Class<T> type) {
        return type.cast(readValue(type, tag));
    }

    /**
     * Booleans are stored as byte tags, enums by constant name and resource locations by their
     * string form, and readValue maps them back from those tag kinds. A null value matches no
     * branch and reaches the last line, where getClass() throws NullPointerException.
     */
    private static Tag writeValue(Object value) {
        if (value instanceof Boolean bool) return ByteTag.valueOf(bool);
        if (value instanceof Integer number) return IntTag.valueOf(number);
        if (value instanceof Long number) return LongTag.valueOf(number);
        if (value instanceof Float number) return FloatTag.valueOf(number);
        if (value instanceof Double number) return DoubleTag.valueOf(number);
        if (value instanceof String text) return StringTag.valueOf(text);
        if (value instanceof Enum<?> choice) return StringTag.valueOf(choice.name());
        if (value instanceof ResourceLocation id) return StringTag.valueOf(id.toString());
        if (value instanceof List<?> list) return writeCollection(list);
        if (value instanceof Set<?> set) return writeCollection(set);
        if (value instanceof Record record) {
            CompoundTag tag = new CompoundTag();
            RecordSchema schema = RECORD_SCHEMAS.get(record.getClass());
            try {
                for (int index = 0; index < schema.components().length; index++) {
                    tag.put(schema.components()[index].getName(), writeValue(schema.accessors()[index].invoke(record)));
                }
                return tag;
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("Could not encode record " + record.getClass().getName(), exception);
            }
        }
        throw new IllegalArgumentException("Unsupported config value type " + value.getClass().getName());
    }

    /**
     * Lists and sets both become a ListTag in iteration order. Only the declared field type tells
     * the reader which one to rebuild.
     */
    private static ListTag writeCollection(Iterable<?> collection) {
        ListTag list = new ListTag();
        for (Object value : collection) list.add(writeValue(value));
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Type expectedType, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Missing configuration record field");
        // Only the first type argument is used. A parameterized type whose raw class is neither
        // List nor Set matches neither branch nor the Class check, and ends at the final throw.
        if (expectedType instanceof ParameterizedType parameterized) {
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type elementType = parameterized.getActualTypeArguments()[0];
            if (!(tag instanceof ListTag list)) throw new IllegalArgumentException("Expected list NBT for " + expectedType);
            if (list.size() > MAX_COLLECTION_ELEMENTS)
                throw new IllegalArgumentException("Configuration collection exceeds safe element limit");
            if (raw == List.class) {
                List<Object> result = new ArrayList<>(list.size());
                for (int i = 0; i < list.size(); i++) result.add(readValue(elementType, list.get(i)));
                return List.copyOf(result);
            }
            if (raw == Set.class) {
                // Duplicates collapse, so a stored list ["a", "b", "a"] yields two elements.
                // Set.copyOf then makes the set unmodifiable, and its iteration order is
                // unspecified.
                Set<Object> result = new LinkedHashSet<>();
                for (int i = 0; i < list.size(); i++) result.add(readValue(elementType, list.get(i)));
                return Set.copyOf(result);
            }
        }
        if (expectedType instanceof Class<?> type) {
            // Any numeric tag is accepted for any number or boolean type and converted by the
            // tag's own getter. A nonzero byte value reads as true.
            if (type == boolean.class || type == Boolean.class) return numeric(tag).getAsByte() != 0;
            if (type == int.class || type == Integer.class) return numeric(tag).getAsInt();
            if (type == long.class || type == Long.class) return numeric(tag).getAsLong();
            if (type == float.class || type == Float.class) return numeric(tag).getAsFloat();
            if (type == double.class || type == Double.class) return numeric(tag).getAsDouble();
            if (type == String.class) return string(tag);
            if (type == ResourceLocation.class) {
                ResourceLocation id = ResourceLocation.tryParse(string(tag));
                if (id == null) throw new IllegalArgumentException("Invalid resource location in config profile");
                return id;
            }
            if (type.isEnum()) {
                String name = string(tag);
                // Matching is on the exact, case-sensitive constant name that writeValue stores.
                for (Object value : type.getEnumConstants()) if (((Enum<?>) value).name().equals(name)) return value;
                throw new IllegalArgumentException("Unknown config enum value for " + type.getName());
            }
            if (type.isRecord()) {
                if (!(tag instanceof CompoundTag compound)) throw new IllegalArgumentException("Expected compound for " + type);
                // Fields missing from the stored compound are filled in with defaults on a copy.
                if (type == ServerConfigSnapshot.Snow.class && (!compound.contains("naturalAccumulationEnabled") || !compound.contains("initialCover") || !compound.contains("admission"))) {
                    // Copying leaves the caller's tag unchanged. Defaults are encoded with
                    // writeRecord so they decode through the same record path as stored values. An
                    // inserted initialCover already carries every key, so the InitialCover check
                    // below finds nothing to add.
                    compound = compound.copy();
                    if (!compound.contains("admission")) compound.put("admission", writeRecord(ServerConfigSnapshot.SnowAdmission.defaults()));
                    if (!compound.contains("naturalAccumulationEnabled")) compound.putBoolean("naturalAccumulationEnabled", true);
                    if (!compound.contains("initialCover")) compound.put("initialCover", writeRecord(ServerConfigSnapshot.InitialCover.defaults()));
                }
                // Only these five keys get defaults. Any other missing InitialCover component
                // still fails when the loop below reads it.
                if (type == ServerConfigSnapshot.InitialCover.class && (!compound.contains("maxBlockMutationsPerTick") || !compound.contains("maxWorkMillisPerTick") || !compound.contains("maxTrackedRegions") || !compound.contains("playerRadiusChunks") || !compound.contains("maxInterestUpdatesPerTick"))) {
                    compound = compound.copy();
                    ServerConfigSnapshot.InitialCover defaults = ServerConfigSnapshot.InitialCover.defaults();
                    if (!compound.contains("maxBlockMutationsPerTick")) compound.putInt("maxBlockMutationsPerTick", defaults.maxBlockMutationsPerTick());
                    if (!compound.contains("maxWorkMillisPerTick")) compound.putDouble("maxWorkMillisPerTick", defaults.maxWorkMillisPerTick());
                    if (!compound.contains("maxTrackedRegions")) compound.putInt("maxTrackedRegions", defaults.maxTrackedRegions());
                    if (!compound.contains("playerRadiusChunks")) compound.putInt("playerRadiusChunks", defaults.playerRadiusChunks());
                    if (!compound.contains("maxInterestUpdatesPerTick")) compound.putInt("maxInterestUpdatesPerTick", defaults.maxInterestUpdatesPerTick());
                }
                RecordSchema schema = RECORD_SCHEMAS.get(type);
                Object[] arguments = new Object[schema.components().length];
                // Lookup is by component name, so extra keys are ignored and key order does not
                // matter.
                for (int i = 0; i < schema.components().length; i++) arguments[i] = readValue(schema.genericTypes()[i], compound.get(schema.components()[i].getName()));
                try {
                    // Exceptions from the record's own constructor checks arrive as
                    // InvocationTargetException, a ReflectiveOperationException, and are rethrown
                    // as IllegalArgumentException.
                    return schema.constructor().newInstance(arguments);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalArgumentException("Could not decode record " + type.getName(), exception);
                }
            }
            throw new IllegalArgumentException("Unsupported config field type " + type.getName());
        }
        throw new IllegalArgumentException("Unsupported type " + expectedType);
    }

    private static NumericTag numeric(Tag tag) {
        if (tag instanceof NumericTag numeric) return numeric;
        throw new IllegalArgumentException("Expected numeric NBT tag");
    }

    private static String string(Tag tag) {
        if (tag instanceof StringTag string) return string.getAsString();
        throw new IllegalArgumentException("Expected string NBT tag");
    }

    private record RecordSchema(
            RecordComponent[] components,
            Type[] genericTypes,
            Method[] accessors,
            Constructor<?> constructor) {
    }
}
