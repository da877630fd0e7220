// Stand-in for the game's Block (the game can't be had here): a block with its id and its tags.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public record Block(ResourceLocation id, Set<TagKey<Block>> tags) {

    @Override
    public String toString() {
        return id.toString();
    }
}
