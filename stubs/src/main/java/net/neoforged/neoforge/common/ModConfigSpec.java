// Stand-in for the host's net.neoforged.neoforge.common.ModConfigSpec: the typed, commented layout of a
// TOML config file, which corrects a loaded night-config CommentedConfig (bad values go back to their
// default, with a warning naming the key) and saves it.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfigSpec.class);

    private final List<ConfigValue<?>> values = new ArrayList<>();
    private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
    private CommentedConfig config;
    private Path file;

    private ModConfigSpec() {
    }

    /**
     * Takes a freshly read config as this spec's data: corrects it, and writes it to file when
     * anything was corrected or the file is new.
     */
    public void acceptConfig(CommentedConfig config, Path file, boolean newFile) {
        int corrected = correct(config);
        this.config = config;
        this.file = file;
        if (corrected > 0 || newFile) {
            save();
        }
    }

    /** Sets every missing or invalid value to its default and writes the comments; returns how many values were set. */
    public int correct(CommentedConfig config) {
        int corrected = 0;
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.path);
            if (raw == null || !value.valid(raw)) {
                if (raw != null) {
                    LOGGER.warn("Invalid config value {} = {}, corrected to its default {}", String.join(".", value.path), raw,
                            value.defaultValue);
                }
                // Every bad value, including a number outside its range, goes back to its default
                // here, whereas the host clamps an out-of-range number to the nearest bound.
                config.set(value.path, value.stored(value.defaultValue));
                corrected++;
            }
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
        sectionComments.forEach(config::setComment);
        return corrected;
    }

    /** Writes the current values to the config file. */
    public void save() {
        if (config == null) {
            throw new IllegalStateException("Cannot save config before it is loaded");
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
    }

    public static class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            return push(Arrays.asList(path.split("\\.")));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment != null) {
                spec.sectionComments.put(List.copyOf(currentPath), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + currentPath.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                currentPath.removeLast();
            }
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, raw -> defaultValue.getClass().isInstance(raw));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(spec, fullPath(path), defaultValue, validator, comment));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(spec, fullPath(path), defaultValue, comment));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(spec, fullPath(path), defaultValue, min, max, comment));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(spec, fullPath(path), defaultValue, min, max, comment));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(spec, fullPath(path), defaultValue, min, max, comment));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(spec, fullPath(path), defaultValue, comment));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // The newElementSupplier argument is ignored in this stub; the host keeps it to make
            // new list entries.
            return defineList(path, defaultValue, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator, boolean allowEmpty) {
            Predicate<Object> validator = raw -> raw instanceof List<?> list
                    && (allowEmpty || !list.isEmpty())
                    && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(spec, fullPath(path), defaultValue, validator, comment));
        }

        public ModConfigSpec build() {
            return spec;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            spec.values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final ModConfigSpec spec;
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final String comment;

        ConfigValue(ModConfigSpec spec, List<String> path, T defaultValue, Predicate<Object> validator, String comment) {
            this.spec = spec;
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.comment = comment;
        }

        @Override
        public T get() {
            // This stub reads the config again on every call, whereas the host's ConfigValue
            // caches the value until the config is reloaded or the value is set.
            if (spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            Object raw = spec.config.get(path);
            return raw == null ? defaultValue : convert(raw);
        }

        public void set(T value) {
            if (spec.config == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded");
            }
            spec.config.set(path, stored(value));
        }

        public void save() {
            spec.save();
        }

        boolean valid(Object raw) {
            return validator.test(raw);
        }

        /** The form a value is kept in inside the config. */
        Object stored(Object value) {
            return value;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec spec, List<String> path, boolean defaultValue, String comment) {
            super(spec, path, defaultValue, raw -> raw instanceof Boolean, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec spec, List<String> path, int defaultValue, int min, int max, String comment) {
            super(spec, path, defaultValue, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max, comment);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(ModConfigSpec spec, List<String> path, long defaultValue, long min, long max, String comment) {
            super(spec, path, defaultValue, raw -> (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max, comment);
        }

        @Override
        Long convert(Object raw) {
            return ((Number) raw).longValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ModConfigSpec spec, List<String> path, double defaultValue, double min, double max, String comment) {
            super(spec, path, defaultValue, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max, comment);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(ModConfigSpec spec, List<String> path, T defaultValue, String comment) {
            // Only an exact constant name passes here, whereas the host's defineEnum also accepts
            // a name written in any case.
            super(spec, path, defaultValue, raw -> defaultValue.getDeclaringClass().isInstance(raw)
                    || raw instanceof String name && Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                            .anyMatch(constant -> constant.name().equals(name)), comment);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        Object stored(Object value) {
            return ((Enum<?>) value).name();
        }

        @Override
        T convert(Object raw) {
            return type.isInstance(raw) ? type.cast(raw) : Enum.valueOf(type, (String) raw);
        }
    }
}
