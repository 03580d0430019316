/*
 * Drives a scripted client run that connects to a local test server, waits for its first weather
 * snapshot, and then checks pending expectations against the client weather state on every tick.
 * tick() runs the connect, join and check logic. expect() installs one expectation or toggles the
 * cloud setting. capture() takes a screenshot queued by an accepted visual check. disconnected()
 * asserts that all weather and cloud state was cleared, then either stops the client or schedules
 * a reconnect. All of these share static fields, and PROGRESS counts joins and checks and decides
 * when the run is complete.
 */
package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.ClientWeatherPayloadHandler;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.cloud.CloudController;
import com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources;
import com.norrirex.tfcweathersystems.client.cloud.CloudSettings;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;
import com.norrirex.tfcweathersystems.network.NetworkCloudSettings;
import com.norrirex.tfcweathersystems.network.WeatherSnapshotPayload;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.sounds.SoundSource;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

/** Development-only two-client proof for profile, descriptor, precipitation, terrain-fog, and cloud checks. */
public final class MultiplayerReleaseProof {
	/**
	 * All four entry points return at once unless this is a non-production run with the system
	 * property set.
	 */
	private static final boolean ENABLED = !FMLEnvironment.production
			&& Boolean.getBoolean("tfcweathersystems.multiplayerReleaseProof");
	private static final String ADDRESS = "127.0.0.1:25573";
	private static final String PREFIX = "TFWS_RELEASE_EXPECT ";
	/**
	 * Acts as the run's clock for the connect timeout, expectation timeout and reconnect delay,
	 * and advances only after the identity and volume guards pass.
	 */
	private static int ticks;
	private static int connectTick;
	private static final ReleaseProofProgress PROGRESS = new ReleaseProofProgress();
	/**
	 * A value of -1 means no reconnect delay is pending; disconnected() sets it to the tick at
	 * which a new connection may start.
	 */
	private static int reconnectTick = -1;
	private static boolean connecting;
	private static String expectation;
	private static int expectationTick;
	private static String screenshot;
	/**
	 * Survives reconnects so the next join can replay a stale snapshot on the old connection.
	 */
	private static Connection previousConnection;
	/**
	 * These six fields are captured by one accepted expectation and compared by a later one, so
	 * they persist across ticks and reconnects.
	 */
	private static long policyProfileId;
	private static long policyProfileHash;
	private static long movingCloudId;
	private static long movingCloudSeed;
	private static double movingCloudX;
	private static double movingCloudZ;

	private MultiplayerReleaseProof() {
	}

