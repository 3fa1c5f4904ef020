/*
 * Finds where vertical rays and points meet a surface of quads, each split along its a-c diagonal
 * into triangles a-b-c and a-c-d. A column (x, z) gets barycentric weights in the x-z plane, is
 * rejected outside a triangle, and interpolates y from the vertices, while the triangle's winding
 * marks each hit as entering or exiting. intervals turns sorted hits into solid spans by parity.
 * Columns bins the triangles into a grid for repeated queries, and NearestSurface classifies
 * points by their nearest face.
 */
package de.zalnerex.smoothterrain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Casts vertical rays through surface meshes and turns the hits into solid
 * intervals along each column.
 */
public final class MeshRay {
    /**
     * Exiting hits come from triangles whose upward cross-product component is positive, and they
     * end a solid span.
     */
    public record Hit(double y, boolean exiting) {}

    public record Interval(double low, double high) {}

    /**
     * Keeps the higher valid height when both triangles contain the column, as on the shared
     * diagonal. With first NaN and second 3.0 the result is 3.0, and it is NaN when neither
     * triangle holds the column.
     */
    public static double height(SurfaceMesh.Quad quad, double x, double z) {
        double first = height(quad.a().position(), quad.b().position(), quad.c().position(), x, z);
        double second = height(quad.a().position(), quad.c().position(), quad.d().position(), x, z);
        // Do not mistake an invalid degenerate sample for a real height of zero.
        return Double.isNaN(first) ? second : Double.isNaN(second) ? first : Math.max(first, second);
    }

    /** NaN distinguishes an invalid boundary sample from terrain at y equal to zero. */
    private static double height(SurfaceMesh.Vector a, SurfaceMesh.Vector b, SurfaceMesh.Vector c, double x, double z) {
        // Twice the signed area of the triangle projected onto x-z; near zero, the triangle stands
        // edge-on to a vertical ray.
        double denominator = (b.z() - c.z()) * (a.x() - c.x()) + (c.x() - b.x()) * (a.z() - c.z());
        if (Math.abs(denominator) < 1.0E-12) return Double.NaN;
        // u and v weight a and b, and w weights c. Example: a at (x 0, z 0), b at (1, 0) and c at
        // (0, 1) give denominator 1; at (0.25, 0.25) u is 0.5 and v and w are 0.25, so heights 4,
        // 8 and 0 yield 4.
        double u = ((b.z() - c.z()) * (x - c.x()) + (c.x() - b.x()) * (z - c.z())) / denominator;
        double v = ((c.z() - a.z()) * (x - c.x()) + (a.x() - c.x()) * (z - c.z())) / denominator;
        double w = 1.0 - u - v;
        // The slack keeps columns lying exactly on an edge or vertex despite rounding.
        if (u < -1.0E-8 || v < -1.0E-8 || w < -1.0E-8) return Double.NaN;
        return u * a.y() + v * b.y() + w * c.y();
    }

    /**
     * Tests every triangle in the mesh for this one column; Columns avoids that scan.
     * solidAtBottom matters only when nothing is hit.
     */
    public static List<Interval> solidIntervals(List<SurfaceMesh.Quad> mesh, double x, double z, double low, double high,
                                                boolean solidAtBottom) {
        List<Hit> hits = new ArrayList<>();
        for (SurfaceMesh.Quad quad : mesh) {
            triangle(quad.a().position(), quad.b().position(), quad.c().position(), x, z, hits);
            triangle(quad.a().position(), quad.c().position(), quad.d().position(), x, z, hits);
        }
        return intervals(hits, low, high, solidAtBottom);
    }

