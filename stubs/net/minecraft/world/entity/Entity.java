// Stand-in for the game's Entity (the game can't be had here): an entity with a type, a block
// position, its passengers and a removed flag.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class Entity {

    private final EntityType<?> type;
    private final BlockPos pos;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean removed;

    public Entity(EntityType<?> type, BlockPos pos) {
        this.type = type;
        this.pos = pos;
    }

    /** Its type. */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** The block at its feet. */
    public BlockPos m_20183_() {
        return pos;
    }

    /** The block it stands on, the one below its feet. */
    public BlockPos m_20097_() {
        return pos.m_7495_();
    }

    /** Its passengers. */
    public List<Entity> m_20197_() {
        return passengers;
    }

    /** Whether it was removed. */
    public boolean m_213877_() {
        return removed;
    }

    /** Removes it. */
    public void m_146870_() {
        removed = true;
    }
}
