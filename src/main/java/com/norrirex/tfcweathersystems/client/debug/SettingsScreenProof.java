/*
 * Walks through the real options screen, the video settings screen and, when Iris is loaded, the
 * Iris shader screen, twice over, taking a screenshot of each before marking itself complete. tick
 * runs a staged state machine that first captures a root screen. That root is the title screen, or
 * in world mode the pause menu, opened after a warmup once clouds and the fog texture are ready.
 * From then on tick advances one stage every 30 ticks. A stage schedules a screenshot by name, and
 * capture, called on each rendered frame, takes it while the screen that scheduled it is still
 * showing. In world mode, inspectUpload checks each texture upload against the GL unpack state and
 * counts those made while a menu is open.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.cloud.CloudController;
import com.norrirex.tfcweathersystems.client.fog.FogShaderBridge;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL21;

public final class SettingsScreenProof {
  /**
   * Both flags are off in production builds, and world mode also turns ENABLED on.
   */
  private static final boolean WORLD_MODE = !FMLEnvironment.production
      && Boolean.getBoolean("tfcweathersystems.settingsWorldProof");
  private static final boolean ENABLED = !FMLEnvironment.production
      && (WORLD_MODE || Boolean.getBoolean("tfcweathersystems.settingsScreenProof"));

  private static Screen root;
  private static int stage;
  private static int age;
  private static int rounds;
  private static boolean complete;
  private static String screenshot;
  private static String expectedScreen;
  private static int worldWarmup;
  /**
   * Set by inspectUpload when it rejects an upload; tick then throws on every call, since complete
   * is still false.
   */
  private static boolean unsafeTransfer;
  /**
   * Counts uploads that passed inspectUpload while a screen was open; world mode needs at least
   * one by the end.
   */
  private static int protectedMenuTransfers;

  private SettingsScreenProof() {}

  /**
   * Returns true at once in world mode, so only the title-screen mode reports not ready until both
   * cycles finish.
   */
  public static boolean ready() {
    return WORLD_MODE || !ENABLED || complete;
  }

  /**
   * True while world mode holds a root screen and has not yet finished.
   */
  public static boolean holdsWorldFixture() {
    return WORLD_MODE && root != null && !complete;
  }

  public static boolean enabled() {
    return ENABLED;
  }

  public static void onFrame(RenderFrameEvent.Post event) {
    capture();
  }

  public static void tick() {
    if (!ENABLED || complete) {
      return;
    }
    if (unsafeTransfer) {
      throw new IllegalStateException(
          "Owned settings diagnostic stopped an unsafe host texture read; inspect TFWS_PIXEL_UPLOAD");
    }
    Minecraft mc = Minecraft.getInstance();
    if (root == null) {
      if (WORLD_MODE) {
        // Warmup counts only consecutive ticks spent in the world with no screen or overlay open;
        // any interruption restarts it.
        if (mc.level == null || mc.player == null || mc.screen != null || mc.getOverlay() != null) {
          worldWarmup = 0;
          return;
        }
        // Gives up after 1800 such ticks. Before 240 ticks, or while clouds or the fog texture are
        // not ready, it keeps waiting.
        if (++worldWarmup > 1800) {
          throw new IllegalStateException("In-world settings diagnostic never observed an active atmosphere");
        }
        if (worldWarmup < 240 || !CloudController.ready() || SpatialFogRenderer.textureBytes() == 0L) {
          return;
        }
      } else if (!(mc.screen instanceof TitleScreen) || mc.level != null) {
        return;
      }
      // Both modes refuse to start unless the master volume is exactly zero.
      if (mc.options.getSoundSourceVolume(SoundSource.MASTER) != 0.0F) {
        throw new IllegalStateException("Settings proof refuses an unmuted client");
      }
      if (WORLD_MODE) {
        PixelUnpackProof.run();
        TFCWeatherSystems.LOGGER.info(
            "TFWS_SETTINGS_WORLD before pause: cloudReady={} atmosphereBytes={} bridgeActive={}",
            CloudController.ready(), SpatialFogRenderer.textureBytes(), FogShaderBridge.active());
        // The pause menu becomes the root; if pausing leaves no screen open, the proof has nothing
        // to navigate from and throws.
        mc.pauseGame(false);
        if (mc.screen == null) {
          throw new IllegalStateException("In-world pause menu did not open");
        }
      }
      root = mc.screen;
    }
    // Each stage runs once every 30 ticks, which gives the previous screen time to render and the
    // scheduled screenshot time to be taken.
    if (++age < 30) {
      return;
    }
    age = 0;
    switch (stage) {
      case 0 -> {
        TFCWeatherSystems.LOGGER.info("TFWS_SETTINGS_PROOF opening options world={} round={}",
            WORLD_MODE, rounds);
        if (WORLD_MODE) {
          // World mode presses the real pause-menu button, found by its translation key, instead
          // of constructing an options screen.
          Button options = mc.screen.children().stream()
              .filter(child -> child instanceof Button b
                  && b.getMessage().getContents() instanceof TranslatableContents text
                  && text.getKey().equals("menu.options"))
              .map(child -> (Button) child)
              .findFirst()
              .orElseThrow(() -> new IllegalStateException("Missing actual pause-menu options button"));
          options.onPress();
        } else {
          // The title-screen mode builds the options screen itself, with root as its parent.
          mc.setScreen(new OptionsScreen(root, mc.options));
        }
        stage = 1;
      }
      case 1 -> {
        if (!(mc.screen instanceof OptionsScreen)) {
          throw new IllegalStateException("Actual options screen did not open");
        }
        TFCWeatherSystems.LOGGER.info("TFWS_SETTINGS_PROOF options screen rendered world={} round={}",
            WORLD_MODE, rounds);
        Button button = mc.screen.children().stream()
            .filter(child -> child instanceof Button b
                && b.getMessage().getContents() instanceof TranslatableContents text
                && text.getKey().equals("options.video"))
            .map(child -> (Button) child)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Missing actual video options button"));
        button.onPress();
        stage = 2;
      }
      case 2 -> {
        if (mc.screen == null || mc.screen instanceof OptionsScreen) {
          throw new IllegalStateException("Video settings did not open");
        }
        TFCWeatherSystems.LOGGER.info(
            "TFWS_SETTINGS_PROOF video screen rendered round={} class={}",
            rounds, mc.screen.getClass().getName());
        // This only schedules the shot; capture takes it on a following rendered frame while this
        // screen class is still showing, long before stage 3 runs.
        screenshot = "tfws_settings_video_" + System.currentTimeMillis() + ".png";
        expectedScreen = mc.screen.getClass().getName();
        stage = 3;
      }
      case 3 -> {
        // Without Iris, stages 3 and 4 only advance the counter, so a round still passes through
        // all six stages.
        if (ModList.get().isLoaded("iris")) {
          try {
            // Iris is reached by reflection through its public API class, so this class has no
            // compile-time link to Iris.
            Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = type.getMethod("getInstance").invoke(null);
            mc.setScreen((Screen) type.getMethod("openMainIrisScreenObj", Object.class)
                .invoke(api, mc.screen));
          } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Public Iris settings screen did not open", exception);
          }
        }
        stage = 4;
      }
      case 4 -> {
        if (ModList.get().isLoaded("iris")) {
          if (mc.screen == null || !mc.screen.getClass().getName().startsWith("net.irisshaders.iris.")) {
            throw new IllegalStateException("Iris screen did not render");
          }
          TFCWeatherSystems.LOGGER.info(
              "TFWS_SETTINGS_PROOF shader screen rendered round={} class={}",
              rounds, mc.screen.getClass().getName());
          screenshot = "tfws_settings_iris_" + System.currentTimeMillis() + ".png";
          expectedScreen = mc.screen.getClass().getName();
        }
        stage = 5;
      }
      case 5 -> {
        // Each round ends back on root, and two rounds finish the proof.
        mc.setScreen(root);
        if (++rounds < 2) {
          stage = 0;
        } else {
          if (WORLD_MODE) {
            // World mode fails if no upload passed inspectUpload while a screen was open.
            if (protectedMenuTransfers == 0) {
              throw new IllegalStateException("No actual atmosphere upload was observed under the menus");
            }
            TFCWeatherSystems.LOGGER.info(
                "TFWS_SETTINGS_WORLD verified {} tightly packed atmosphere transfers under actual menus",
                protectedMenuTransfers);
          }
          complete = true;
          TFCWeatherSystems.LOGGER.info(
              "TFWS_SETTINGS_PROOF completed two actual video/shader UI cycles; no cloud options modified");
          if (WORLD_MODE) {
            mc.setScreen(null);
          }
          // The client is stopped only when neither of the other two proofs is running.
          if (!FogRenderProof.enabled() && !TfcCloudWorldProof.enabled()) {
            mc.stop();
          }
        }
      }
      default -> throw new IllegalStateException("Unexpected settings proof stage");
    }
  }

  public static void capture() {
    if (!ENABLED || screenshot == null) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    // Throws if the screen has changed since the shot was scheduled, so the image is never taken
    // of a different screen.
    if (mc.screen == null || !mc.screen.getClass().getName().equals(expectedScreen)) {
      throw new IllegalStateException("Settings capture escaped its actual screen");
    }
    // The name is cleared before grabbing, so each scheduled shot is taken once and later frames
    // do nothing until a stage sets a new name.
    String name = screenshot;
    screenshot = null;
    Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(),
        message -> TFCWeatherSystems.LOGGER.info("TFWS_SETTINGS_PROOF screenshot {}", name));
  }

  public static void inspectUpload(int width, int height, int bytesPerPixel, long availableBytes) {
    if (!WORLD_MODE) {
      return;
    }
    // Reads the current unpack state; the check below requires every value at its tightly packed
    // default, with alignment 1 and no unpack buffer bound.
    int rowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
    int skipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
    int skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
    int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
    int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
    int imageHeight = GL11.glGetInteger(GL12.GL_UNPACK_IMAGE_HEIGHT);
    int skipImages = GL11.glGetInteger(GL12.GL_UNPACK_SKIP_IMAGES);
    int swapBytes = GL11.glGetInteger(GL11.GL_UNPACK_SWAP_BYTES);
    int lsbFirst = GL11.glGetInteger(GL11.GL_UNPACK_LSB_FIRST);
    // Bytes the driver would read from host memory under the current unpack state.
    long rowBytes = (long) (rowLength > 0 ? rowLength : width) * bytesPerPixel;
    // Rounds each row up to the alignment. Example: width 3, one byte per pixel and alignment 8
    // give rowBytes 3 and stride 8; with height 2 and no skips, required is 1 × 8 + 3 = 11.
    long stride = (rowBytes + alignment - 1L) / alignment * alignment;
    long required = ((long) skipRows + height - 1L) * stride + ((long) skipPixels + width) * bytesPerPixel;
    // Logged only when a row length, a skip or an unpack buffer is set; a non-default alignment
    // alone does not trigger the log.
    if (rowLength != 0 || skipPixels != 0 || skipRows != 0 || unpackBuffer != 0) {
      TFCWeatherSystems.LOGGER.info(
          "TFWS_PIXEL_UPLOAD screen={} width={} height={} bpp={} available={} rowLength={} skipPixels={} skipRows={} alignment={} pbo={} required={}",
          Minecraft.getInstance().screen == null ? "world" : Minecraft.getInstance().screen.getClass().getName(),
          width, height, bytesPerPixel, availableBytes, rowLength, skipPixels, skipRows, alignment,
          unpackBuffer, required);
    }
    if (required > availableBytes || unpackBuffer != 0 || alignment != 1 || rowLength != 0
        || imageHeight != 0 || skipPixels != 0 || skipRows != 0 || skipImages != 0
        || swapBytes != 0 || lsbFirst != 0) {
      // The flag stays set, so tick also fails on each of its later calls.
      unsafeTransfer = true;
      throw new IllegalStateException("Diagnostic blocked host texture read: required=" + required + ", available="
          + availableBytes + ", pbo=" + unpackBuffer);
    }
    // Uploads made with no screen open pass the check but are not counted.
    if (Minecraft.getInstance().screen != null) {
      protectedMenuTransfers++;
    }
  }
}
