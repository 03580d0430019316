/*
 * Registers one serializable data attachment type, initial_snow_cover, holding InitialSnowProgress
 * under the tfcweathersystems namespace; register must be given the event bus before INITIAL_COVER
 * is resolved.
 */
package com.norrirex.tfcweathersystems.snow;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class SnowAttachments {
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES,
            "tfcweathersystems");
    /**
     * Each new attachment starts as a default InitialSnowProgress and is saved through its NBT
     * methods.
     */
    public static final Supplier<AttachmentType<InitialSnowProgress>> INITIAL_COVER = TYPES.register("initial_snow_cover",
            () -> AttachmentType.serializable(InitialSnowProgress::new).build());

    private SnowAttachments() {
    }

    public static void register(final IEventBus bus) {
        TYPES.register(bus);
    }
}
