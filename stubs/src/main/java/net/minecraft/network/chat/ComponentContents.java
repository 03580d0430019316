// Stand-in for the host's net.minecraft.network.chat.ComponentContents: the own text of a component, before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of these contents. */
    String text();
}
