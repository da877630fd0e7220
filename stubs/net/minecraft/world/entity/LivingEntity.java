// Stand-in for the game's LivingEntity (the game can't be had here): a living entity.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public class LivingEntity extends Entity {

    public LivingEntity(EntityType<?> type, BlockPos pos) {
        super(type, pos);
    }
}
