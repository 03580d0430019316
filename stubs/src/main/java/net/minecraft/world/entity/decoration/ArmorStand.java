// Stand-in for the host's net.minecraft.world.entity.decoration.ArmorStand: a plain living entity used as a marker.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level) {
        super(level);
    }
}
