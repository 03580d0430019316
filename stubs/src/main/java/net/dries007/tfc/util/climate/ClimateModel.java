// Stand-in for the host's net.dries007.tfc.util.climate.ClimateModel: only what the mod calls.
package net.dries007.tfc.util.climate;

public interface ClimateModel {
}
