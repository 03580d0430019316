// Stand-in for the host's net.minecraft.world.effect.MobEffects: the effects the mod reads.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect BLINDNESS = new MobEffect("blindness");
    public static final MobEffect DARKNESS = new MobEffect("darkness");
}
