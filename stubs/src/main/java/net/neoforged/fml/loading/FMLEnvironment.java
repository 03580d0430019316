// Stand-in for the host's net.neoforged.fml.loading.FMLEnvironment: the side and production flag a host sets.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = true;
}
