// Stand-in for the host's net.dries007.tfc.util.climate.ClimateModelType: only what the mod calls.
package net.dries007.tfc.util.climate;

public class ClimateModelType<A> {
}