	public static void tick() {
		if (!ENABLED) {
			return;
		}
		var minecraft = Minecraft.getInstance();
		String user = minecraft.getUser().getName();
		if (!user.equals("TFWSProofA") && !user.equals("TFWSProofB")) {
			throw new IllegalStateException("Release proof refuses a non-test player identity");
		}
		if (minecraft.options.getSoundSourceVolume(SoundSource.MASTER) != 0F) {
			throw new IllegalStateException("Release proof refuses an unmuted Minecraft client");
		}
		if (++ticks > 14_400) {
			throw new IllegalStateException("Release proof exceeded its twelve-minute deadline");
		}
		// Starts a connection only when no world is loaded, at least 20 ticks have passed, the
		// title or disconnected screen is showing and any reconnect delay has elapsed. connecting
		// blocks repeat attempts until disconnected() clears it, and turning off pause on focus
		// loss keeps an unfocused window ticking.
		if (!connecting && minecraft.level == null && ticks > 20 && (minecraft.screen instanceof TitleScreen
				|| minecraft.screen instanceof DisconnectedScreen) && (reconnectTick < 0 || ticks >= reconnectTick)) {
			connecting = true;
			connectTick = ticks;
			minecraft.options.pauseOnLostFocus = false;
			minecraft.options.framerateLimit().set(60);
			ConnectScreen.startConnecting(new TitleScreen(), minecraft, ServerAddress.parseString(ADDRESS),
					new ServerData("TFWS isolated release proof", ADDRESS, ServerData.Type.OTHER), false, null);
		}
		// 1,200 ticks after the attempt began with no join recorded ends the run.
		if (connecting && !PROGRESS.joined() && ticks - connectTick > 1_200) {
			throw new IllegalStateException("Release proof received no initial weather snapshot within sixty seconds");
		}
		if (minecraft.level == null || minecraft.player == null) {
			return;
		}
		// Retries the respawn at most once every 20 ticks while the player stays dead.
		if (minecraft.player.isDeadOrDying() && ticks % 20 == 0) {
			TFCWeatherSystems.LOGGER.info("TFWS_RELEASE_RESPAWN {} requested", user);
			minecraft.player.respawn();
		}
		var state = ClientWeatherState.INSTANCE;
		// A world may start with no weather descriptors; the snapshot sequence marks the join.
		if (!PROGRESS.joined() && state.sequence() >= 0 && PROGRESS.join(state.sequence())) {
			if (ModList.get().isLoaded("deepsnowstack")) {
				try {
					String[] dssClasses = {"com.fatsan.deepsnowstack.DeepSnowStackMod",
							"com.fatsan.deepsnowstack.client.DeepSnowClientMod"};
					for (String className : dssClasses) {
						// Calls each class's static runtimeRegistered; any result other than
						// Boolean.FALSE, including null or TRUE, fails the run.
						Object result = Class.forName(className).getMethod("runtimeRegistered").invoke(null);
						if (!Boolean.FALSE.equals(result)) {
							throw new IllegalStateException("Cooperative DSS registered duplicate work");
						}
					}
					TFCWeatherSystems.LOGGER.info("TFWS_RELEASE_DSS_PASSIVE {} verified=true", user);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot verify cooperative DSS", e);
				}
			}
			// Replay a snapshot on the superseded connection. It must not be able to overwrite
			// the freshly accepted client state.
			if (previousConnection != null) {
				// Both values must be unchanged after handling a payload with a near-maximal
				// sequence and a different cloud seed, so any acceptance of the stale payload
				// would show.
				long sequenceBefore = state.sequence();
				long seedBefore = state.clouds().visualSeed();
				var stale = new WeatherSnapshotPayload(7, minecraft.level.dimension().location(),
						Long.MAX_VALUE - 1L, state.calendarTick(), state.profileId(), state.profileHash(),
						state.settings(), new NetworkCloudSettings(true, 128, 1337L,
						state.clouds().seaLevel()), true, List.of(), List.of());
				ClientWeatherPayloadHandler.handle(previousConnection, stale);
				if (state.sequence() != sequenceBefore || state.clouds().visualSeed() != seedBefore) {
					throw new IllegalStateException("Old connection overwrote fresh weather state");
				}
				TFCWeatherSystems.LOGGER.info("TFWS_RELEASE_STALE_CONNECTION {} rejected=true", user);
			}
			// Remembers the connection just joined so the next join can replay a stale snapshot
			// against it.
			previousConnection = minecraft.getConnection().getConnection();
			TFCWeatherSystems.LOGGER.info(
					"TFWS_RELEASE_JOIN {} connection={} sequence={} profile={} cloudSeed={} sea={} cloudPolicy={}",
					user, PROGRESS.joins(), state.sequence(), state.profileId(), state.clouds().visualSeed(),
					state.clouds().seaLevel(), state.clouds().enabled());
		}
		// Logs a state sample every 100 ticks, whether or not an expectation is pending.
		if (ticks % 100 == 0) {
			var sample = state.query(minecraft.player.blockPosition());
			TFCWeatherSystems.LOGGER.info(
					"TFWS_RELEASE_STATE {} dim={} pos={} seq={} descriptors={} mode={} intensity={} event={} gpuBytes={}",
					user, minecraft.level.dimension().location(), minecraft.player.blockPosition(),
					state.sequence(), state.descriptorCount(), sample.precipitation(),
					sample.intensity(), sample.eventId(), SpatialFogRenderer.textureBytes());
		}
		if (expectation == null) {
			return;
		}
		// expect() has already checked the format "name MODE dimension", so parts always has three
		// entries.
		String[] parts = expectation.split(" ");
		String dimension = minecraft.level.dimension().location().toString();
		var sample = state.query(minecraft.player.blockPosition());
		// CLOUDS_OFF and REMOTE measure a front's edge from the player: a center 900 blocks away
		// with major radius 300 gives 600, which is beyond 512 and counts as remote. CLOUDS_OFF
		// needs no such front, REMOTE at least one.
		boolean modeMatches = switch (parts[1]) {
			case "DRY" -> sample.precipitation() == PrecipitationMode.DRY;
			case "PASS" -> sample.precipitation() == PrecipitationMode.PASS_THROUGH;
			case "WET" -> sample.isPrecipitating() && sample.intensity() >= 0.01F;
			case "EMPTY" -> state.descriptorCount() == 0 && !state.settings().weatherMechanicsEnabled()
					&& sample.isPassThrough() && SpatialFogRenderer.textureBytes() == 0L;
			case "FOG" -> SpatialFogRenderer.textureBytes() > 0L && SpatialFogRenderer.field().grid() != null
					&& SpatialFogRenderer.field().grid().hasDensity() && !morningFogCleared();
			case "CLOUDS_ON" -> CloudController.ready() && state.clouds().enabled()
					&& SpatialFogRenderer.textureBytes() > 0L;
			case "CLOUDS_OFF" -> !CloudController.requested() && !CloudDetailResources.hasWorkOrData()
					&& state.visualDescriptors().stream()
					.noneMatch(front -> Math.hypot(front.centerX(state.calendarTick()) - minecraft.player.getX(),
							front.centerZ(state.calendarTick()) - minecraft.player.getZ())
							- front.majorRadius() > 512D);
			case "REMOTE" -> CloudController.ready() && state.visualDescriptors().stream()
					.anyMatch(front -> Math.hypot(front.centerX(state.calendarTick()) - minecraft.player.getX(),
							front.centerZ(state.calendarTick()) - minecraft.player.getZ())
							- front.majorRadius() > 512D);
			default -> throw new IllegalStateException("Invalid release proof expectation");
		};
		// Each gate below is true unless the expectation name selects it, so most names depend
		// only on mode and dimension.
		boolean motionReady = !parts[0].equals("remote_cloud_moved")
				|| state.visualDescriptors().stream().anyMatch(front -> front.id() == movingCloudId
				&& Math.hypot(front.centerX(state.calendarTick()) - movingCloudX,
				front.centerZ(state.calendarTick()) - movingCloudZ) >= 16D);
		// Parses as !contains || (count == 0 && cleared): names containing "expiry" also need zero
		// descriptors and an empty bottom fog layer.
		boolean expiryReady = !parts[0].contains("expiry")
				|| state.descriptorCount() == 0 && morningFogCleared();
		boolean cloudPolicyReady = !parts[0].equals("fog_clouds_disabled")
				|| !CloudController.requested() && !CloudDetailResources.hasWorkOrData();
		boolean cloudRestoreReady = !parts[0].equals("fog_clouds_restored") || CloudController.ready();
		// A check is accepted only after a snapshot has arrived (sequence at least 0). Otherwise
		// it keeps retrying each tick until 400 ticks after expect() installed it.
		if (state.sequence() >= 0 && dimension.equals(parts[2]) && modeMatches && motionReady && expiryReady
				&& cloudPolicyReady && cloudRestoreReady) {
			// Records the first remote front and the current seed. A later remote_cloud_moved
			// check needs that same id at least 16 blocks away with the seed unchanged.
			if (parts[0].equals("remote_cloud_descriptor")) {
				var front = state.visualDescriptors().stream()
						.filter(candidate -> Math.hypot(candidate.centerX(state.calendarTick())
								- minecraft.player.getX(), candidate.centerZ(state.calendarTick())
								- minecraft.player.getZ()) - candidate.majorRadius() > 512D)
						.findFirst().orElseThrow();
				movingCloudId = front.id();
				movingCloudSeed = state.clouds().visualSeed();
				movingCloudX = front.centerX(state.calendarTick());
				movingCloudZ = front.centerZ(state.calendarTick());
			}
			if (parts[0].equals("remote_cloud_moved")) {
				var front = state.visualDescriptors().stream()
						.filter(candidate -> candidate.id() == movingCloudId).findFirst().orElseThrow();
				double displacement = Math.hypot(front.centerX(state.calendarTick()) - movingCloudX,
						front.centerZ(state.calendarTick()) - movingCloudZ);
				if (state.clouds().visualSeed() != movingCloudSeed || displacement < 16D) {
					throw new IllegalStateException("A real synchronized cloud front failed its calendar-motion proof");
				}
				TFCWeatherSystems.LOGGER.info("TFWS_RELEASE_CLOUD_MOTION {} event={} displacement={} seedStable=true",
						user, movingCloudId, displacement);
			}
			// Captures the profile so both server policy checks can prove that toggling cloud
			// presentation left the schedule profile untouched.
			if (parts[0].equals("preference_restore_remote")) {
				policyProfileId = state.profileId();
				policyProfileHash = state.profileHash();
			}
			if (parts[0].equals("server_policy_off") || parts[0].equals("server_policy_restored")) {
				if (state.profileId() != policyProfileId || state.profileHash() != policyProfileHash) {
					throw new IllegalStateException("Cloud presentation policy changed the mechanical schedule profile");
				}
			}
			PROGRESS.accept();
			TFCWeatherSystems.LOGGER.info(
					"TFWS_RELEASE_ACCEPT {} {} seq={} event={} mode={} intensity={} calendar={} cloudSeed={} sea={} cloudReady={} cloudDescriptors={}",
					user, expectation, state.sequence(), sample.eventId(), sample.precipitation(),
					sample.intensity(), state.calendarTick(), state.clouds().visualSeed(),
					state.clouds().seaLevel(), CloudController.ready(), state.descriptorCount());
			// Clearing the expectation makes each expect() call yield one acceptance. FOG,
			// CLOUDS_ON and REMOTE checks queue a screenshot for capture().
			expectation = null;
			if (Set.of("FOG", "CLOUDS_ON", "REMOTE").contains(parts[1])) {
				screenshot = "tfws_release_" + user + "_" + parts[0] + "_"
						+ System.currentTimeMillis() + ".png";
			}
		} else if (ticks - expectationTick > 400) {
			throw new IllegalStateException("Release proof expectation timed out: " + expectation
					+ ", dimension=" + dimension + ", sample=" + sample
					+ ", sequence=" + state.sequence());
		}
	}

