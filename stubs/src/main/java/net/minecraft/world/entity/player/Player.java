// Stand-in for Minecraft's Player: a 0.6 x 1.8 entity that steps up 0.6 blocks.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final Abilities abilities = new Abilities();
    private boolean fallFlying;

    public Player(Level level) { super(level, 0.6F, 1.8F); }

    public Abilities getAbilities() { return abilities; }
    @Override public float maxUpStep() { return 0.6F; }
    /** The stand-in world holds no ladders or vines. */
    public boolean onClimbable() { return false; }
    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }

    public static class Abilities {
        public boolean flying;
    }
}
