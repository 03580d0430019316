// Stand-in for the host's net.minecraft.client.gui.screens.ConnectScreen: joining a server over the network, which
// the stand-in host cannot do (its connections are in process), so it refuses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public class ConnectScreen extends Screen {
    private ConnectScreen() {
        super(net.minecraft.network.chat.Component.translatable("connect.connecting"));
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
            boolean quickPlay, TransferState transferState) {
        throw new UnsupportedOperationException("The stand-in host has no network connections to "
                + address.getHost() + ":" + address.getPort());
    }
}
