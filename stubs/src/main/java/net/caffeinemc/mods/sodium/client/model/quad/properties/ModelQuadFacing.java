// Stand-in for Sodium's ModelQuadFacing: the axis a quad faces, from its packed normal.
package net.caffeinemc.mods.sodium.client.model.quad.properties;

public enum ModelQuadFacing {
    POS_X, POS_Y, POS_Z, NEG_X, NEG_Y, NEG_Z, UNASSIGNED;

    /** Normals packed as signed bytes x, y, z in the low three bytes. */
    public static ModelQuadFacing fromPackedNormal(int normal) {
        int x = (byte) normal, y = (byte) (normal >> 8), z = (byte) (normal >> 16);
        int ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= 127 && ay == 0 && az == 0) return x > 0 ? POS_X : NEG_X;
        if (ay >= 127 && ax == 0 && az == 0) return y > 0 ? POS_Y : NEG_Y;
        if (az >= 127 && ax == 0 && ay == 0) return z > 0 ? POS_Z : NEG_Z;
        return UNASSIGNED;
    }
}
