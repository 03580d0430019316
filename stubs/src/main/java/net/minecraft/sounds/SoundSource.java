// Stand-in for the host's net.minecraft.sounds.SoundSource: the sound categories with their names.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER("master"),
    WEATHER("weather"),
    NEUTRAL("neutral"),
    PLAYERS("player");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
