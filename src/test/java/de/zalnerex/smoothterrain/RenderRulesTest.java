/*
 * Exercises the geometry and bookkeeping that section rendering relies on, using small hand-built
 * quads. It covers WorldUV cutting faces into per-block pieces and computing in-block texture
 * coordinates, FaceUV choosing corners by position, TerrainCovers clipping water tops and shore
 * strips to their block, and RenderResources closing what it tracks exactly once. The helpers at
 * the end build quads with an upward normal and corner coordinates (0,0), (0,1), (1,1), (1,0).
 * area sums the two triangles' cross products, so summed piece areas show that nothing was lost or
 * doubled.
 */
package de.zalnerex.smoothterrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Rules that section rendering rests on. */
class RenderRulesTest {
    private static final SurfaceMesh.Vector UP = new SurfaceMesh.Vector(0, 1, 0);

    @Test
    void worldUVCutsFacesAtBlockBorders() {
        // Labelled a side but lying flat: projected from above, cut at x = 1.
        List<SurfaceMesh.Quad> pieces = new ArrayList<>();
        List<List<Integer>> cells = new ArrayList<>();
        // The callback gets each piece with its projection axis and two block coordinates; every
        // point's x lying in [w, w + 1] shows that w is the block index along x here.
        WorldUV.emit(quad(0, 0, v(0, 1, 0), v(0, 1, 1), v(2, 1, 1), v(2, 1, 0)), (piece, axis, u, w) -> {
            pieces.add(piece);
            cells.add(List.of(axis, u, w));
            for (SurfaceMesh.Point p : piece.points()) assertTrue(p.position().x() >= w && p.position().x() <= w + 1);
        });
        // Axis 1 means both pieces were projected along y despite the axis-0 label, and w values
        // of 0 and 1 are the two blocks the face spans from x = 0 to 2.
        assertEquals(Set.of(List.of(1, 0, 0), List.of(1, 0, 1)), Set.copyOf(cells));
        // Two unit pieces add up to the face's area of 2, so the cut neither drops nor overlaps
        // anything.
        assertEquals(2.0, pieces.stream().mapToDouble(RenderRulesTest::area).sum(), 1.0E-9);
        // A face inside one block passes whole; one without extent yields nothing.
        SurfaceMesh.Quad small = quad(1, 1, v(0.2, 1, 0.2), v(0.2, 1, 0.8), v(0.8, 1, 0.8), v(0.8, 1, 0.2));
        List<SurfaceMesh.Quad> whole = new ArrayList<>();
        WorldUV.emit(small, (piece, axis, u, w) -> whole.add(piece));
        assertEquals(List.of(small), whole);
        // All four corners lie on the line z = 0, giving zero area, so the callback must never
        // run.
        WorldUV.emit(quad(1, 1, v(0, 1, 0), v(0, 1, 0), v(1, 1, 0), v(1, 1, 0)), (piece, axis, u, w) -> fail());
        // Texture coordinates within the block, clamped; a back face swaps them.
        SurfaceMesh.Vector p = v(3.25, 1, 5.75);
        // Worked example: p lies in block x = 3, z = 5, so s is 5.75 - 5 = 0.75 and t is 3.25 - 3
        // = 0.25. The back face gives 1 - 0.75 = 0.25, and with block z = 6 the offset of -0.25 is
        // clamped to 0.
        assertEquals(0.75, WorldUV.s(p, 1, 1, 5, 3));
        assertEquals(0.25, WorldUV.t(p, 1, 1, 5, 3));
        assertEquals(0.25, WorldUV.s(p, 1, -1, 5, 3));
        assertEquals(0.0, WorldUV.s(p, 1, 1, 6, 3));
    }

    @Test
    void faceUVMapsCornersByPosition() {
        // On a top face A is z and B is x; a bottom face swaps them; sides use y, z and x, y.
        assertEquals(0, FaceUV.corner(0, 1, 0, 1, 1));
        // With A and B read from the point as described above, corners 0 to 3 run (A,B) = (0,0),
        // (1,0), (1,1), (0,1). The bottom call has x = 0 and z = 1, swapped to A = 0, B = 1, which
        // gives 3.
        assertEquals(1, FaceUV.corner(0, 1, 1, 1, 1));
        assertEquals(2, FaceUV.corner(1, 1, 1, 1, 1));
        assertEquals(3, FaceUV.corner(1, 1, 0, 1, 1));
        assertEquals(3, FaceUV.corner(0, 0, 1, 1, -1));
        assertEquals(1, FaceUV.corner(1, 1, 0, 0, 1));
        assertEquals(1, FaceUV.corner(1, 0, 0, 2, 1));
        FaceUV uv = new FaceUV();
        // Corners 0 to 3 get the unit square's coordinates, so u at corner 1's position is 1 and
        // at the centre it is halfway, 0.5.
        uv.set(0, 0, 0);
        uv.set(1, 1, 0);
        uv.set(2, 1, 1);
        uv.set(3, 0, 1);
        assertEquals(1.0F, uv.u(1, 0));
        assertEquals(0.5F, uv.u(0.5, 0.5));
    }

