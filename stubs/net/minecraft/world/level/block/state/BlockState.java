// Stand-in for the game's BlockState (the game can't be had here): the block at a position; a state
// with no block is air.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record BlockState(Block block) {

    public static final BlockState AIR = new BlockState(null);

    /** Its block. */
    public Block m_60734_() {
        return block;
    }

    /** Whether it is air. */
    public boolean m_60795_() {
        return block == null;
    }

    /** Whether its block is in the tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        return block != null && block.tags().contains(tag);
    }
}
