/*
 * Wraps TFC's explicit calendar skip so that SnowTimeSkips.record gets the server plus the
 * calendar and player tick counts from before and after the original skip, which runs unchanged.
 */
package com.norrirex.tfcweathersystems.mixin;

import com.norrirex.tfcweathersystems.snow.SnowTimeSkips;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.dries007.tfc.util.calendar.ServerCalendar;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Records an explicit TFC calendar skip without altering its arithmetic. */
@Mixin(value = ServerCalendar.class, remap = false)
public abstract class ServerCalendarSnowMixin {
    /**
     * Shadow stub: Mixin binds calls to the target's own getServer, so the throw only fires if the
     * mixin was not applied.
     */
    @Shadow private MinecraftServer getServer() {
        throw new AssertionError();
    }

    @WrapMethod(method = "skipForwardBy(J)V", require = 1)
    private void tfws$recordExplicitSnowInterval(
            long amount, Operation<Void> original) {
        ServerCalendar calendar = (ServerCalendar) (Object) this;
        long beforeCalendar = calendar.getCalendarTicks();
        long beforePlayer = calendar.getTicks();
        // If the skip throws, nothing is recorded.
        original.call(amount);
        SnowTimeSkips.record(getServer(), beforeCalendar,
                calendar.getCalendarTicks(), beforePlayer,
                calendar.getTicks());
    }
}
