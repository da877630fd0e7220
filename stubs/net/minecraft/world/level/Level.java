// Stand-in for the game's Level (the game can't be had here): block states by position, air where
// nothing was put, and the items that destroyed blocks dropped.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class Level {

    private final boolean clientSide;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final List<String> drops = new ArrayList<>();

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    /** Whether it is the client side. */
    public boolean m_5776_() {
        return clientSide;
    }

    /** The state at the position. */
    public BlockState m_8055_(BlockPos pos) {
        return states.getOrDefault(pos, BlockState.AIR);
    }

    /** Destroys the block: the position becomes air, and with {@code drop} the block drops as an item. */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = states.remove(pos);
        if (state == null) {
            return false;
        }
        if (drop) {
            drops.add(state.m_60734_() + " at " + pos);
        }
        return true;
    }

    /** host: puts a block state at the position. */
    public void setBlock(BlockPos pos, BlockState state) {
        states.put(pos, state);
    }

    /** host: the items dropped by destroyed blocks, as "block at position". */
    public List<String> drops() {
        return drops;
    }
}
