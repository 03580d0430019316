// Stand-in for the host's com.mojang.brigadier.context.ParsedCommandNode: a node matched while parsing, with its span.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> getNode, StringRange getRange) {
}
