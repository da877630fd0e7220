// Stand-in for the game's BlockPos (the game can't be had here): a block position.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {

    /** The position below. */
    public BlockPos m_7495_() {
        return new BlockPos(x, y - 1, z);
    }
}
