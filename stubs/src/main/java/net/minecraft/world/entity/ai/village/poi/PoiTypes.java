// Stand-in for the host's net.minecraft.world.entity.ai.village.poi.PoiTypes: only what the mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiTypes {
}
