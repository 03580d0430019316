// Stand-in for the host's mod description: id and version, as read from META-INF/neoforge.mods.toml.
package net.neoforged.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModInfo {
    private final String modId;
    private final ArtifactVersion version;

    public ModInfo(String modId, String version) {
        this.modId = modId;
        this.version = new DefaultArtifactVersion(version);
    }

    /** Reads the [[mods]] entry with this id from every META-INF/neoforge.mods.toml on the class path. */
    public static ModInfo fromModsToml(String modId) {
        try {
            for (URL url : Collections.list(ModInfo.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                CommentedConfig toml;
                try (InputStream in = url.openStream()) {
                    toml = TomlFormat.instance().createParser().parse(in);
                }
                List<UnmodifiableConfig> mods = toml.getOrElse("mods", List.of());
                for (UnmodifiableConfig mod : mods) {
                    if (modId.equals(mod.get("modId"))) {
                        // The version string is used exactly as written, whereas the host loader
                        // also fills in placeholders such as ${file.jarVersion} before parsing it.
                        return new ModInfo(modId, mod.<String>get("version"));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("No [[mods]] entry for " + modId + " in META-INF/neoforge.mods.toml");
    }

    public String getModId() {
        return modId;
    }

    public ArtifactVersion getVersion() {
        return version;
    }
}
