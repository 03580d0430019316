// Stand-in for the host's com.mojang.brigadier.LiteralMessage: a plain-text Message for the built-in errors.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override
    public String toString() {
        return getString;
    }
}
