// Stand-in for the host's net.minecraft.client.player.LocalPlayer: the client's own player in its client level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalPlayer extends Player {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalPlayer.class);

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Asks the server for a respawn; the stand-in has no client-to-server game packets, so it is logged. */
    public void respawn() {
        LOGGER.info("{} asks to respawn", getGameProfile().getName());
    }
}
