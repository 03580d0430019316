/*
 * Draws a text overlay after the GUI renders, listing the latest debug payload held by the client
 * weather state one line per field, from the top-left corner downward. Nothing is drawn when front
 * debug rendering is off, the GUI is hidden, or no payload is present. Each line is a translated
 * label followed by a value formatted with the root locale, so decimals always use a dot.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.network.WeatherDebugPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Optional diagnostic HUD showing the weather state received from the server.
 */
public final class WeatherDebugRenderer {
    /**
     * Top-left offset of the overlay in GUI coordinates.
     */
    private static final int X = 8;
    private static final int Y = 8;
    private static final int TEXT_COLOR = 0xFFE8F4FF;

    private WeatherDebugRenderer() {}

    public static void render(RenderGuiEvent.Post event) {
        if (!ClientVisualSettings.debugRenderFronts
                || Minecraft.getInstance().options.hideGui) return;
        var maybe = ClientWeatherState.INSTANCE.debug();
        if (maybe.isEmpty()) return;
        WeatherDebugPayload d = maybe.get();
        // The event label is built as a translation key from the event type id, so namespace a and
        // path b give weather.a.b. Fog shows a distance only when visibility is positive,
        // otherwise the none label, and a negative snow cap shows as ∞.
        List<Component> lines = List.of(
                Component.literal("TFC Weather Systems"),
                line("debug.region", d.regionX() + ", " + d.regionZ()),
                line("debug.event", Component.translatable("weather."
                        + d.eventType().getNamespace() + "." + d.eventType().getPath())),
                line("debug.event_id", Long.toString(d.eventId())),
                line("debug.front_center", decimal((float)d.frontCenterX()) + ", "
                        + decimal((float)d.frontCenterZ())),
                line("debug.front_speed", decimal(d.frontSpeed()) + " blocks/TFC day"),
                line("debug.front_heading", decimal((float)Math.toDegrees(d.frontHeadingRadians())) + "°"),
                line("debug.core_strength", percent(d.coreStrength())),
                line("debug.precipitation", precipitation(d)),
                line("debug.intensity", percent(d.precipitation())),
                line("debug.base_temperature", decimal(d.baseTemperature()) + " °C"),
                line("debug.weather_offset", decimal(d.temperatureOffset()) + " °C"),
                line("debug.effective_temperature", decimal(d.effectiveTemperature()) + " °C"),
                line("debug.wind", percent(d.windMagnitude())),
                line("debug.fog", d.fogVisibility() > 0f
                        ? decimal(d.fogVisibility()) + " " + Component.translatable("unit.blocks").getString()
                        : Component.translatable("debug.none").getString()),
                line("debug.snow_cap", d.snowCap() < 0 ? "∞" : Integer.toString(d.snowCap())),
                line("debug.cache", Integer.toString(d.cacheEntries())),
                line("debug.queue", Integer.toString(d.queuedSnowWork()))
        );
        // Each row advances by the font line height plus one pixel of spacing.
        int y = Y;
        for (Component line : lines) {
            event.getGuiGraphics().drawString(Minecraft.getInstance().font,
                    line, X, y, TEXT_COLOR, true);
            y += Minecraft.getInstance().font.lineHeight + 1;
        }
    }

    private static Component line(String key, Object value) {
        MutableComponent result = Component.translatable(key).append(": ");
        // Component values are appended as they are so they stay translatable. Anything else goes
        // through String.valueOf, so a null prints as the text null.
        return value instanceof Component component
                ? result.append(component) : result.append(String.valueOf(value));
    }

    private static String percent(float value) {
        // Scales a fraction to a percent with one decimal, so 0.456 becomes 45.6%.
        return String.format(Locale.ROOT, "%.1f%%", value * 100f);
    }

    private static Component precipitation(WeatherDebugPayload data) {
        // The mode's enum constant name is lower-cased into the key, so a constant named X uses
        // precipitation.tfcweathersystems.x.
        MutableComponent value = Component.translatable("precipitation.tfcweathersystems." +
                data.precipitationMode().name().toLowerCase(Locale.ROOT));
        if (data.tfcPassThrough()) {
            value.append(" (")
                    .append(Component.translatable("status.tfcweathersystems.passthrough"))
                    .append(")");
        }
        return value;
    }

    private static String decimal(float value) {
        // Two decimals, so 3.14159 becomes 3.14.
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
