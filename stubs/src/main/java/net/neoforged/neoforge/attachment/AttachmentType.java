// Stand-in for the host's net.neoforged.neoforge.attachment.AttachmentType: only what the mod calls.
package net.neoforged.neoforge.attachment;

public class AttachmentType<A> {
}
