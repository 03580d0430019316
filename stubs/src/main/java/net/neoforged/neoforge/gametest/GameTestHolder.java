// Stand-in for the host's net.neoforged.neoforge.gametest.GameTestHolder: marks a class of game tests and
// names their template namespace.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface GameTestHolder {
    String value() default "minecraft";
}
