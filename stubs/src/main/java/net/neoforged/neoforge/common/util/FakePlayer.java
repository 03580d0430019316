// Stand-in for the host's net.neoforged.neoforge.common.util.FakePlayer: only what the mod calls.
package net.neoforged.neoforge.common.util;

public class FakePlayer {
}
