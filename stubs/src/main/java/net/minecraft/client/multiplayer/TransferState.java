// Stand-in for the host's net.minecraft.client.multiplayer.TransferState: named only as a parameter type (passed null).
package net.minecraft.client.multiplayer;

public class TransferState {
}
