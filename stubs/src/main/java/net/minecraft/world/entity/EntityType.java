// Stand-in for the host's net.minecraft.world.entity.EntityType: a factory for one kind of entity.
package net.minecraft.world.entity;

import java.util.function.Function;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Pig> PIG = new EntityType<>(Pig::new);
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>(ArmorStand::new);

    private final Function<Level, T> factory;

    private EntityType(Function<Level, T> factory) {
        this.factory = factory;
    }

    /**
     * This never returns null here, while the real create gives null for a type disabled by
     * feature flags.
     */
    public T create(Level level) {
        return factory.apply(level);
    }
}
