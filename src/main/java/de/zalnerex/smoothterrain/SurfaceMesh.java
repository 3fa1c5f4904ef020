package de.zalnerex.smoothterrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Turns a voxel field's solid/air verdicts into a smooth surface mesh.
 *
 * <p>One face is produced for every unit face where solid meets air, spanned by the dual vertices of
 * the four cells around it. Dual vertices, edge midpoints and face centres are moved towards their
 * rounded positions by the rounding strength, and every face is emitted split into four quads
 * (corner, edge midpoint, face centre, edge midpoint).</p>
 *
 * <p>An optional fixed field pins every dual vertex whose cell touches a fixed solid voxel to the
 * cell's corner. With passage preservation enabled, vertices around narrow air passages are pinned
 * on the affected axes so the rounding cannot close them.</p>
 */
public final class SurfaceMesh {
    private final Samples samples;
    private final Samples fixedSamples;

    @FunctionalInterface
    public interface Field {
        boolean solid(int x, int y, int z);
    }

    public record Vector(double x, double y, double z) {
        public Vector plus(Vector b) { return new Vector(x + b.x, y + b.y, z + b.z); }
        public Vector minus(Vector b) { return new Vector(x - b.x, y - b.y, z - b.z); }
        public Vector times(double s) { return new Vector(x * s, y * s, z * s); }
        public Vector cross(Vector b) { return new Vector(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x); }
        public double dot(Vector b) { return x * b.x + y * b.y + z * b.z; }
        public Vector unit() { double n = Math.sqrt(dot(this)); return n < 1e-12 ? new Vector(0, 1, 0) : times(1 / n); }
        static Vector zero() { return new Vector(0, 0, 0); }
    }

    /** A unit cell, identified by its minimum corner in field coordinates. */
    public record Cell(int x, int y, int z) {
        Cell shift(int axis, int d) { return new Cell(x + (axis == 0 ? d : 0), y + (axis == 1 ? d : 0), z + (axis == 2 ? d : 0)); }
    }

    public record Point(Vector position, Vector normal, double u, double v) {}

    /** One sub-quad of a face: corner, edge midpoint, face centre, edge midpoint; {@code source} is the solid cell and {@code sign × axis} leads from it into the air. */
    public record Quad(Point a, Point b, Point c, Point d, Cell source, int axis, int sign) {
        /** Point {@code index} (0..3 for a..d). */
        public Point point(int index) {
            return switch (index) { case 0 -> a; case 1 -> b; case 2 -> c; case 3 -> d; default -> throw new IndexOutOfBoundsException(index); };
        }
        public Point[] points() { return new Point[]{a, b, c, d}; }

        /** The air cell the face looks out into. */
        public Cell outside() { return source.shift(axis, sign); }
    }

