/*
 * Decides at the head of the Sodium cloud renderer's render method whether that pass runs or is
 * cancelled outright. The target is declared by name with @Pseudo, so the mixin is skipped when
 * that class is absent. With require = 1, the injection must find this exact render signature
 * whenever the class is present.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.client.cloud.CloudController;
import com.norrirex.tfcweathersystems.client.debug.CloudRenderProof;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.immediate.CloudRenderer", remap = false)
public abstract class SodiumCloudDrawProofMixin
{
    @Inject(
        method = "render(Lnet/minecraft/client/Camera;Lnet/minecraft/client/multiplayer/ClientLevel;Lorg/joml/Matrix4f;Lcom/mojang/blaze3d/vertex/PoseStack;FF)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private void tfws$cloudProof(Camera camera, ClientLevel level, Matrix4f matrix, PoseStack stack,
        float cloudHeight, float cloudScale, CallbackInfo ci)
    {
        // While the cloud proof is enabled, its own ownership answer replaces the cloud
        // controller's. Whichever source is consulted, a true result cancels the entire native
        // cloud draw for this frame.
        boolean suppressed = CloudRenderProof.enabled() ?
            CloudRenderProof.ownsNativeCloudPass() :
            CloudController.ownsNativeCloudPass();
        if (suppressed) ci.cancel();
    }
}
