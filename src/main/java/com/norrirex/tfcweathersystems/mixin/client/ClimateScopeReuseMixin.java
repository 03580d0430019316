/*
 * On the client's own thread, the close of a BaseClimateAccess.Scope resets its depth counter to 0
 * and keeps the ThreadLocal entry. On any other thread, or when no client instance exists, the
 * entry is removed as before.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BaseClimateAccess.Scope.class, remap = false)
public abstract class ClimateScopeReuseMixin {
    @Redirect(method = "close()V",
            at = @At(value = "INVOKE", target = "Ljava/lang/ThreadLocal;remove()V"),
            require = 1)
    private void tfws$reuseOwnerDepth(ThreadLocal<Integer> depth) {
        var client = Minecraft.getInstance();
        // Setting 0 leaves the thread's entry in place, whereas remove would make the next get
        // fall back to the initial value.
        if (client != null && client.isSameThread()) depth.set(0);
        else depth.remove();
    }
}
