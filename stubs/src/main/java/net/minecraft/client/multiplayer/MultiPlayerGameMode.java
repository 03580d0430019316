// Stand-in for the host's net.minecraft.client.multiplayer.MultiPlayerGameMode: the player's block use, which
// the client forwards to its server; the stand-in has no client-to-server game packets, so it only logs the use.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiPlayerGameMode {
    private static final Logger LOGGER = LoggerFactory.getLogger(MultiPlayerGameMode.class);

    public void useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        LOGGER.info("{} uses {} on {}", player.getGameProfile().getName(), hand, hit.getBlockPos());
    }
}
