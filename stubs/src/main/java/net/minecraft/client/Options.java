// Stand-in for the host's net.minecraft.client.Options: the client options the mod reads and sets, with the
// game's defaults.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    public final KeyMapping keyUp = new KeyMapping("key.forward");
    public final KeyMapping keyLeft = new KeyMapping("key.left");
    public final KeyMapping keyDown = new KeyMapping("key.back");
    public final KeyMapping keyRight = new KeyMapping("key.right");
    public final KeyMapping keyJump = new KeyMapping("key.jump");
    public final KeyMapping keyShift = new KeyMapping("key.sneak");
    public final KeyMapping keySprint = new KeyMapping("key.sprint");
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final Map<SoundSource, Float> soundSourceVolumes = new EnumMap<>(SoundSource.class);
    /** The server's view distance once joined; 0 when not told. */
    public int serverRenderDistance;

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> simulationDistance() {
        return simulationDistance;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    /** The render distance, capped by the server's view distance when the server told one. */
    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(renderDistance.get(), serverRenderDistance) : renderDistance.get();
    }

    public float getSoundSourceVolume(SoundSource source) {
        return soundSourceVolumes.getOrDefault(source, 1.0F);
    }
}