    @Test
    void coversClipToTheirBlock() {
        // A top sloping from 0.5 to 1.5 is covered only where it lies under the water at 1.
        List<SurfaceMesh.Quad> covers = new ArrayList<>();
        // The top rises from y = 0.5 at x = 0 to 1.5 at x = 1, so it lies under the water level of
        // 1 only for x up to 0.5, giving a flat cover of 0.5 by 1.
        TerrainCovers.submergedTop(quad(1, 1, v(0, 0.5, 0), v(0, 0.5, 1), v(1, 1.5, 1), v(1, 1.5, 0)), 1.0, covers::add);
        assertEquals(0.5, covers.stream().mapToDouble(RenderRulesTest::area).sum(), 1.0E-9);
        for (SurfaceMesh.Quad cover : covers) {
            assertTrue(area(cover) > 0);
            for (SurfaceMesh.Point p : cover.points()) assertTrue(p.position().y() == 1.0 && p.position().x() <= 0.5 + 1.0E-9);
        }
        // A side face on axis 0 gives no submerged top cover.
        TerrainCovers.submergedTop(quad(0, 1, v(0, 0, 0), v(0, 1, 0), v(0, 1, 1), v(0, 0, 1)), 1.0, q -> fail());

        // The shore strip from a side bulging past z = 0 is cut back to the block and faces up.
        covers.clear();
        SurfaceMesh.Quad side = new SurfaceMesh.Quad(point(0.8, 1, -0.2, 1, 0), point(0.8, 1, 1, 1, 1),
                point(1, 0, 1, 0, 1), point(1, 0, -0.2, 0, 0), new SurfaceMesh.Cell(0, 0, 0), 0, 1);
        // The strip spans the side's x range of 0.8 to 1 at level 0.9. Clipping z from -0.2..1 to
        // 0..1 leaves 0.2 by 1, the expected area of 0.2.
        TerrainCovers.shore(side, 0.9, covers::add);
        assertEquals(0.2, covers.stream().mapToDouble(RenderRulesTest::area).sum(), 1.0E-9);
        for (SurfaceMesh.Quad cover : covers) {
            assertTrue(area(cover) > 0);
            for (SurfaceMesh.Point p : cover.points())
                assertTrue(p.position().y() == 0.9 && p.position().z() >= 0 && p.position().x() >= 0.8 - 1.0E-9);
        }
    }

    @Test
    void resourcesCloseOnceUnlessCommitted() {
        Resource handedOn = new Resource(null);
        RenderResources committed = new RenderResources();
        committed.track(handedOn);
        committed.commit();
        committed.close();
        // After commit, close does not close the tracked resource.
        assertEquals(0, handedOn.closes);
        // Tracking after the commit closes the late resource, its own failure suppressed.
        Resource late = new Resource(new RuntimeException("late"));
        // A resource tracked after commit is closed at once and rejected with an
        // IllegalStateException that carries its close failure as suppressed; a second commit is
        // also rejected.
        IllegalStateException rejected = assertThrows(IllegalStateException.class, () -> committed.track(late));
        assertEquals(1, late.closes);
        assertArrayEquals(new Throwable[] {late.failure}, rejected.getSuppressed());
        assertThrows(IllegalStateException.class, committed::commit);

        RenderResources dropped = new RenderResources();
        assertNull(dropped.track(null));
        Resource first = dropped.track(new Resource(new RuntimeException("first")));
        Resource second = dropped.track(new Resource(new RuntimeException("second")));
        // Close closes every tracked resource even when one throws. The first resource's failure
        // becomes the cause, the second's is suppressed onto it, and a repeat close closes nothing
        // again.
        IllegalStateException failed = assertThrows(IllegalStateException.class, dropped::close);
        dropped.close();
        assertEquals(1, first.closes);
        assertEquals(1, second.closes);
        assertSame(first.failure, failed.getCause());
        assertArrayEquals(new Throwable[] {second.failure}, first.failure.getSuppressed());
    }

    private static final class Resource implements AutoCloseable {
        final RuntimeException failure;
        int closes;

        Resource(RuntimeException failure) { this.failure = failure; }

        @Override
        public void close() {
            closes++;
            if (failure != null) throw failure;
        }
    }

    private static SurfaceMesh.Vector v(double x, double y, double z) { return new SurfaceMesh.Vector(x, y, z); }

    private static SurfaceMesh.Point point(double x, double y, double z, double u, double w) {
        return new SurfaceMesh.Point(v(x, y, z), UP, u, w);
    }

    private static SurfaceMesh.Quad quad(int axis, int sign, SurfaceMesh.Vector a, SurfaceMesh.Vector b, SurfaceMesh.Vector c, SurfaceMesh.Vector d) {
        return new SurfaceMesh.Quad(new SurfaceMesh.Point(a, UP, 0, 0), new SurfaceMesh.Point(b, UP, 0, 1),
                new SurfaceMesh.Point(c, UP, 1, 1), new SurfaceMesh.Point(d, UP, 1, 0), new SurfaceMesh.Cell(0, 0, 0), axis, sign);
    }

    /** The quad's area seen from above, as its two triangles; negative when it faces down. */
    private static double area(SurfaceMesh.Quad q) {
        SurfaceMesh.Vector a = q.a().position();
        return (q.b().position().minus(a).cross(q.c().position().minus(a)).y()
                + q.c().position().minus(a).cross(q.d().position().minus(a)).y()) / 2;
    }
}
