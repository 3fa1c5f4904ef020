// Stand-in for Iris's WorldRenderingSettings: the loaded shader pack's block ids, null without a pack.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private volatile Object2IntMap<BlockState> blockStateIds;

    public Object2IntMap<BlockState> getBlockStateIds() { return blockStateIds; }
    public void setBlockStateIds(Object2IntMap<BlockState> ids) { blockStateIds = ids; }
}
