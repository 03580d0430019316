// Stand-in for the host's net.dries007.tfc.client.ClimateRenderCache: only what the mod calls.
package net.dries007.tfc.client;

public class ClimateRenderCache {
}