    /**
     * Sorts the caller's list in place and groups hits within 1e-6 of a group's first y, so
     * duplicates from triangles sharing an edge count once. Example with low 0 and high 10: an
     * entry at -2 then an exit at 4 gives [0, 4]; a lone exit at 3 gives [0, 3]; a lone entry at 7
     * gives [7, 10].
     */
    public static List<Interval> intervals(List<Hit> hits, double low, double high, boolean solidAtBottom) {
        hits.sort(Comparator.comparingDouble(Hit::y));
        List<Interval> result = new ArrayList<>();
        boolean inside = false;
        boolean initialized = false;
        double start = low;
        for (int i = 0; i < hits.size(); ) {
            double y = hits.get(i).y();
            boolean entering = false;
            boolean exiting = false;
            do {
                if (hits.get(i).exiting()) exiting = true; else entering = true;
                i++;
            } while (i < hits.size() && Math.abs(hits.get(i).y() - y) < 1.0E-6);
            // A seam valley can contain both edges at one elevation; such a
            // group leaves the current parity unchanged.
            if (entering && exiting) continue;
            if (!initialized) {
                // The first edge decides the starting parity: an exiting edge
                // means the column started inside.
                inside = exiting;
                initialized = true;
            }
            if (exiting) {
                // Spans wholly below low or above high are dropped, and the others are clipped to
                // the range.
                if (inside && y > low && start < high) result.add(new Interval(Math.max(start, low), Math.min(y, high)));
                inside = false;
            } else {
                inside = true;
                // Another entering group while already inside moves start up to the later
                // elevation.
                start = y;
            }
        }
        // With no deciding group, only an empty hit list with solidAtBottom is solid; a list made
        // only of mixed groups leaves the column empty.
        if (!initialized) inside = hits.isEmpty() && solidAtBottom;
        if (inside && start < high) result.add(new Interval(Math.max(start, low), high));
        result.removeIf(i -> i.high() <= i.low() + 1.0E-6);
        return result;
    }

    private static void triangle(SurfaceMesh.Vector a, SurfaceMesh.Vector b, SurfaceMesh.Vector c, double x, double z,
                                 List<Hit> hits) {
        if (x < Math.min(a.x(), Math.min(b.x(), c.x())) - 1.0E-8 ||
                x > Math.max(a.x(), Math.max(b.x(), c.x())) + 1.0E-8 ||
                z < Math.min(a.z(), Math.min(b.z(), c.z())) - 1.0E-8 ||
                z > Math.max(a.z(), Math.max(b.z(), c.z())) + 1.0E-8) return;
        double denominator = (b.z() - c.z()) * (a.x() - c.x()) + (c.x() - b.x()) * (a.z() - c.z());
        if (Math.abs(denominator) < 1.0E-12) return;
        double u = ((b.z() - c.z()) * (x - c.x()) + (c.x() - b.x()) * (z - c.z())) / denominator;
        double v = ((c.z() - a.z()) * (x - c.x()) + (a.x() - c.x()) * (z - c.z())) / denominator;
        double w = 1.0 - u - v;
        if (u < -1.0E-8 || v < -1.0E-8 || w < -1.0E-8) return;
        // The y component of (b - a) x (c - a), positive or negative with the triangle's winding
        // as seen from above.
        double normalY = (b.z() - a.z()) * (c.x() - a.x()) - (b.x() - a.x()) * (c.z() - a.z());
        hits.add(new Hit(u * a.y() + v * b.y() + w * c.y(), normalY > 0.0));
    }

    /**
     * Bins overlapping mesh triangles into a grid so one collision shape does
     * not test every quad for each of its columns.
     */
    public static final class Columns {
        /**
         * Columns per side; column (x, z) samples at the origin plus (x + 0.5) / resolution, so
         * each column is 1 / resolution wide.
         */
        private final int resolution;
        private final double originX, originZ;
        /**
         * Indexed z * resolution + x; a bucket stays null until a triangle covers that column
         * centre.
         */
        @SuppressWarnings("unchecked")
        private final List<Triangle>[] buckets;

        /**
         * Keeps vertex c, the barycentric coefficients, the denominator, the heights and the
         * winding, so intersect skips vertex arithmetic and the bounding-box test; binning has
         * already chosen the columns.
         */
        private record Triangle(double cx, double cz, double a, double b, double c, double d, double denominator,
                                double ay, double by, double cy, boolean exiting) {
            void intersect(double x, double z, List<Hit> hits) {
                double u = (a * (x - cx) + b * (z - cz)) / denominator;
                double v = (c * (x - cx) + d * (z - cz)) / denominator;
                double w = 1.0 - u - v;
                if (u < -1.0E-8 || v < -1.0E-8 || w < -1.0E-8) return;
                hits.add(new Hit(u * ay + v * by + w * cy, exiting));
            }
        }

