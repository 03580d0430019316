// Stand-in for the host's net.minecraft.commands.CommandSourceStack: only what the mod calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
