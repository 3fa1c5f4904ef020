/*
 * After the client applies a tag update packet, TerrainConfig reloads its tag data. Already built
 * sections are re-extracted only when tag filters exist and a level is loaded.
 */
package de.zalnerex.smoothterrain.mixin;

import de.zalnerex.smoothterrain.TerrainConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientTagReloadMixin {
    @Inject(method = "handleUpdateTags", at = @At("TAIL"))
    private void smoothterrain$tags(ClientboundUpdateTagsPacket packet, CallbackInfo ci) {
        TerrainConfig.tagsUpdated();

        var minecraft = Minecraft.getInstance();
        // With no filters, tags cannot change what is smoothed, and with no level there is nothing
        // built to refresh, so the costly allChanged call is skipped.
        if (TerrainConfig.hasTagFilters() && minecraft.level != null) {
            minecraft.levelExtractor.allChanged();
        }
    }
}
