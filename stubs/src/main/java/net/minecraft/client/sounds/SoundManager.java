// Stand-in for the host's net.minecraft.client.sounds.SoundManager: knows the sound events listed in the
// assets/<namespace>/sounds.json files on the classpath, logs the sounds played and stopped, and ticks the
// tickable ones until they stop.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundManager.class);
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"), 1.0F, 1.0F, 1,
            false);

    private final Map<String, Map<ResourceLocation, WeighedSoundEvents>> eventsByNamespace = new HashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();

    public void play(SoundInstance sound) {
        LOGGER.info("Sound played: {} ({}) volume {} pitch {}{}", sound.getLocation(), sound.getSource().getName(),
                sound.getVolume(), sound.getPitch(), sound.isLooping() ? " looping" : "");
        if (sound instanceof TickableSoundInstance tickable && !tickable.isStopped()) {
            tickingSounds.add(tickable);
        }
    }

    public void stop(SoundInstance sound) {
        if (tickingSounds.remove(sound) || !(sound instanceof TickableSoundInstance)) {
            LOGGER.info("Sound stopped: {}", sound.getLocation());
        }
    }

    public boolean isActive(SoundInstance sound) {
        // Only a tickable sound that is still ticking counts as active here, while the real
        // manager asks its sound engine, which also tracks playing sounds that do not tick.
        return tickingSounds.contains(sound);
    }

    /** Host side: one client tick of the playing tickable sounds. */
    public void tick() {
        tickingSounds.removeIf(sound -> {
            sound.tick();
            if (sound.isStopped()) {
                LOGGER.info("Sound stopped: {}", sound.getLocation());
                return true;
            }
            return false;
        });
    }

    /** The event as listed in its namespace's sounds.json files, or null when none lists it. */
    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        // Each namespace's events are read from the classpath once, on the first request, where
        // the real manager loads them from the active resource packs on resource reload.
        return eventsByNamespace.computeIfAbsent(location.getNamespace(), SoundManager::loadNamespace).get(location);
    }

    private static Map<ResourceLocation, WeighedSoundEvents> loadNamespace(String namespace) {
        Map<ResourceLocation, WeighedSoundEvents> events = new HashMap<>();
        try {
            Enumeration<URL> files = SoundManager.class.getClassLoader()
                    .getResources("assets/" + namespace + "/sounds.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, entry.getKey());
                        // Entries from several files of a namespace add to one event, and a
                        // "replace" flag is not read, unlike the real loader, which drops the
                        // sounds listed before it.
                        WeighedSoundEvents event = events.computeIfAbsent(id, WeighedSoundEvents::new);
                        for (JsonElement element : entry.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                            event.addSound(readSound(namespace, element));
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return events;
    }

    private static Sound readSound(String namespace, JsonElement element) {
        if (element.isJsonPrimitive()) {
            return new Sound(location(namespace, element.getAsString()), 1.0F, 1.0F, 1, false);
        }
        JsonObject object = element.getAsJsonObject();
        return new Sound(location(namespace, object.get("name").getAsString()),
                object.has("volume") ? object.get("volume").getAsFloat() : 1.0F,
                object.has("pitch") ? object.get("pitch").getAsFloat() : 1.0F,
                object.has("weight") ? object.get("weight").getAsInt() : 1,
                object.has("stream") && object.get("stream").getAsBoolean());
    }

    private static ResourceLocation location(String namespace, String name) {
        return name.indexOf(':') >= 0 ? ResourceLocation.parse(name) : ResourceLocation.fromNamespaceAndPath(namespace, name);
    }
}
