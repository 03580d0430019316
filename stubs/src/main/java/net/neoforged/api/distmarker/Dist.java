// Stand-in for the host's net.neoforged.api.distmarker.Dist: only what the mod calls.
package net.neoforged.api.distmarker;

public class Dist {
}
