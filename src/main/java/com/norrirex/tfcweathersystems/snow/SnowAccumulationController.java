/*
 * Wraps a native snow placement with before and after hooks that cap depth and add extra layers.
 * beforeNative uses the current SnowOpportunityContext, the config and the depth policy to pass
 * through, cancel or proceed; on PROCEED it pushes a PendingPlacement on a per-thread stack.
 * afterNative or abortNative must then be called for the same level and position to pop it.
 * afterNative compares the layers the native step added against the sampled request and asks
 * SnowMaintenance for the remainder.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.config.ServerConfig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import net.dries007.tfc.common.blocks.SnowPileBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SnowAccumulationController {
    private static final long DISTRIBUTION_SALT = 0x6a09e667f3bcc909L;
    /**
     * A stack, so nested placements on one thread are matched innermost first.
     */
    private static final ThreadLocal<Deque<PendingPlacement>> PENDING =
            ThreadLocal.withInitial(ArrayDeque::new);

    private SnowAccumulationController() {
    }

    public static BeforeNative beforeNative(final ServerLevel level, final BlockPos pos,
            final BlockState originalState) {
        SnowOpportunityContext.Data context = SnowOpportunityContext.currentOrNull();
        // Without an active context, or in a dimension where the mod is off, the native step runs
        // untouched.
        if (context == null
                || !ServerConfig.current().general().enabledIn(level.dimension().location()))
            return BeforeNative.PASS_THROUGH;

        context = SnowPlacementPolicy.resolve(level, pos, context);
        // resolve returning null means no precipitation applies here, so the native placement is
        // cancelled.
        if (context == null)
            return BeforeNative.CANCELLED_NO_PRECIPITATION;
        if (!isSnowPlacementCandidate(level, pos, originalState))
            return BeforeNative.PASS_THROUGH;

        if (!context.regionalOverride() && !ServerConfig.current().snow().naturalAccumulationEnabled()) {
            return BeforeNative.PASS_THROUGH;
        }

        final SnowRuntimeSettings.Snapshot settings = SnowRuntimeSettings.current();
        // A cap of -1 means no depth limit, which skips the depth check below.
        final int cap = settings.depthPolicy().maximumLayers(context.effectiveTemperature());
        int beforeDepth = 0;
        if (cap != -1) {
            final Optional<SnowColumn.DepthView> view = SnowColumn.depthUpTo(level, pos, cap);
            if (view.isPresent()) {
                beforeDepth = view.get().logicalDepth();
                // Cancels both when the column has reached the cap and when the view could not
                // read the whole column.
                if (view.get().atOrAboveLimit() || !view.get().complete())
                    return BeforeNative.CANCELLED_AT_CAP;
            } else if (SnowColumn.isSnow(originalState)) {
                return BeforeNative.CANCELLED_AT_CAP;
            }
        }

        final SnowDistribution distribution = settings.distributionFor(
                context.intensity(), context.blizzard());
        // The sample uses a random unit derived from the position and a fixed salt.
        int requested = distribution.sample(
                context.randomUnit(pos, DISTRIBUTION_SALT));
        // The request is trimmed to the room left: 5 requested, depth 6, cap 8 gives 2.
        requested = clampRequestedToCap(requested, beforeDepth, cap);
        if (requested <= 0)
            return BeforeNative.CANCELLED_AT_CAP;

        final int beforeLayersAtTarget = SnowColumn.isSnow(originalState)
                ? SnowColumn.layers(originalState)
                : 0;
        PENDING.get().push(new PendingPlacement(level, pos.immutable(), beforeLayersAtTarget,
                requested, cap, context));
        return BeforeNative.PROCEED;
    }

    public static boolean afterNative(final ServerLevel level, final BlockPos pos, final boolean nativeSucceeded) {
        final PendingPlacement pending = popPending(level, pos);
        if (pending == null)
            return nativeSucceeded;

        final BlockState afterState = level.getBlockState(pos);
        if (!SnowColumn.isSnow(afterState))
            return nativeSucceeded;

        // When the target already held snow, its changed state is re-registered with
        // SnowPoiIntegrity.
        if (pending.beforeLayersAtTarget() > 0)
            SnowPoiIntegrity.ensureStateRegistered(level, pos, afterState);

        // For example 2 layers before, 3 after and 4 requested give nativeAdded 1 and extra 3.
        final int nativeAdded = Math.max(0, SnowColumn.layers(afterState)
                - pending.beforeLayersAtTarget());
        final int extra = Math.max(0, pending.requestedLayers() - nativeAdded);
        final SnowMaintenance.ExtraLayerResult custom = extra > 0
                ? SnowMaintenance.addExtraLayers(level, pos, extra,
                pending.maximumLogicalLayers(), pending.origin())
                : new SnowMaintenance.ExtraLayerResult(0, 0, 0);

        if (nativeAdded > 0 || custom.addedLayers() > 0)
            SnowMaintenance.touch(level, pos);
        // Once snow stands at the position this reports success even if the native step said
        // otherwise.
        return true;
    }

    public static void abortNative(final ServerLevel level, final BlockPos pos) {
        popPending(level, pos);
    }

    private static PendingPlacement popPending(final ServerLevel level, final BlockPos pos) {
        final Deque<PendingPlacement> stack = PENDING.get();
        final PendingPlacement pending = stack.peek();
        // Only an entry matching the top of the stack by level identity and position is popped;
        // otherwise the stack is left untouched and null is returned.
        if (pending == null || pending.level() != level || !pending.pos().equals(pos))
            return null;
        stack.pop();
        // Removing the thread-local once the stack is empty frees its deque.
        if (stack.isEmpty())
            PENDING.remove();
        return pending;
    }

    private static boolean isSnowPlacementCandidate(final ServerLevel level, final BlockPos pos,
            final BlockState state) {
        if (SnowColumn.isSnow(state) || SnowPileBlock.canPlaceSnowPile(level, pos, state))
            return true;
        final BlockState vanillaSnow = Blocks.SNOW.defaultBlockState();
        // Air counts only where a vanilla snow layer could survive.
        return state.isAir() && vanillaSnow.canSurvive(level, pos);
    }

    /**
     * Requests of zero or less give 0; otherwise the result never exceeds cap minus depth, and is
     * 0 once depth is at or past the cap.
     */
    static int clampRequestedToCap(final int requestedLayers, final int existingDepth,
            final int maximumLogicalLayers) {
        if (requestedLayers <= 0)
            return 0;
        if (maximumLogicalLayers == -1)
            return requestedLayers;
        return Math.min(requestedLayers, Math.max(0, maximumLogicalLayers - existingDepth));
    }

    public enum BeforeNative {
        PASS_THROUGH,
        PROCEED,
        CANCELLED_AT_CAP,
        CANCELLED_NO_PRECIPITATION
    }

    private record PendingPlacement(ServerLevel level, BlockPos pos, int beforeLayersAtTarget,
                                    int requestedLayers, int maximumLogicalLayers,
                                    SnowOpportunityContext.Data origin) {
    }
}
