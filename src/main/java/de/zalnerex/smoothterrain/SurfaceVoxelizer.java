/*
 * Turns a list of mesh quads into grid cells for one block: each quad is split into two triangles,
 * each triangle's bounding box is mapped to a range of candidate cells, and an exact triangle/box
 * test decides which of those cells are reported through the Cell callback. The block occupies [0,
 * 1] on each axis after subtracting the origin, with X and Z divided into width cells and Y into
 * height cells.
 */
package de.zalnerex.smoothterrain;

import java.util.List;

/**
 * Voxelises mesh triangles into the cells of a grid placed at a block origin,
 * filling every cell a triangle touches.
 */
public final class SurfaceVoxelizer {
    private SurfaceVoxelizer() {}

    /** Fills the cells touched by the mesh, with one block at (px, py, pz) split into
     *  {@code width} cells along X and Z and {@code height} cells along Y. */
    public static void cover(List<SurfaceMesh.Quad> mesh, int px, int py,
                             int pz, int width, int height, Cell fill) {
        // Positions become block-local, so a point inside the block has coordinates in [0, 1].
        SurfaceMesh.Vector origin = new SurfaceMesh.Vector(px, py, pz);
        for (SurfaceMesh.Quad quad : mesh) {
            // Splits quad a-b-c-d into triangles a-b-c and a-c-d.
            for (int triangle = 0; triangle < 2; triangle++) {
                SurfaceMesh.Vector a = quad.a().position().minus(origin),
                        b = quad.point(triangle == 0 ? 1 : 2).position().minus(origin),
                        c = quad.point(triangle == 0 ? 2 : 3).position().minus(origin);
                // Candidate range from the scaled bounds, clamped to the grid so geometry outside
                // the block is ignored; for example, with width 4 and x spanning 0.3 to 0.6,
                // floor(1.2) = 1 and ceil(2.4) - 1 = 2 give cells 1 and 2.
                int minX = Math.max(0, (int) Math.floor(Math.min(a.x(), Math.min(b.x(), c.x())) * width));
                int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(a.x(), Math.max(b.x(), c.x())) * width) - 1);
                int minY = Math.max(0, (int) Math.floor(Math.min(a.y(), Math.min(b.y(), c.y())) * height));
                int maxY = Math.min(height - 1, (int) Math.ceil(Math.max(a.y(), Math.max(b.y(), c.y())) * height) - 1);
                // Z is divided by width, like X, so cells are square in the horizontal plane.
                int minZ = Math.max(0, (int) Math.floor(Math.min(a.z(), Math.min(b.z(), c.z())) * width));
                int maxZ = Math.min(width - 1, (int) Math.ceil(Math.max(a.z(), Math.max(b.z(), c.z())) * width) - 1);
                // A cell touched by several triangles or quads is reported once for each, so fill
                // must tolerate repeats.
                for (int z = minZ; z <= maxZ; z++) for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++)
                    if (intersects(a, b, c,
                            (double) x / width, (double) y / height, (double) z / width,
                            (double) (x + 1) / width, (double) (y + 1) / height, (double) (z + 1) / width))
                        fill.fill(x, y, z);
            }
        }
    }

    /** Akenine-Möller triangle/box separating-axis test with small outward tolerance. */
    public static boolean intersects(SurfaceMesh.Vector a, SurfaceMesh.Vector b, SurfaceMesh.Vector c,
                                     double minX, double minY, double minZ,
                                     double maxX, double maxY, double maxZ) {
        // Cheap rejection on the three box axes; a triangle that only touches a cell face, within
        // 1e-11, does not count.
        if (Math.min(a.x(), Math.min(b.x(), c.x())) >= maxX - 1.0e-11
                || Math.max(a.x(), Math.max(b.x(), c.x())) <= minX + 1.0e-11
                || Math.min(a.y(), Math.min(b.y(), c.y())) >= maxY - 1.0e-11
                || Math.max(a.y(), Math.max(b.y(), c.y())) <= minY + 1.0e-11
                || Math.min(a.z(), Math.min(b.z(), c.z())) >= maxZ - 1.0e-11
                || Math.max(a.z(), Math.max(b.z(), c.z())) <= minZ + 1.0e-11) return false;
        // Moving the box centre to the origin lets each axis test compare a projected interval
        // against a symmetric radius.
        SurfaceMesh.Vector center = new SurfaceMesh.Vector((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
        a = a.minus(center); b = b.minus(center); c = c.minus(center);
        double hx = (maxX - minX) / 2, hy = (maxY - minY) / 2, hz = (maxZ - minZ) / 2;
        SurfaceMesh.Vector ab = b.minus(a), ac = c.minus(a), normal = ab.cross(ac);
        // A zero-area triangle never fills anything.
        if (normal.dot(normal) < 1.0e-24) return false; // degenerate triangle
        // Checks the triangle's plane normal and the nine cross products of its edges with the box
        // axes; any separating axis rejects the cell.
        if (!axis(normal.x(), normal.y(), normal.z(), a, b, c, hx, hy, hz)
                || !edge(ab, a, b, c, hx, hy, hz)
                || !edge(c.minus(b), a, b, c, hx, hy, hz)
                || !edge(a.minus(c), a, b, c, hx, hy, hz)) return false;
        return true;
    }

    /**
     * The three axes are e × X, e × Y and e × Z.
     */
    private static boolean edge(SurfaceMesh.Vector e, SurfaceMesh.Vector a, SurfaceMesh.Vector b, SurfaceMesh.Vector c,
                                double hx, double hy, double hz) {
        return axis(0, e.z(), -e.y(), a, b, c, hx, hy, hz)
                && axis(-e.z(), 0, e.x(), a, b, c, hx, hy, hz)
                && axis(e.y(), -e.x(), 0, a, b, c, hx, hy, hz);
    }

    private static boolean axis(double nx, double ny, double nz, SurfaceMesh.Vector a, SurfaceMesh.Vector b, SurfaceMesh.Vector c,
                                double hx, double hy, double hz) {
        // A zero-length axis cannot separate anything, so it passes.
        double length = nx * nx + ny * ny + nz * nz;
        if (length < 1.0e-24) return true;
        double pa = nx * a.x() + ny * a.y() + nz * a.z();
        double pb = nx * b.x() + ny * b.y() + nz * b.z();
        double pc = nx * c.x() + ny * c.y() + nz * c.z();
        double radius = hx * Math.abs(nx) + hy * Math.abs(ny) + hz * Math.abs(nz);
        // The tolerance is scaled by the axis length so it stays a distance of about 1e-11
        // whatever the axis magnitude; the projections must overlap the box interval [-radius,
        // radius] by more than that.
        double tolerance = 1.0e-11 * Math.sqrt(length);
        return Math.min(pa, Math.min(pb, pc)) < radius - tolerance
                && Math.max(pa, Math.max(pb, pc)) > -radius + tolerance;
    }

    /**
     * Receives the cell indices x and z in [0, width) and y in [0, height).
     */
    @FunctionalInterface
    public interface Cell { void fill(int x, int y, int z); }
}
