// Stand-in for Minecraft's ClientboundUpdateTagsPacket: the server's block tags.
package net.minecraft.network.protocol.common;

import java.util.List;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record ClientboundUpdateTagsPacket(Map<TagKey<Block>, List<Block>> tags) {
}
