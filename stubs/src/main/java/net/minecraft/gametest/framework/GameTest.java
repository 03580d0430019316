// Stand-in for the host's net.minecraft.gametest.framework.GameTest: marks a game-test method and its settings.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String template() default "";

    String batch() default "defaultBatch";

    boolean skyAccess() default false;

    int timeoutTicks() default 100;
}
