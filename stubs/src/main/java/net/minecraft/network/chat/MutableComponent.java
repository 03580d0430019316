// Stand-in for the host's net.minecraft.network.chat.MutableComponent: only what the mod calls.
package net.minecraft.network.chat;

public class MutableComponent {
}
