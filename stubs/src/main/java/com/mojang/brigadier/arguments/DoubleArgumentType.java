// Stand-in for the host's com.mojang.brigadier.arguments.DoubleArgumentType: only what the mod calls.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
