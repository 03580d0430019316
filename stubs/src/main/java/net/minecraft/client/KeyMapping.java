// Stand-in for the host's net.minecraft.client.KeyMapping: a key binding and whether it is held down.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean down;

    public KeyMapping(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
