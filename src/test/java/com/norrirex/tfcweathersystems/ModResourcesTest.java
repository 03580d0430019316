/*
 * Reads two JSON resources from the class path and checks them against the compiled code. The
 * mixin config must name the expected package and plugin, and its two lists together must equal
 * the set of classes under the mixin package that carry the @Mixin descriptor. The English lang
 * file must hold non-blank text for each weather-event key and precipitation-mode key built at
 * runtime. readJson serves both tests; compiledMixins turns the package into a folder or jar path
 * and passes it to mixinsUnder, which walks it.
 */
package com.norrirex.tfcweathersystems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrirex.tfcweathersystems.mixin.FogMixinPlugin;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Checks the mixin config and the English lang file as the mod ships them on the class path. */
class ModResourcesTest {
    /**
     * This is both the config's expected "package" value and the prefix put on listed and found
     * names, so the two sets compare as fully qualified class names.
     */
    private static final String MIXIN_PACKAGE = "com.norrirex.tfcweathersystems.mixin";
    /**
     * This is the JVM type descriptor of the Mixin annotation; only its presence in the bytes is
     * tested.
     */
    private static final String MIXIN_DESCRIPTOR = "Lorg/spongepowered/asm/mixin/Mixin;";

    @Test
    void mixinConfigNamesPluginAndListsEveryMixinOnce() throws Exception {
        JsonObject config = readJson("/tfcweathersystems.mixins.json");
        assertEquals(MIXIN_PACKAGE, config.get("package").getAsString());
        assertEquals(FogMixinPlugin.class.getName(), config.get("plugin").getAsString());

        List<String> listed = new ArrayList<>();
        // The "mixins" and "client" lists are pooled, so a name that appears in both counts as a
        // duplicate.
        for (String list : List.of("mixins", "client")) {
            for (JsonElement name : config.getAsJsonArray(list)) {
                listed.add(MIXIN_PACKAGE + "." + name.getAsString());
            }
        }
        // A list size above the set size catches repeats that the TreeSet below would merge
        // silently.
        assertEquals(listed.size(), new HashSet<>(listed).size(), "duplicates in " + listed);
        assertEquals(compiledMixins(), new TreeSet<>(listed));
    }

    @Test
    void langHasTextForEveryRuntimeKey() throws Exception {
        JsonObject lang = readJson("/assets/tfcweathersystems/lang/en_us.json");
        List<String> keys = new ArrayList<>();
        // NONE's key is checked together with every built-in event.
        List<ResourceLocation> events = new ArrayList<>(List.of(WeatherSnapshot.NONE));
        // getFields returns public fields only; the filter keeps static ResourceLocation ones, so
        // a new public event constant is checked without editing this test.
        for (Field field : BuiltinWeatherEvents.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceLocation.class) {
                events.add((ResourceLocation) field.get(null));
            }
        }
        for (ResourceLocation event : events) {
            // For example, tfcweathersystems:blizzard gives weather.tfcweathersystems.blizzard.
            keys.add("weather." + event.getNamespace() + "." + event.getPath());
        }
        for (PrecipitationMode mode : PrecipitationMode.values()) {
            // Locale.ROOT keeps the lowercasing the same under any default locale; SNOW gives
            // precipitation.tfcweathersystems.snow.
            keys.add("precipitation.tfcweathersystems." + mode.name().toLowerCase(Locale.ROOT));
        }
        // NONE alone makes the size one, so this fails if reflection found no event fields and the
        // check would otherwise pass with nothing to test.
        assertTrue(events.size() > 1, "no built-in events found");
        List<String> missing = keys.stream()
                .filter(key -> !lang.has(key) || lang.get(key).getAsString().isBlank()).toList();
        // Comparing against an empty list puts every missing key into one failure message.
        assertEquals(List.of(), missing);
    }

    /** Every class under the compiled mixin package (folder or jar) that carries @Mixin. */
    private Set<String> compiledMixins() throws Exception {
        // The package folder resolves to a file: URI when classes sit in a directory and to a jar:
        // URI when they are packaged.
        URI uri = getClass().getClassLoader().getResource(MIXIN_PACKAGE.replace('.', '/')).toURI();
        if (!"jar".equals(uri.getScheme())) {
            return mixinsUnder(Path.of(uri));
        }
        // A jar URI needs an open zip file system before a Path can be made from it; the walk's
        // result is held in memory before the file system is closed.
        try (FileSystem jar = FileSystems.newFileSystem(uri, Map.of())) {
            return mixinsUnder(jar.provider().getPath(uri));
        }
    }

    private static Set<String> mixinsUnder(Path root) throws Exception {
        Set<String> found = new TreeSet<>();
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            // The names are collected to a list, so the walk stream closes before any file is
            // read.
            classes = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        // @Mixin has CLASS retention, so look for its descriptor in the class file's constant pool.
        for (Path file : classes) {
            // ISO-8859-1 maps each byte to exactly one char, so the descriptor's ASCII bytes match
            // whatever else the file holds.
            if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MIXIN_DESCRIPTOR)) {
                // For example, client/ShaderFogStageMixin.class; backslashes from a Windows file
                // system become slashes.
                String relative = root.relativize(file).toString().replace('\\', '/');
                // This drops the six characters of ".class" and turns folders into package
                // segments, giving
                // com.norrirex.tfcweathersystems.mixin.client.ShaderFogStageMixin.
                found.add(MIXIN_PACKAGE + "." + relative.substring(0, relative.length() - 6).replace('/', '.'));
            }
        }
        return found;
    }

    private JsonObject readJson(String resource) throws Exception {
        // A missing resource yields null, which try-with-resources accepts, so the assertion below
        // reports the path instead of the parse failing.
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            assertTrue(in != null, resource + " is not on the class path");
            // The top level of the file must be a JSON object, or getAsJsonObject throws.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