        @SuppressWarnings("unchecked")
        public Columns(List<SurfaceMesh.Quad> mesh, double x, double z, int resolution) {
            if (resolution <= 0) throw new IllegalArgumentException("Positive column resolution required");
            this.resolution = resolution;
            originX = x;
            originZ = z;
            buckets = new List[resolution * resolution];
            for (SurfaceMesh.Quad quad : mesh) {
                add(quad.a().position(), quad.b().position(), quad.c().position());
                add(quad.a().position(), quad.c().position(), quad.d().position());
            }
        }

        private void add(SurfaceMesh.Vector a, SurfaceMesh.Vector b, SurfaceMesh.Vector c) {
            double denominator = (b.z() - c.z()) * (a.x() - c.x()) + (c.x() - b.x()) * (a.z() - c.z());
            if (Math.abs(denominator) < 1.0E-12) return;
            // The epsilon mirrors the per-triangle test, so binning never
            // loses an edge-grazing column that the unbinned path would hit.
            double minX = Math.min(a.x(), Math.min(b.x(), c.x())) - 1.0E-8;
            double maxX = Math.max(a.x(), Math.max(b.x(), c.x())) + 1.0E-8;
            double minZ = Math.min(a.z(), Math.min(b.z(), c.z())) - 1.0E-8;
            double maxZ = Math.max(a.z(), Math.max(b.z(), c.z())) + 1.0E-8;
            // Keeps the columns whose centres lie in the box. Example, ignoring the margin:
            // resolution 16, origin 0 and x from 0.1 to 0.3 give lowX ceil(1.1) = 2 and highX
            // floor(4.3) = 4, with centres near 0.156, 0.219 and 0.281. The clamps turn boxes
            // beyond the grid into low > high.
            int lowX = Math.clamp((int) Math.ceil((minX - originX) * resolution - 0.5), 0, resolution);
            int highX = Math.clamp((int) Math.floor((maxX - originX) * resolution - 0.5), -1, resolution - 1);
            int lowZ = Math.clamp((int) Math.ceil((minZ - originZ) * resolution - 0.5), 0, resolution);
            int highZ = Math.clamp((int) Math.floor((maxZ - originZ) * resolution - 0.5), -1, resolution - 1);
            if (lowX > highX || lowZ > highZ) return;
            boolean exiting = ((b.z() - a.z()) * (c.x() - a.x()) - (b.x() - a.x()) * (c.z() - a.z())) > 0.0;
            Triangle triangle = new Triangle(c.x(), c.z(), b.z() - c.z(), c.x() - b.x(), c.z() - a.z(),
                    a.x() - c.x(), denominator, a.y(), b.y(), c.y(), exiting);
            for (int z = lowZ; z <= highZ; z++) for (int x = lowX; x <= highX; x++) {
                int index = z * resolution + x;
                if (buckets[index] == null) buckets[index] = new ArrayList<>();
                buckets[index].add(triangle);
            }
        }

        /**
         * Same parity walk as MeshRay.intervals, over this column's bucket only.
         */
        public List<Interval> intervals(int x, int z, double low, double high, boolean solidAtBottom) {
            return MeshRay.intervals(hits(x, z), low, high, solidAtBottom);
        }

        public List<Hit> hits(int x, int z) {
            if (x < 0 || z < 0 || x >= resolution || z >= resolution) throw new IndexOutOfBoundsException();
            // A fresh list, since MeshRay.intervals sorts it in place.
            List<Hit> hits = new ArrayList<>();
            List<Triangle> bucket = buckets[z * resolution + x];
            if (bucket != null) for (Triangle triangle : bucket) {
                triangle.intersect(originX + (x + 0.5) / resolution, originZ + (z + 0.5) / resolution, hits);
            }
            return hits;
        }
    }

