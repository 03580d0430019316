// Stand-in for the host's net.minecraft.client.renderer.LevelRenderer: keeps the set of chunk sections
// marked for a rebuild; without GL nothing is drawn, so every marked section counts as rebuilt on the next frame.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;

public class LevelRenderer {
    private final Set<Long> dirtySections = new HashSet<>();

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(BlockPos.asLong(sectionX, sectionY, sectionZ));
    }

    public boolean isSectionDirty(int sectionX, int sectionY, int sectionZ) {
        return dirtySections.contains(BlockPos.asLong(sectionX, sectionY, sectionZ));
    }

    /** Host side: one frame; the marked sections are rebuilt. */
    public void renderLevel() {
        dirtySections.clear();
    }

    public boolean hasRenderedAllSections() {
        return dirtySections.isEmpty();
    }

    public void allChanged() {
    }

    public void resize(int width, int height) {
    }
}
