// Stand-in for the host's net.neoforged.neoforge.client.event.RenderFrameEvent: before and after a frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    public static class Pre extends RenderFrameEvent {
    }

    public static class Post extends RenderFrameEvent {
    }
}
