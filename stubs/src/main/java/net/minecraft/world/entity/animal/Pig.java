// Stand-in for the host's net.minecraft.world.entity.animal.Pig: a living entity whose AI can be switched off.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Pig extends LivingEntity {
    private boolean noAi;

    public Pig(Level level) {
        super(level);
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }
}
