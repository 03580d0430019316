// Stand-in for the host's net.minecraft.world.level.saveddata.SavedData: only what the mod calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
