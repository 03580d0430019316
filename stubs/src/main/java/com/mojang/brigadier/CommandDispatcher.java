// Stand-in for the host's com.mojang.brigadier.CommandDispatcher: only what the mod calls.
package com.mojang.brigadier;

public class CommandDispatcher<A> {
}
