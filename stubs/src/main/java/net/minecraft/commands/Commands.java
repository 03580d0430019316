// Stand-in for the host's net.minecraft.commands.Commands: only what the mod calls.
package net.minecraft.commands;

public class Commands {
}
