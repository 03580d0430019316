package com.norrirex.tfcweathersystems.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.IntermittentPattern;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class WeatherSavedDataTest {
    @Test
    void forcedEventSuppressionZoneAndTimeSkipSurviveSaveAndLoad() {
        WeatherSavedData data = new WeatherSavedData();
        WeatherFrontDescriptor front = new WeatherFrontDescriptor(data.allocateAdminEventId(),
                BuiltinWeatherEvents.BLIZZARD, 110L, new RegionKey(0, 0), 0L, 0L, 48_000L,
                100.5D, -40.5D, 0.0D, 0.0D, 512.0F, 384.0F, 0.0F, 0.3F, 1.0F, 1.0F,
                0L, 0L, 6_000L, 18_000L, 0.65F, IntermittentPattern.CONTINUOUS,
                0.9F, 0.9F, WeatherFrontDescriptor.FLAG_BLIZZARD, true, null);
        assertTrue(data.addForcedEvent(front));
        SuppressionZone zone = data.addSuppressionZone(10.0D, 20.0D, 64.0F, 0L, 24_000L);
        assertTrue(data.snowTimeSkips().record(1_000L, 25_000L, 1_000L, 25_000L));

        WeatherSavedData loaded = WeatherSavedData.load(data.save(new CompoundTag(), null), null);

        assertEquals(front, loaded.forcedEvent(front.id()).orElseThrow());
        assertEquals(java.util.List.of(zone), java.util.List.copyOf(loaded.suppressionZones()));
        assertEquals(data.snowTimeSkips().intervals(), loaded.snowTimeSkips().intervals());
        assertEquals(data.snowTimeSkips().epoch(), loaded.snowTimeSkips().epoch());
        assertTrue(loaded.snowTimeSkips().permits(2_000L, 1_000L, loaded.snowTimeSkips().epoch()));
    }
}