    /**
     * Emits the quads of every boundary face leaving a cell of the box on an axis in {@code axisMask},
     * keeping only faces whose solid cell passes {@code draw}.
     */
    public void generateBox(int px, int py, int pz, int sx, int sy, int sz, int axisMask, Predicate<Cell> draw, Consumer<Quad> out) {
        // An empty box emits nothing and leaves the previous call's caches untouched.
        if (sx <= 0 || sy <= 0 || sz <= 0) return;
        // Every cache is keyed by cell and built from field samples, so all of them are dropped
        // before the field is sampled again.
        pinned.clear();
        rawVertices.clear();
        faces.clear();
        emptyFaces.clear();
        incidentFaces.clear();
        vertices.clear();
        edges.clear();
        // Must run before any sample read, because it resets the cache window and the fallback
        // map.
        samples.begin(px, py, pz, sx, sy, sz);
        if (fixedSamples != null) fixedSamples.begin(px, py, pz, sx, sy, sz);
        if (passageSamples != null) passageSamples.begin(px, py, pz, sx, sy, sz);
        // Each cell checks the faces towards its +X, +Y and +Z neighbours.
        for (int z = 0; z < sz; z++) for (int y = 0; y < sy; y++) for (int x = 0; x < sx; x++) {
            int ix = px + x, iy = py + y, iz = pz + z;
            boolean here = samples.get(ix, iy, iz);
            for (int axis = 0; axis < 3; axis++) {
                // Bit axis of axisMask enables that axis (7 = all three). A face exists only where
                // the two verdicts differ.
                if ((axisMask & (1 << axis)) == 0 || here == samples.get(ix + (axis == 0 ? 1 : 0),
                        iy + (axis == 1 ? 1 : 0), iz + (axis == 2 ? 1 : 0))) continue;
                Raw raw = face(new FaceKey(new Cell(ix, iy, iz), axis));
                // draw is tested against the solid cell, which may be the +axis neighbour rather
                // than the loop cell.
                if (raw == null || !draw.test(raw.source)) continue;
                for (int i = 0; i < 4; i++) {
                    // edgeB runs to the next cell and edgeA from the previous one, so each
                    // sub-quad keeps the face's winding.
                    Vertex p = vertex(raw.cells[i]), edgeB = edge(raw.cells[i], raw.cells[(i + 1) % 4]), edgeA = edge(raw.cells[(i + 3) % 4], raw.cells[i]);
                    Point a = new Point(p.position, p.normal, UV[i][0], UV[i][1]);
                    // Midpoint UVs average the two corners. For i = 0, b gets (0.5, 0) and d gets
                    // (0, 0.5).
                    Point b = new Point(edgeB.position, edgeB.normal, (UV[i][0] + UV[(i + 1) % 4][0]) / 2, (UV[i][1] + UV[(i + 1) % 4][1]) / 2);
                    Point c = new Point(raw.center, raw.normal, .5, .5);
                    Point d = new Point(edgeA.position, edgeA.normal, (UV[i][0] + UV[(i + 3) % 4][0]) / 2, (UV[i][1] + UV[(i + 3) % 4][1]) / 2);
                    out.accept(new Quad(a, b, c, d, raw.source, axis, raw.sign));
                }
            }
        }
    }

    /** A face between {@code min} and {@code min + axis}. */
    private record FaceKey(Cell min, int axis) {}
    /** An edge keyed by its lower endpoint and axis. */
    private record EdgeKey(Cell min, int axis) {}
    private record Raw(FaceKey face, Cell[] cells, Vector center, Vector normal, Cell source, int sign) {}
    private record Vertex(Vector position, Vector normal) {}
    private static final class Samples {
        @FunctionalInterface
        interface MaskField { int mask(int x, int y, int z); }

        final MaskField field;
        int x, y, z, width, height, depth;
        byte[] values;
        final Map<Cell, Integer> fallback = new HashMap<>();

        Samples(Field solid) { field = (x, y, z) -> solid.solid(x, y, z) ? 1 : 0; }

        Samples(MaskField field) { this.field = field; }

        void begin(int px, int py, int pz, int sx, int sy, int sz) {
            // Lookups from cells at the box edge reach a few cells out (neighbour faces, 2×2×2
            // corner sets, passage checks two cells away). Within HALO these hit the array.
            x = px - HALO; y = py - HALO; z = pz - HALO;
            // The cache covers the box plus HALO cells on every side; reads outside go to the fallback map.
            width = sx + HALO * 2; height = sy + HALO * 2; depth = sz + HALO * 2;
            values = new byte[width * height * depth];
            fallback.clear();
        }

        boolean get(int x, int y, int z) { return mask(x, y, z) != 0; }

        int mask(int x, int y, int z) {
            int lx = x - this.x, ly = y - this.y, lz = z - this.z;
            if (values == null || lx < 0 || ly < 0 || lz < 0 || lx >= width || ly >= height || lz >= depth)
                return fallback.computeIfAbsent(new Cell(x, y, z), cell -> field.mask(cell.x, cell.y, cell.z));
            // X varies fastest, then Y, then Z.
            int index = (lz * height + ly) * width + lx;
            byte value = values[index];
            // 0 marks an unsampled entry; sampled masks are stored plus one.
            if (value == 0) {
                // Masks must stay at or below 126 to fit in a byte. Solid masks are 0/1 and
                // passage masks 0..7, so a mask of 5 is stored as 6.
                value = (byte) (field.mask(x, y, z) + 1);
                values[index] = value;
            }
            return value - 1;
        }
    }
    /** Per-cell pin masks, cached for the current call. */
    private final Map<Cell, Integer> pinned = new HashMap<>();

