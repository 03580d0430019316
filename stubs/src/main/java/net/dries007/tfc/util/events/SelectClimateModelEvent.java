// Stand-in for the host's net.dries007.tfc.util.events.SelectClimateModelEvent: only what the mod calls.
package net.dries007.tfc.util.events;

public class SelectClimateModelEvent {
}