	/**
	 * Returns true when no fog grid exists or every cell of layer 0 is zero. It loops size * size
	 * cells, so it reads one square layer.
	 */
	private static boolean morningFogCleared() {
		var field = SpatialFogRenderer.field().grid();
		if (field == null) {
			return true;
		}
		for (int index = 0; index < field.size() * field.size(); index++) {
			if (field.value(index, 0) > 0F) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The two cloud-toggle messages rebuild the cloud settings with only the first component taken
	 * from the trailing word. Unprefixed messages are ignored. Prefixed ones need a name of 1 to
	 * 40 lowercase letters, digits or underscores, one of eight modes and the overworld or nether
	 * dimension. A valid one replaces any pending expectation and restarts its timeout clock.
	 */
	public static void expect(String message) {
		if (!ENABLED) {
			return;
		}
		if (message.equals("TFWS_RELEASE_CLOUDS true") || message.equals("TFWS_RELEASE_CLOUDS false")) {
			var previous = ClientVisualSettings.clouds;
			ClientVisualSettings.clouds = new CloudSettings(
					message.endsWith("true"), previous.mountainInteraction(), previous.interiorFog(),
					previous.lightning(), previous.horizonBlocks(), previous.fairCoverage(),
					previous.droughtMultiplier(), previous.frontExtensionBlocks(),
					previous.mountainSpreadBlocks(), previous.mountainExpansion(),
					previous.coreVisibilityBlocks(), previous.families());
			return;
		}
		if (!message.startsWith(PREFIX)) {
			return;
		}
		String value = message.substring(PREFIX.length());
		String[] parts = value.split(" ");
		if (parts.length != 3 || !parts[0].matches("[a-z0-9_]{1,40}")
				|| !Set.of("DRY", "PASS", "WET", "EMPTY", "FOG", "CLOUDS_ON", "CLOUDS_OFF",
				"REMOTE").contains(parts[1])
				|| !Set.of("minecraft:overworld", "minecraft:the_nether").contains(parts[2])) {
			throw new IllegalStateException("Malformed release proof assertion");
		}
		expectation = value;
		expectationTick = ticks;
	}

	public static void capture() {
		if (!ENABLED || screenshot == null) {
			return;
		}
		// The name is cleared before grabbing, so each queued screenshot is taken once; the
		// callback logs the file name.
		String name = screenshot;
		screenshot = null;
		var minecraft = Minecraft.getInstance();
		Screenshot.grab(minecraft.gameDirectory, name, minecraft.getMainRenderTarget(),
				result -> TFCWeatherSystems.LOGGER.info("TFWS_RELEASE_SCREENSHOT {}", name));
	}

	public static void disconnected() {
		// Runs only after at least one join, since state before the first snapshot proves nothing
		// about cleanup.
		if (!ENABLED || !PROGRESS.joined()) {
			return;
		}
		var state = ClientWeatherState.INSTANCE;
		if (state.sequence() != -1L || state.descriptorCount() != 0
				|| SpatialFogRenderer.textureBytes() != 0L || state.clouds().enabled()
				|| CloudController.ready()
				|| CloudDetailResources.hasWorkOrData()) {
			throw new IllegalStateException("Release proof found leaked weather state after disconnect");
		}
		var minecraft = Minecraft.getInstance();
		TFCWeatherSystems.LOGGER.info("TFWS_RELEASE_DISCONNECT {} joins={} checks={} cleared=true",
				minecraft.getUser().getName(), PROGRESS.joins(), PROGRESS.checks());
		// Clear per-connection assertion state.
		expectation = null;
		screenshot = null;
		// When PROGRESS reports the run finished, the client stops. Otherwise connecting is
		// re-armed and a reconnect is allowed 120 ticks later.
		if (PROGRESS.disconnect()) {
			TFCWeatherSystems.LOGGER.info("TFWS_RELEASE_COMPLETE {} joins={} checks={}",
					minecraft.getUser().getName(), PROGRESS.joins(), PROGRESS.checks());
			minecraft.stop();
		} else {
			connecting = false;
			reconnectTick = ticks + 120;
		}
	}
}