    /** Per-cell constraint masks resolved on first use — never evaluated for untouched corners. */
    private int constraints(Cell cell) {
        if (fixedSamples == null && passageSamples == null) return 0;
        // Cell p's corners are p..p+1 on each axis, with corner bit 0 → X, bit 1 → Y, bit 2 → Z.
        return pinned.computeIfAbsent(cell, p -> {
            int mask = 0;
            for (int corner = 0; corner < 8; corner++) {
                int cx = p.x + (corner & 1), cy = p.y + ((corner >> 1) & 1), cz = p.z + ((corner >> 2) & 1);
                // A single fixed corner pins all three axes and skips the remaining corners.
                if (fixedSamples != null && fixedSamples.get(cx, cy, cz)) return 0b111;
                if (passageSamples != null) mask |= passageSamples.mask(cx, cy, cz);
            }
            return mask;
        });
    }

    /** Pins the vertex's components on the cell's pinned axes to the cell's upper corner. */
    private Vector constrain(Cell cell, Vector vertex) {
        int mask = constraints(cell);
        if (mask == 0) return vertex;
        // cell + 1 is the vertex's unrounded position, so a pinned axis ignores both rounding and
        // averaging.
        return new Vector((mask & 1) == 0 ? vertex.x : cell.x + 1,
                (mask & 2) == 0 ? vertex.y : cell.y + 1,
                (mask & 4) == 0 ? vertex.z : cell.z + 1);
    }

    /** Pin mask of an air cell lying in a narrow passage: bit 0 = X, bit 1 = Y, bit 2 = Z. */
    private int passage(int x, int y, int z) {
        if (samples.get(x, y, z)) return 0;
        int mask = 0;
        if (samples.get(x - 1, y, z) && samples.get(x + 1, y, z)) mask |= 1; // solid on both X sides
        if (samples.get(x, y, z - 1) && samples.get(x, y, z + 1)) mask |= 4; // solid on both Z sides
        // The Y bit is only added on top of a side pinning when a floor or ceiling touches the
        // cell.
        if (mask != 0 && (samples.get(x, y - 1, z) || samples.get(x, y + 1, z))) mask |= 2; // floor or ceiling
        // Air gaps of one or two cells between a floor and a ceiling.
        if ((samples.get(x, y - 1, z) && (samples.get(x, y + 1, z) || samples.get(x, y + 2, z)))
                || (samples.get(x, y - 2, z) && samples.get(x, y + 1, z)))
            mask |= 2;
        return mask;
    }

    private static final double[][] UV = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    private final double rounding;
    private final Samples passageSamples;

    public SurfaceMesh(Field solid) { this(solid, 1.0); }

    public SurfaceMesh(Field solid, double rounding) { this(solid, rounding, null); }

    public SurfaceMesh(Field solid, double rounding, Field fixed) { this(solid, rounding, fixed, false); }

    public SurfaceMesh(Field solid, double rounding, Field fixed, boolean passages) {
        samples = new Samples(solid);
        fixedSamples = fixed == null ? null : new Samples(fixed);
        // Non-finite values fall back to 0.25; others are clamped to [0, 1].
        this.rounding = Double.isFinite(rounding) ? Math.clamp(rounding, 0.0, 1.0) : 0.25;
        // samples is assigned first because passage reads it. The method reference resolves it on
        // each call.
        passageSamples = passages ? new Samples(this::passage) : null;
    }

    /**
     * rounding 0 keeps relaxed and 1 gives the target. With relaxed 1, target 2 and rounding 0.25,
     * the result is 1.25.
     */
    private Vector blend(Vector relaxed, Vector face) { return relaxed.plus(face.minus(relaxed).times(rounding)); }

    private final Map<Cell, Vector> rawVertices = new HashMap<>();
    private final Map<FaceKey, Raw> faces = new HashMap<>();
    private final Set<FaceKey> emptyFaces = new HashSet<>();
    private final Map<Cell, List<Raw>> incidentFaces = new HashMap<>();
    private final Map<Cell, Vertex> vertices = new HashMap<>();
    private final Map<EdgeKey, Vertex> edges = new HashMap<>();

