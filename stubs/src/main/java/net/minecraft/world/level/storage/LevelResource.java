// Stand-in for the host's net.minecraft.world.level.storage.LevelResource: only what the mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
}
