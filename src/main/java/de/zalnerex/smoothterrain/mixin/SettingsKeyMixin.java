/*
 * Calls TerrainKeys.tick with the Minecraft instance at the end of every client tick, so key
 * handling runs once per tick after the vanilla tick work.
 */
package de.zalnerex.smoothterrain.mixin;

import de.zalnerex.smoothterrain.TerrainKeys;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class SettingsKeyMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void smoothterrain$settingsKey(CallbackInfo ci) {
        TerrainKeys.tick((Minecraft) (Object) this);
    }
}
