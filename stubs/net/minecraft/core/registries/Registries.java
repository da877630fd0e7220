// Stand-in for the game's Registries (the game can't be had here): the keys of the registries that
// tags are made for.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceLocation;

public final class Registries {

    /** The entity-type registry's key. */
    public static final ResourceLocation f_256939_ = ResourceLocation.m_135820_("minecraft:entity_type");
    /** The block registry's key. */
    public static final ResourceLocation f_256747_ = ResourceLocation.m_135820_("minecraft:block");

    private Registries() {
    }
}
