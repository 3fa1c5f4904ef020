/*
 * After the server's reloadable resources finish updating components and static registry tags,
 * TerrainConfig is told that tags changed, so its tag-based lookups follow the new data on the
 * server side too.
 */
package de.zalnerex.smoothterrain.mixin;

import de.zalnerex.smoothterrain.TerrainConfig;

import net.minecraft.server.ReloadableServerResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReloadableServerResources.class)
public abstract class ServerTagReloadMixin {
    @Inject(method = "updateComponentsAndStaticRegistryTags", at = @At("TAIL"))
    private void smoothterrain$tags(CallbackInfo ci) {
        TerrainConfig.tagsUpdated();
    }
}
