// Stand-in for the host's net.neoforged.neoforge.client.event.RenderLevelStageEvent: one stage of drawing
// the level, with the camera and matrices of the frame.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final DeltaTracker partialTick;

    public RenderLevelStageEvent(Stage stage, Camera camera, Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
            DeltaTracker partialTick) {
        this.stage = stage;
        this.camera = camera;
        this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix;
        this.partialTick = partialTick;
    }

    public Stage getStage() {
        return stage;
    }

    public Camera getCamera() {
        return camera;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    /**
     * Here Stage is an enum of four values; the host's Stage is a class with further stages, such
     * as after particles and after weather.
     */
    public enum Stage {
        AFTER_SKY,
        AFTER_SOLID_BLOCKS,
        AFTER_ENTITIES,
        AFTER_LEVEL
    }
}
