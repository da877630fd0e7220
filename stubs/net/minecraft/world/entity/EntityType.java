// Stand-in for the game's EntityType (the game can't be had here): an entity type with its id and
// its tags.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public record EntityType<T extends Entity>(ResourceLocation id, Set<TagKey<EntityType<?>>> tags) {

    /** The type's id. */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return type.id;
    }

    /** Whether the type is in the tag. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
