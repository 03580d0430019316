// Stand-in for the host's com.mojang.brigadier.builder.LiteralArgumentBuilder: only what the mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<A> {
}
