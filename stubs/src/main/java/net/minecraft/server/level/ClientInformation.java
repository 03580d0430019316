// Stand-in for the host's net.minecraft.server.level.ClientInformation: the options a client reports to the server.
package net.minecraft.server.level;

public record ClientInformation(int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation(8);
    }
}
