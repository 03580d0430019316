// Stand-in for the host's net.minecraft.world.entity.LivingEntity: an entity with health and status effects.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private float health = 20.0F;

    protected LivingEntity(Level level) {
        super(level);
    }

    public boolean hasEffect(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return activeEffects.get(effect);
    }

    /**
     * This always replaces the stored effect and returns true, whereas the real method may refuse
     * the effect or merge it with the one already present.
     */
    public boolean addEffect(MobEffectInstance instance) {
        activeEffects.put(instance.getEffect(), instance);
        return true;
    }

    public boolean removeEffect(MobEffect effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }
}
