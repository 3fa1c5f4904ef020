// Stand-in for Minecraft's ReloadableServerResources: the server's loaded data, tags among it.
package net.minecraft.server;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class ReloadableServerResources {
    private final Map<TagKey<Block>, List<Block>> tags;

    public ReloadableServerResources(Map<TagKey<Block>, List<Block>> tags) { this.tags = tags; }

    /** Binds the loaded tags to the static registries. */
    public void updateComponentsAndStaticRegistryTags() {
        BuiltInRegistries.BLOCK.bindTags(tags);
    }
}
