// Stand-in for the host's net.minecraft.world.level.WorldDataConfiguration: the data packs of a world; only the default.
package net.minecraft.world.level;

public final class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();

    private WorldDataConfiguration() {
    }
}