    /**
     * Decides whether a point is inside the mesh by the side of the nearest
     * face; when several faces are equally near, their signs are summed.
     */
    public static final class NearestSurface {
        private record Face(SurfaceMesh.Vector a, SurfaceMesh.Vector ab, SurfaceMesh.Vector ac, SurfaceMesh.Vector normal) {
            /**
             * Tests in turn the regions of vertex a, vertex b, edge ab, vertex c, edge ac and edge
             * bc, and otherwise projects p onto the interior.
             */
            SurfaceMesh.Vector closest(SurfaceMesh.Vector p) {
                SurfaceMesh.Vector ap = p.minus(a);
                double d1 = ab.dot(ap), d2 = ac.dot(ap);
                if (d1 <= 0.0 && d2 <= 0.0) return a;
                SurfaceMesh.Vector bp = ap.minus(ab);
                double d3 = ab.dot(bp), d4 = ac.dot(bp);
                if (d3 >= 0.0 && d4 <= d3) return a.plus(ab);
                double vc = d1 * d4 - d3 * d2;
                if (vc <= 0.0 && d1 >= 0.0 && d3 <= 0.0) return a.plus(ab.times(d1 / (d1 - d3)));
                SurfaceMesh.Vector cp = ap.minus(ac);
                double d5 = ab.dot(cp), d6 = ac.dot(cp);
                if (d6 >= 0.0 && d5 <= d6) return a.plus(ac);
                double vb = d5 * d2 - d1 * d6;
                if (vb <= 0.0 && d2 >= 0.0 && d6 <= 0.0) return a.plus(ac.times(d2 / (d2 - d6)));
                double va = d3 * d6 - d5 * d4;
                if (va <= 0.0 && d4 - d3 >= 0.0 && d5 - d6 >= 0.0) {
                    return a.plus(ab).plus(ac.minus(ab).times((d4 - d3) / (d4 - d3 + (d5 - d6))));
                }
                double denominator = 1.0 / (va + vb + vc);
                return a.plus(ab.times(vb * denominator)).plus(ac.times(vc * denominator));
            }
        }
        private final List<Face> faces = new ArrayList<>();

        public NearestSurface(List<SurfaceMesh.Quad> mesh) {
            for (SurfaceMesh.Quad quad : mesh) {
                add(quad.a().position(), quad.b().position(), quad.c().position());
                add(quad.a().position(), quad.c().position(), quad.d().position());
            }
        }

        private void add(SurfaceMesh.Vector a, SurfaceMesh.Vector b, SurfaceMesh.Vector c) {
            SurfaceMesh.Vector ab = b.minus(a);
            SurfaceMesh.Vector ac = c.minus(a);
            SurfaceMesh.Vector normal = ab.cross(ac);
            // Nearly zero-area slivers have no reliable normal and are skipped.
            if (normal.dot(normal) > 1.0E-20) faces.add(new Face(a, ab, ac, normal.unit()));
        }

        /**
         * Scans every face by squared distance; the sign is the offset along the nearest face's
         * normal, so the normal's side counts as outside. Example: a face at y 0 with normal (0,
         * 1, 0) makes y -1 inside and y 1 outside, and a point on the surface gives 0, which
         * counts as inside.
         */
        public boolean inside(double x, double y, double z, boolean fallback) {
            SurfaceMesh.Vector p = new SurfaceMesh.Vector(x, y, z);
            double best = Double.POSITIVE_INFINITY;
            double sign = 0;
            for (Face face : faces) {
                SurfaceMesh.Vector delta = p.minus(face.closest(p));
                double distance = delta.dot(delta);
                // Only a face nearer by more than 1e-12 replaces the accumulated sign.
                if (distance < best - 1.0E-12) {
                    best = distance;
                    sign = delta.dot(face.normal());
                } else if (Math.abs(distance - best) <= 1.0E-12) {
                    // Ties come from shared edges and corners; a zero sum
                    // counts as inside.
                    sign += delta.dot(face.normal());
                }
            }
            return faces.isEmpty() ? fallback : sign <= 0.0;
        }
    }
}
