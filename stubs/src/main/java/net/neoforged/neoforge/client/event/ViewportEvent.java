// Stand-in for the host's net.neoforged.neoforge.client.event.ViewportEvent: the fog and fog colour of the
// frame, which listeners may change.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ViewportEvent extends Event {
    private static final Logger LOGGER = LoggerFactory.getLogger(ViewportEvent.class);

    private final Camera camera;

    protected ViewportEvent(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }

    /** Fog distances and shape; cancel it to have the host apply the values set here. */
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        private final FogRenderer.FogMode mode;
        private final FogType type;
        private float farPlaneDistance;
        private float nearPlaneDistance;
        private FogShape fogShape;

        public RenderFog(FogRenderer.FogMode mode, FogType type, Camera camera,
                float nearPlaneDistance, float farPlaneDistance, FogShape fogShape) {
            super(camera);
            this.mode = mode;
            this.type = type;
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
            this.fogShape = fogShape;
        }

        public FogRenderer.FogMode getMode() {
            return mode;
        }

        public FogType getType() {
            return type;
        }

        public float getFarPlaneDistance() {
            return farPlaneDistance;
        }

        public void setFarPlaneDistance(float distance) {
            LOGGER.info("Fog far plane set to {}", distance);
            farPlaneDistance = distance;
        }

        /**
         * Unlike the host's event, this stub lets the near plane and fog shape be set but not read
         * back, and every setter here also logs the new value.
         */
        public void setNearPlaneDistance(float distance) {
            LOGGER.info("Fog near plane set to {}", distance);
            nearPlaneDistance = distance;
        }

        public void setFogShape(FogShape shape) {
            LOGGER.info("Fog shape set to {}", shape);
            fogShape = shape;
        }
    }

    /** The fog colour, which listeners may change. */
    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(Camera camera, float red, float green, float blue) {
            super(camera);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() {
            return red;
        }

        public float getGreen() {
            return green;
        }

        public float getBlue() {
            return blue;
        }

        public void setRed(float red) {
            LOGGER.info("Fog colour red set to {}", red);
            this.red = red;
        }

        public void setGreen(float green) {
            LOGGER.info("Fog colour green set to {}", green);
            this.green = green;
        }

        public void setBlue(float blue) {
            LOGGER.info("Fog colour blue set to {}", blue);
            this.blue = blue;
        }
    }
}
