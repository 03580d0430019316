// Stand-in for the host's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: creating and opening
// singleplayer worlds from the client, which the stand-in host leaves to its own host code, so it refuses.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        throw new UnsupportedOperationException("The stand-in client does not create worlds: " + levelName);
    }

    public void openWorld(String levelName, Runnable onFailure) {
        throw new UnsupportedOperationException("The stand-in client does not open worlds: " + levelName);
    }
}
