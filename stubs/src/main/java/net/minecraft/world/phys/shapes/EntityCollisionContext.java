// Stand-in for Minecraft's EntityCollisionContext: a collision context for an entity.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    private final Entity entity;
    private final boolean placement;

    EntityCollisionContext(Entity entity, boolean placement) {
        this.entity = entity;
        this.placement = placement;
    }

    public Entity getEntity() { return entity; }

    @Override public boolean isPlacement() { return placement; }
}
