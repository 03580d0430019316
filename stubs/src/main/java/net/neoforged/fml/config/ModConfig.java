// Stand-in for the host's net.neoforged.fml.config.ModConfig: one registered config file of a mod,
// which a host loads from (or creates in) a config folder.
package net.neoforged.fml.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfig.class);

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private Path fullPath;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    /**
     * Host side: reads the file in configDir (created from the spec's defaults when missing),
     * corrects it by the spec and posts ModConfigEvent.Loading on the mod's bus.
     */
    public void load(Path configDir) {
        fullPath = configDir.resolve(fileName);
        read();
        LOGGER.info("Loaded {} config {} from {}", getModId(), type.extension(), fullPath);
        container.getEventBus().post(new ModConfigEvent.Loading(this));
    }

    /** Host side: reads the file again, as after an edit, and posts ModConfigEvent.Reloading. */
    public void reload() {
        read();
        LOGGER.info("Reloaded {} config {} from {}", getModId(), type.extension(), fullPath);
        container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }

    private void read() {
        boolean existed = Files.exists(fullPath);
        CommentedConfig data = TomlFormat.newConfig(LinkedHashMap::new);
        if (existed) {
            TomlFormat.instance().createParser().parse(fullPath, data, ParsingMode.REPLACE, FileNotFoundAction.THROW_ERROR);
        }
        spec.acceptConfig(data, fullPath, !existed);
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
