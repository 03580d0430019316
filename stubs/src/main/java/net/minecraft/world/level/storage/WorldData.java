// Stand-in for the host's net.minecraft.world.level.storage.WorldData: the saved world's settings as the mod reads them.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
