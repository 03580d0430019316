// Stand-in for the host's net.neoforged.neoforge.common.ModConfigSpec: only what the mod calls.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
}
