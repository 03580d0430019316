// Stand-in for the host's net.minecraft.world.entity.ai.village.poi.PoiType: only what the mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}
