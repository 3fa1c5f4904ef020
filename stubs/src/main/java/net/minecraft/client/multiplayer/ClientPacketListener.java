// Stand-in for Minecraft's ClientPacketListener: applies packets from the server on the client.
package net.minecraft.client.multiplayer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;

public class ClientPacketListener {
    /** Binds the server's tags on the client. */
    public void handleUpdateTags(ClientboundUpdateTagsPacket packet) {
        BuiltInRegistries.BLOCK.bindTags(packet.tags());
    }
}
