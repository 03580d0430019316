// Stand-in for the host's net.dries007.tfc.util.tracker.WeatherHelpers: only what the mod calls.
package net.dries007.tfc.util.tracker;

public class WeatherHelpers {
}
