// Stand-in for the host's net.minecraft.client.multiplayer.resolver.ServerAddress: host and port parsed from
// "host[:port]", port 25565 when none is given.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    private static final int DEFAULT_PORT = 25565;

    public static ServerAddress parseString(String address) {
        int colon = address.lastIndexOf(':');
        if (colon < 0 || address.indexOf(':') != colon) {
            return new ServerAddress(address, DEFAULT_PORT);
        }
        try {
            return new ServerAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        } catch (NumberFormatException exception) {
            // A port that is not a number keeps the whole string as the host, where the real
            // parser returns its invalid address.
            return new ServerAddress(address, DEFAULT_PORT);
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
