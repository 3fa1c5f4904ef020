// Stand-in for Minecraft's CollisionContext: who asks for a collision shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public interface CollisionContext {
    boolean isPlacement();

    /**
     * This builds a new context on each call, where Minecraft returns one shared empty context.
     */
    static CollisionContext empty() { return new EntityCollisionContext(null, false); }
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity, false); }
    static CollisionContext placementContext(Player player) { return new EntityCollisionContext(player, true); }
}
