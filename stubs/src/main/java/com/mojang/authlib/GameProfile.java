// Stand-in for the host's com.mojang.authlib.GameProfile: a player's id and name.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/**
 * Unlike authlib's GameProfile, this stub holds no property map.
 */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GameProfile profile && Objects.equals(id, profile.id) && Objects.equals(name, profile.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + "]";
    }
}