    private boolean solid(Cell p) { return samples.get(p.x, p.y, p.z); }

    /** Dual-vertex positions depend only on the cell's eight corner verdicts, so shared boundaries collapse. */
    private Vector rawVertex(Cell dual) {
        return rawVertices.computeIfAbsent(dual, p -> {
            // Fully pinned cells sit exactly on the cell's upper corner.
            if (constraints(p) == 0b111) return new Vector(p.x + 1, p.y + 1, p.z + 1);
            int state = 0;
            for (int corner = 0; corner < 8; corner++) if (samples.get(p.x + (corner & 1), p.y + ((corner >> 1) & 1), p.z + ((corner >> 2) & 1))) state |= 1 << corner;
            double sx = 0, sy = 0, sz = 0; int crossings = 0;
            for (int corner = 0; corner < 8; corner++) {
                int cx = p.x + (corner & 1), cy = p.y + ((corner >> 1) & 1), cz = p.z + ((corner >> 2) & 1);
                // Voxel i is treated as centred at i + 0.5, so a crossing between i and i+1 lies
                // at i + 1 on that axis. The eight corner voxels have up to twelve edges.
                for (int axis = 0; axis < 3; axis++) if ((corner & (1 << axis)) == 0 && ((state >> corner) & 1) != ((state >> (corner | 1 << axis)) & 1)) {
                    sx += cx + .5 + (axis == 0 ? .5 : 0); sy += cy + .5 + (axis == 1 ? .5 : 0); sz += cz + .5 + (axis == 2 ? .5 : 0);
                    crossings++;
                }
            }
            Vector corner = new Vector(p.x + 1, p.y + 1, p.z + 1);
            // Example: with only corner 0 solid there are three crossings averaging to p + 2/3 on
            // each axis, and full rounding moves the vertex from p + 1 there. With no crossings
            // the cell stays on its corner.
            return crossings == 0 ? corner : constrain(p, blend(corner, new Vector(sx, sy, sz).times(1.0 / crossings)));
        });
    }

    private Raw face(FaceKey key) {
        // Negative results are cached too, so repeated lookups of a non-boundary face skip
        // sampling.
        if (emptyFaces.contains(key)) return null;
        Raw raw = faces.get(key);
        if (raw != null) return raw;
        Cell a = key.min; int axis = key.axis;
        boolean solidMin = solid(a);
        if (solidMin == solid(a.shift(axis, 1))) { emptyFaces.add(key); return null; }
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        Cell start = a.shift(u, -1).shift(v, -1);
        Cell[] cells = {start, start.shift(u, 1), start.shift(u, 1).shift(v, 1), start.shift(v, 1)};
        // Cells run u then v, and u × v points along +axis (into the air when min is solid).
        // Swapping cells 1 and 3 flips the winding so the normal points into the air on the −axis
        // side.
        if (!solidMin) { Cell swap = cells[1]; cells[1] = cells[3]; cells[3] = swap; }
        Vector a0 = rawVertex(cells[0]), a1 = rawVertex(cells[1]), a2 = rawVertex(cells[2]), a3 = rawVertex(cells[3]);
        Vector center = a0.plus(a1).plus(a2).plus(a3).times(.25);
        Vector normal = a1.minus(a0).cross(a2.minus(a0)).unit();
        // source is always the solid cell, and sign is the step from it into the air.
        Raw result = new Raw(key, cells, center,normal, solidMin ? a : a.shift(axis, 1), solidMin ? 1 : -1);
        faces.put(key, result);
        return result;
    }

