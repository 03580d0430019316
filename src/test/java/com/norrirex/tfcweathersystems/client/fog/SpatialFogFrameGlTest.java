/*
 * Drives the example host through real frames in its game window and reads the main render target
 * back as RGBA bytes to check what was drawn. The fog test starts a morning fog weather, ticks
 * until the client's fog grid has density, and then needs part of the frame to differ from the fog
 * clear colour; with spatial fog off, nothing may differ. Meanwhile a highest-priority
 * render-stage listener sets odd GL state, and a lowest-priority one records any stage where that
 * state is not seen again. The cloud test writes fixed coverages into the client config file and
 * compares cloud pixels in the top half of the frame. Both tests are skipped, not failed, when
 * there is no render thread or window.
 */
package com.norrirex.tfcweathersystems.client.fog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.norrirex.tfcweathersystems.client.ClientJobsTest;
import com.norrirex.tfcweathersystems.client.cloud.CloudController;
import com.norrirex.tfcweathersystems.config.ClientConfig;
import com.norrirex.tfcweathersystems.config.CloudServerConfig;
import com.norrirex.tfcweathersystems.example.ExampleHost;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import net.dries007.tfc.util.calendar.Calendars;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** The example host's frames in its game window (skipped where no display or GL context can be had). */
class SpatialFogFrameGlTest {
    /** Blend on (one, one), depth test and writes on, texture unit 3, a small viewport. */
    private static final Consumer<RenderLevelStageEvent> ODD_STATE = event -> {
        // Every value here differs from a default, so a stage that resets state to defaults
        // instead of restoring what it found shows up as a mismatch in the check.
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(true);
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        GL11.glViewport(1, 2, 30, 40);
    };

    @TempDir
    Path dir;

