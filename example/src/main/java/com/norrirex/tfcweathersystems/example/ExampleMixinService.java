/*
 * Backs Mixin for the classes of MixinClassLoader: class lookups, class bytes, resources and the
 * class path all come from that loader, and the transformer Mixin builds is handed back to it
 * through transformWith. start must run before ExampleHost.loadMod, because it puts the tfc and
 * mod entries into the loading mod list that ExampleHost.discovered searches. It then boots Mixin,
 * adds each mixin config named in the mod's neoforge.mods.toml, starts MixinExtras and moves the
 * environment through its INIT and DEFAULT phases. Mixin's own logging goes to SLF4J, ClientSide
 * reports the client side, and Properties keeps global properties in a map.
 */
package com.norrirex.tfcweathersystems.example;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * The Mixin service of the example host, for the classes of {@link MixinClassLoader}: classes and their bytes come
 * from that loader, the transformer goes to it, and the side is the physical client's. {@link #start} does the
 * loader's part: it finds TFC and the mod, then starts Mixin with the config that the mod's neoforge.mods.toml names.
 */
public final class ExampleMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("Example host");

    /** Mod discovery, Mixin and MixinExtras with the mod's configs, then the INIT and DEFAULT phases. */
    public static void start() throws IOException, ReflectiveOperationException {
        // The returned list is changed in place, so the entries added here are the ones later
        // found by mod id; tfc is given the version the host stands for.
        List<ModInfo> mods = FMLLoader.getLoadingModList().getMods();
        mods.add(new ModInfo("tfc", ExampleHost.TFC_VERSION));
        mods.add(ModInfo.fromModsToml(TFCWeatherSystems.MOD_ID));
        // Mixin is bootstrapped before any configuration is added below.
        MixinBootstrap.init();
        // Each table in the toml's mixins array names one config file under its config key; a toml
        // without that array adds no configuration.
        try (InputStream in = loader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            for (UnmodifiableConfig mixins : TomlFormat.instance().createParser().parse(in)
                    .<List<UnmodifiableConfig>>getOrElse("mixins", List.of())) {
                LOGGER.info("Mixin config {}", mixins.<String>get("config"));
                Mixins.addConfiguration(mixins.get("config"));
            }
        }
        MixinExtrasBootstrap.init();
        // gotoPhase is not public, so it is reached by reflection; the configurations added above
        // are in place before the phases advance, INIT first and then DEFAULT.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
    }

    /**
     * The cast holds only while this class was loaded by MixinClassLoader; loaded by any other
     * loader it throws ClassCastException.
     */
    private static MixinClassLoader loader() {
        return (MixinClassLoader) ExampleMixinService.class.getClassLoader();
    }

    @Override
    public String getName() {
        return "Example host";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void offer(IMixinInternal internal) {
        super.offer(internal);
        // One transformer is created per factory offered; every class then passes through it with
        // the same string as both its name and its transformed name, so no name mapping is
        // applied.
        if (internal instanceof IMixinTransformerFactory factory) {
            IMixinTransformer transformer = factory.createTransformer();
            loader().transformWith((name, bytes) -> transformer.transformClassBytes(name, name, bytes));
        }
    }

    @Override
    protected ILogger createLogger(String name) {
        Logger logger = LoggerFactory.getLogger(name);
        // Adapts Mixin's logger to an SLF4J logger of the same name.
        return new LoggerAdapterAbstract(name) {
            @Override
            public String getType() {
                return "SLF4J";
            }

            @Override
            public void catching(org.spongepowered.asm.logging.Level level, Throwable thrown) {
                // A caught throwable is logged at the given level with the fixed message Catching.
                log(level, "Catching", thrown);
            }

            @Override
            public void log(org.spongepowered.asm.logging.Level level, String message, Object... params) {
                logger.atLevel(level(level)).log(message, params);
            }

            @Override
            public void log(org.spongepowered.asm.logging.Level level, String message, Throwable thrown) {
                logger.atLevel(level(level)).setCause(thrown).log(message);
            }

            // Logs at WARN and returns the same throwable, so the caller can throw what it passed
            // in.
            @Override
            public <T extends Throwable> T throwing(T thrown) {
                log(org.spongepowered.asm.logging.Level.WARN, "Throwing", thrown);
                return thrown;
            }
        };
    }

    private static Level level(org.spongepowered.asm.logging.Level level) {
        // SLF4J has no FATAL level, so FATAL becomes ERROR; the other names (ERROR, WARN, INFO,
        // DEBUG, TRACE) match SLF4J's by name, so WARN maps to Level.WARN. Without the special
        // case, valueOf would throw IllegalArgumentException on FATAL.
        return level == org.spongepowered.asm.logging.Level.FATAL ? Level.ERROR : Level.valueOf(level.name());
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        // Mixin gets the agent by class name, so ClientSide must stay public with a public
        // no-argument constructor.
        return List.of(ClientSide.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        // A virtual container named after the service, Example host, with no file behind it.
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    @Override
    public URL[] getClassPath() {
        return loader().getURLs();
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        // Loading through the Mixin loader rather than this class's caller means each class found
        // here is one that loader defines, with mixins applied.
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        // Both shorter overloads pass reader flags of 0 and reach the same class-path read.
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** The class as it stands on the class path; there are no other transformers to run. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        // The binary name becomes a resource path, so com.example.Foo is read from
        // com/example/Foo.class; the stream is closed when the node is built or the lookup fails.
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                // A class with no bytes on the loader's path is reported as not found rather than
                // returned as an empty node.
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    /** The physical client's side, which the service reports to Mixin. */
    public static final class ClientSide extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        @Override
        public void init() {
        }

        @Override
        public String getSideName() {
            // The enum's name, so the side reported is the string CLIENT.
            return MixinEnvironment.Side.CLIENT.name();
        }

        @Override
        public Collection<IContainerHandle> getMixinContainers() {
            return null;
        }
    }

    /** Mixin's global properties, kept for the run. */
    public static final class Properties implements IGlobalPropertyService {
        /**
         * Values are keyed by the property's name string, so two keys resolved from the same name
         * read and write the same entry.
         */
        private final Map<String, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            // The cast expects a key made by resolveKey; a key of any other type throws
            // ClassCastException.
            return (T) values.get(((Key) key).name());
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(((Key) key).name(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            // The default comes back only when the name has no entry; a name stored with a null
            // value returns null here.
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(((Key) key).name());
            // Unlike the default-taking getProperty, an absent name and a stored null both give
            // the default; any other value is turned to text, so a stored Integer 3 gives "3".
            return value == null ? defaultValue : value.toString();
        }
    }
}