    private List<Raw> around(Cell dual) {
        return incidentFaces.computeIfAbsent(dual, p -> {
            List<Raw> result = new ArrayList<>(6);
            for (int axis = 0; axis < 3; axis++) {
                int u = (axis + 1) % 3, v = (axis + 2) % 3;
                for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) {
                    // A dual cell is among a face's four cells exactly when the face's min is the
                    // cell shifted by 0 or 1 along u and v. That gives twelve candidates, of which
                    // the boundary faces are kept.
                    Raw raw = face(new FaceKey(p.shift(u, x).shift(v, y), axis));
                    if (raw != null) result.add(raw);
                }
            }
            return result;
        });
    }

    private static int indexOf(Cell[] cells, Cell cell) {
        for (int i = 0; i < cells.length; i++) if (cells[i].equals(cell)) return i;
        return -1;
    }

    private Vertex vertex(Cell dual) {
        return vertices.computeIfAbsent(dual, p -> {
        Vector raw = rawVertex(p), center = Vector.zero(), edges = Vector.zero(), normal = Vector.zero();
        List<Raw> faces = around(p);
        // A cell with no boundary face keeps its raw position and an up normal.
        if (faces.isEmpty()) return new Vertex(raw, new Vector(0, 1, 0));
        Set<Cell> neighbours = new HashSet<>();
        for (Raw f : faces) {
            center = center.plus(f.center); normal = normal.plus(f.normal);
            int i = indexOf(f.cells, p);
            neighbours.add(f.cells[(i + 1) % 4]);
            neighbours.add(f.cells[(i + 3) % 4]);
        }
        for (Cell cell : neighbours) edges = edges.plus(raw.plus(rawVertex(cell)).times(.5));
        // n counts distinct neighbouring dual vertices, so an edge shared by two faces is counted
        // once.
        int n = neighbours.size();
        Vector face = center.times(1.0 / faces.size());
        Vector edgeAverage = edges.times(2.0 / n);
        // Catmull–Clark vertex rule (F + 2R + (n − 3)P) / n, where edgeAverage already holds 2R.
        // For n = 4 this is (F + 2R + P) / 4. The normal is the normalised sum of the face
        // normals.
        return new Vertex(constrain(p, blend(raw, face.plus(edgeAverage).plus(raw.times(n - 3)).times(1.0 / n))), normal.unit());
        });
    }

    /** Stable order-free key; the normal is the sum of the normals of the faces sharing the edge. */
    private Vertex edge(Cell dualA, Cell dualB) {
        // The two cells are consecutive in a face ring, so they differ on exactly one axis.
        int axis = dualA.x != dualB.x ? 0 : dualA.y != dualB.y ? 1 : 2;
        Cell min = ((axis == 0 ? dualA.x < dualB.x : axis == 1 ? dualA.y < dualB.y : dualA.z < dualB.z)) ? dualA : dualB;
        return edges.computeIfAbsent(new EdgeKey(min, axis), p -> {
        Vector sumA = rawVertex(dualA).plus(rawVertex(dualB)), sumN = Vector.zero();
        // Catmull–Clark edge point: both endpoints plus every adjacent face centre. With two faces
        // this is (A + B + F1 + F2) / 4.
        int count = 2;
        for (Raw f : around(dualA)) if (indexOf(f.cells, dualB) >= 0) {
            sumA = sumA.plus(f.center); sumN = sumN.plus(f.normal); count++;
        }
        Vector raw = rawVertex(dualA).plus(rawVertex(dualB)).times(.5);
        Vector edge = blend(raw, sumA.times(1.0 / count));
        // Only axes pinned at both endpoints keep the plain midpoint.
        int mask = constraints(dualA) & constraints(dualB);
        if (mask != 0)
            edge = new Vector((mask & 1) == 0 ? edge.x : raw.x,
                    (mask & 2) == 0 ? edge.y : raw.y, (mask & 4) == 0 ? edge.z : raw.z);
        return new Vertex(edge, sumN.unit());
        });
    }

    /** Generates every face of a {@code size}³ cube of cells starting at (wx, wy, wz). */
    public void generate(int wx, int wy, int wz, int size, Consumer<Quad> out) {
        generateBox(wx, wy, wz, size, size, size, source -> true, out);
    }

    /** Like the full form, with faces on all three axes. */
    public void generateBox(int px, int py, int pz, int sx, int sy, int sz, Predicate<Cell> draw, Consumer<Quad> out) {
        generateBox(px, py, pz, sx, sy, sz, 7, draw, out);
    }

    /** Extra cells cached on every side of a generated box. */
    private static final int HALO = 5;
}
