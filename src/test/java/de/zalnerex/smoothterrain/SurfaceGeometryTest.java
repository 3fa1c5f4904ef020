package de.zalnerex.smoothterrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.zalnerex.smoothterrain.MeshRay.Hit;
import de.zalnerex.smoothterrain.MeshRay.Interval;
import de.zalnerex.smoothterrain.SurfaceMesh.Point;
import de.zalnerex.smoothterrain.SurfaceMesh.Quad;
import de.zalnerex.smoothterrain.SurfaceMesh.Vector;

import org.junit.jupiter.api.Test;

/** The mesh, ray and voxel rules rounded collisions are built from. */
class SurfaceGeometryTest {
    private static final SurfaceMesh.Field CUBE = (x, y, z) -> x == 0 && y == 0 && z == 0;

    private static List<Quad> mesh(SurfaceMesh surface, int min, int size) {
        List<Quad> quads = new ArrayList<>();
        surface.generateBox(min, min, min, size, size, size, cell -> true, quads::add);
        return quads;
    }

    private static Set<Vector> points(List<Quad> quads) {
        Set<Vector> points = new HashSet<>();
        for (Quad quad : quads) for (Point point : quad.points()) points.add(point.position());
        return points;
    }

    private static Quad flat(double x0, double x1, double y) {
        return new Quad(point(x0, y, 0), point(x0, y, 1), point(x1, y, 1), point(x1, y, 0), null, 1, 1);
    }

    private static Point point(double x, double y, double z) { return new Point(new Vector(x, y, z), null, 0, 0); }

    @Test
    void loneCubeRoundsInsideItsCell() {
        List<Quad> sharp = mesh(new SurfaceMesh(CUBE, 0.0), -1, 3);
        List<Quad> round = mesh(new SurfaceMesh(CUBE, 1.0), -1, 3);
        // Six faces of four quads each.
        assertEquals(24, round.size());
        for (Vector p : points(sharp)) {
            assertTrue(p.x() >= 0 && p.x() <= 1 && p.y() >= 0 && p.y() <= 1 && p.z() >= 0 && p.z() <= 1);
            assertTrue(p.x() % 1 == 0 || p.y() % 1 == 0 || p.z() % 1 == 0, "on the cube's faces");
        }
        assertTrue(points(sharp).contains(new Vector(1, 1, 1)));
        for (Vector p : points(round)) {
            assertTrue(p.x() > 0 && p.x() < 1 && p.y() > 0 && p.y() < 1 && p.z() > 0 && p.z() < 1, p.toString());
        }
    }

    @Test
    void anchorsAndPassagesArePinned() {
        // A two block bar whose +x half is an anchor: its corners stay square, the free end rounds.
        SurfaceMesh.Field bar = (x, y, z) -> (x == 0 || x == 1) && y == 0 && z == 0;
        Set<Vector> pinned = points(mesh(new SurfaceMesh(bar, 1.0, (x, y, z) -> x == 1 && y == 0 && z == 0), -1, 4));
        assertTrue(pinned.contains(new Vector(2, 1, 1)) && pinned.contains(new Vector(1, 1, 1)));
        assertFalse(pinned.contains(new Vector(0, 1, 1)));

        // A one block tunnel along z: rounding narrows it unless passages are kept open.
        SurfaceMesh.Field rock = (x, y, z) -> x != 1 || y != 1;
        assertTrue(points(mesh(new SurfaceMesh(rock, 1.0, null, false), 0, 3)).stream().anyMatch(SurfaceGeometryTest::inTunnel));
        assertFalse(points(mesh(new SurfaceMesh(rock, 1.0, null, true), 0, 3)).stream().anyMatch(SurfaceGeometryTest::inTunnel));
    }

    private static boolean inTunnel(Vector p) { return p.x() > 1 && p.x() < 2 && p.y() > 1 && p.y() < 2; }

    @Test
    void intervalsFollowTheCrossings() {
        // Starts inside, a doubled seam at 0.5 counts once, an entry and exit together change
        // nothing, and the last span stays open to the top; all is clamped to 0.1..1.
        List<Hit> hits = new ArrayList<>(List.of(new Hit(0.9, false), new Hit(0.3, true), new Hit(0.5, false),
                new Hit(0.5000001, false), new Hit(0.6, true), new Hit(0.6, false), new Hit(0.8, true)));
        assertEquals(List.of(new Interval(0.1, 0.3), new Interval(0.5, 0.8), new Interval(0.9, 1.0)),
                MeshRay.intervals(hits, 0.1, 1.0, false));
        assertEquals(List.of(new Interval(0, 1)), MeshRay.intervals(new ArrayList<>(), 0, 1, true));
        assertEquals(List.of(), MeshRay.intervals(new ArrayList<>(), 0, 1, false));
    }

    @Test
    void columnsAndNearestSurfaceReadTheMesh() {
        List<Quad> cube = mesh(new SurfaceMesh(CUBE, 0.0), -1, 3);
        // Columns from x = -0.5 and z = 0: the first two along x miss the cube, the last two cross it.
        MeshRay.Columns columns = new MeshRay.Columns(cube, -0.5, 0, 4);
        assertEquals(List.of(), columns.hits(1, 3));
        assertEquals(List.of(new Interval(0, 1)), columns.intervals(3, 0, -1, 2, false));
        assertEquals(MeshRay.solidIntervals(cube, 0.375, 0.125, -1, 2, false), columns.intervals(3, 0, -1, 2, false));
        assertThrows(IndexOutOfBoundsException.class, () -> columns.hits(4, 0));
        assertThrows(IllegalArgumentException.class, () -> new MeshRay.Columns(cube, 0, 0, 0));

        MeshRay.NearestSurface round = new MeshRay.NearestSurface(mesh(new SurfaceMesh(CUBE, 1.0), -1, 3));
        assertTrue(round.inside(0.5, 0.5, 0.5, false));
        assertFalse(round.inside(0.05, 0.05, 0.05, true));
        assertFalse(round.inside(1.5, 0.5, 0.5, true));
        assertTrue(new MeshRay.NearestSurface(List.of()).inside(0, 0, 0, true));
    }

    @Test
    void voxelizerFillsTheCellsATriangleCrosses() {
        Set<List<Integer>> cells = new HashSet<>();
        // A flat quad at y = 5.3 over x 5 to 5.5: cells of layer 1 of 4, x ending exactly at cell 1.
        SurfaceVoxelizer.cover(List.of(flat(5, 5.5, 5.3)), 5, 5, 0, 2, 4, (x, y, z) -> cells.add(List.of(x, y, z)));
        assertEquals(Set.of(List.of(0, 1, 0), List.of(0, 1, 1)), cells);
        // On a cell boundary a face only touches, and fills nothing.
        cells.clear();
        SurfaceVoxelizer.cover(List.of(flat(5, 6, 5.25)), 5, 5, 0, 2, 4, (x, y, z) -> cells.add(List.of(x, y, z)));
        assertEquals(Set.of(), cells);

        Vector a = new Vector(3.2, 0, 0), b = new Vector(0, 3.2, 0), c = new Vector(0, 0, 3.2);
        assertFalse(SurfaceVoxelizer.intersects(a, b, c, 0, 0, 0, 1, 1, 1));
        assertTrue(SurfaceVoxelizer.intersects(a.times(0.5), b.times(0.5), c.times(0.5), 0, 0, 0, 1, 1, 1));
        assertFalse(SurfaceVoxelizer.intersects(new Vector(0.2, 0.5, 0.5), new Vector(0.8, 0.5, 0.5), new Vector(0.5, 0.5, 0.5), 0, 0, 0, 1, 1, 1));
    }
}
