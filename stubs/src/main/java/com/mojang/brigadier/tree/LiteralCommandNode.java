// Stand-in for the host's com.mojang.brigadier.tree.LiteralCommandNode: only what the mod calls.
package com.mojang.brigadier.tree;

public class LiteralCommandNode<A> {
}
