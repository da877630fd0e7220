// Stand-in for the mod loader's ForgeRegistries (the loader can't be had here): the entity types
// and blocks of the game, by id.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public final class ForgeRegistries {

    public static final Registry<EntityType<?>> ENTITY_TYPES = new Registry<>();
    public static final Registry<Block> BLOCKS = new Registry<>();

    private ForgeRegistries() {
    }

    public static final class Registry<T> {

        private final Map<ResourceLocation, T> entries = new HashMap<>();

        public boolean containsKey(ResourceLocation id) {
            return entries.containsKey(id);
        }

        public T getValue(ResourceLocation id) {
            return entries.get(id);
        }

        /** host: registers the entry under its id. */
        public void register(ResourceLocation id, T entry) {
            entries.put(id, entry);
        }
    }
}