    @Test
    void theSpatialFogOfAMorningFogFrontIsDrawnAndTheGlStateIsLeftAsFound() {
        ExampleHost host = new ExampleHost(dir.resolve("world"));
        List<String> changed = new ArrayList<>();
        Consumer<RenderLevelStageEvent> check = event -> {
            // Slots 0 to 6 hold the queried state, and slots 7 to 10 are placeholders filled from
            // the viewport below.
            int[] state = {GL11.glIsEnabled(GL11.GL_BLEND) ? 1 : 0, GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                    GL11.glIsEnabled(GL11.GL_DEPTH_TEST) ? 1 : 0, GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK) ? 1 : 0,
                    GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE), GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), 0, 0, 0, 0};
            int[] viewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            System.arraycopy(viewport, 0, state, 7, 4);
            // Besides the odd state, no program may be left bound and the main target must be the
            // draw framebuffer when a stage ends.
            int[] expected = {1, GL11.GL_ONE, 1, 1, GL13.GL_TEXTURE3, 0,
                    Minecraft.getInstance().getMainRenderTarget().frameBufferId, 1, 2, 30, 40};
            if (!Arrays.equals(expected, state)) {
                // The stage name and the actual values go into the failure message, so a failure
                // shows which stage changed what.
                changed.add(event.getStage() + " " + Arrays.toString(state));
            }
        };
        // HIGHEST runs before and LOWEST runs after the mod's own handlers for the same stage, so
        // the check sees whatever those handlers leave behind.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, RenderLevelStageEvent.class, ODD_STATE);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderLevelStageEvent.class, check);
        try {
            // The fog alone: no clouds.
            ClientJobsTest.edit(CloudServerConfig.SPEC, CloudServerConfig.ENABLED, false);
            ServerPlayer player = host.join("Viewer", true);
            // Checked after joining, so a host without a window handle or render thread is skipped
            // here and not failed later.
            assumeTrue(RenderSystem.isOnRenderThread() && Minecraft.getInstance().getWindow().getWindow() != 0L,
                    "no display or OpenGL context");
            host.run(player, "tfcweathersystems weather start tfcweathersystems:morning_fog");
            Calendars.SERVER.skipForwardBy(3000);
            // The client builds its fog field over some ticks, then packs and uploads it.
            for (int i = 0; i < 200 && (SpatialFogRenderer.field().grid() == null
                    || !SpatialFogRenderer.field().grid().hasDensity()); i++) {
                host.tick();
            }
            for (int i = 0; i < 10; i++) {
                host.tick();
            }
            ExampleHost.Fog fog = host.frame();
            byte[] foggy = pixels();
            // The length is in bytes, four per pixel, so length / 40 is a tenth of the pixels: a
            // 100 by 100 frame is 40000 bytes and needs more than 1000 pixels off the fog colour.
            assertTrue(differing(foggy, fog) > foggy.length / 40, "the spatial fog covers part of the frame");
            assertEquals(List.of(), changed, "GL state changed by the stages");

            ClientJobsTest.edit(ClientConfig.SPEC, ClientConfig.SPATIAL_FOG_ENABLED, false);
            ExampleHost.Fog plain = host.frame();
            byte[] clear = pixels();
            // Within the tolerance of differing, every pixel must equal the clear colour.
            assertEquals(0, differing(clear, plain), "only the host's clear");
            // Guards against both frames matching only because the first one was also plain.
            assertTrue(!Arrays.equals(foggy, clear));
        } finally {
            // The event bus is static and shared, so the listeners are removed even when an
            // assertion fails, keeping them out of later tests.
            NeoForge.EVENT_BUS.unregister(ODD_STATE);
            NeoForge.EVENT_BUS.unregister(check);
            host.stop();
        }
    }

    @Test
    void fairCloudsLeaveClearSkyBetweenThemAndMoreCoverageGivesMoreCloud() {
        ExampleHost host = new ExampleHost(dir.resolve("world"));
        try {
            host.join("Viewer", true);
            assumeTrue(RenderSystem.isOnRenderThread() && Minecraft.getInstance().getWindow().getWindow() != 0L,
                    "no display or OpenGL context");
            // LOW quality, which software GL draws in about a second a frame; a fixed fair coverage.
            ClientJobsTest.edit(ClientConfig.SPEC, ClientConfig.VISUALS_QUALITY, ClientConfig.Quality.LOW);
            // Writes clouds.fairWeather.enabled so that the coverage set next is used as it
            // stands.
            clouds("fairWeather.enabled", false);
            clouds("fairCoverage", 0.4D);
            int[] fair = skyPixels(host);
            assertTrue(fair[0] > 0 && fair[1] > 0, "cloud and clear sky above the horizon: " + Arrays.toString(fair));
            clouds("fairCoverage", 0.8D);
            int[] more = skyPixels(host);
            // Integer arithmetic: a fair count of 1000 needs more than 1500; for counts of 0 or 1
            // the bound is the count itself.
            assertTrue(more[0] > fair[0] * 3 / 2, "more cloud: " + Arrays.toString(fair) + " " + Arrays.toString(more));
        } finally {
            host.stop();
        }
    }

    /** Sets a value under [clouds] in the client config file and reloads that config. */
    private void clouds(String key, Object value) {
        // The file lies under the test's temp dir, and try-with-resources closes it before the
        // reload reads it.
        try (CommentedFileConfig config = CommentedFileConfig.builder(dir.resolve("config/tfcweathersystems-client.toml"))
                .sync().build()) {
            config.load();
            config.set("clouds." + key, value);
            config.save();
        }
        // Changing the file alone is not enough; the mod config holding ClientConfig.SPEC is
        // reloaded, and orElseThrow fails the test if no such config is registered.
        ExampleHost.loadMod().getConfigs().stream().filter(config -> config.getSpec() == ClientConfig.SPEC).findFirst()
                .orElseThrow().reload();
    }

    /** Once the clouds are drawn and their history has settled: cloud and clear pixels above the horizon. */
    private static int[] skyPixels(ExampleHost host) {
        // Bounded at 400 ticks; the assertion below then fails with a message instead of the test
        // hanging.
        for (int i = 0; i < 400 && !CloudController.ready(); i++) {
            host.tick();
        }
        assertTrue(CloudController.ready(), "clouds ready");
        for (int i = 0; i < 8; i++) {
            host.tick();
        }
        ExampleHost.Fog fog = host.frame();
        byte[] pixels = pixels();
        // glReadPixels fills rows from the bottom up, so the second half of the buffer is the
        // upper half of the image.
        byte[] sky = Arrays.copyOfRange(pixels, pixels.length / 2, pixels.length);
        int cloud = differing(sky, fog);
        // Clear pixels are the sky's pixel count minus cloud: a 64 by 64 frame gives 8192 sky
        // bytes, which is 2048 pixels.
        return new int[]{cloud, sky.length / 4 - cloud};
    }

    /** The main render target's pixels, RGBA. */
    private static byte[] pixels() {
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        // Four bytes per pixel, matching the GL_RGBA and GL_UNSIGNED_BYTE read.
        ByteBuffer buffer = BufferUtils.createByteBuffer(target.width * target.height * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
        GL11.glReadPixels(0, 0, target.width, target.height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
        byte[] pixels = new byte[buffer.remaining()];
        buffer.get(pixels);
        return pixels;
    }

    /** How many pixels are off the frame's fog colour, the colour the host clears to. */
    private static int differing(byte[] pixels, ExampleHost.Fog fog) {
        float[] color = {fog.red(), fog.green(), fog.blue()};
        int count = 0;
        for (int i = 0; i < pixels.length; i += 4) {
            for (int c = 0; c < 3; c++) {
                // Each channel is compared on the 0 to 255 scale, and alpha is ignored. If red is
                // 0.5 (127.5), a byte of 126 is 1.5 away and still matches, while 125 differs. The
                // break counts a pixel at most once.
                if (Math.abs((pixels[i + c] & 0xFF) - color[c] * 255F) > 1.5F) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }
}
