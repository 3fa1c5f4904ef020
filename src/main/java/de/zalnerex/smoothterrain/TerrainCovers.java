/*
 * Builds extra cover geometry from terrain quads and passes every result to a caller-supplied
 * consumer instead of returning it. It makes snow caps with side walls, side faces split by slope,
 * flat strips at a fluid height along side faces, and flat tops over the parts of a top face at or
 * below a level. All the horizontal pieces go through flat, which clips them to the source cell's
 * unit X/Z footprint, and then flatRaw, which drops degenerate triangles and fixes winding.
 */
package de.zalnerex.smoothterrain;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.IntToDoubleFunction;

/** Snow, shore and submerged-top covers built from terrain quads. */
final class TerrainCovers {
    /**
     * Side faces are split along the a–c diagonal into triangles abc and acd, and a triangle
     * counts as upward when its normal has positive y. Upward parts are re-emitted with the cell
     * above as their source, and the rest are emitted unchanged. When only one triangle faces up,
     * each half is sent as a quad whose last point repeats its third, so the two halves can
     * differ.
     */
    static void snowySide(SurfaceMesh.Quad q, Consumer<SurfaceMesh.Quad> sink) {
        if (q.axis() == 1) { sink.accept(q); return; }
        boolean first = upward(q.a(), q.b(), q.c()), second = upward(q.a(), q.c(), q.d());
        if (first == second) { sink.accept(first ? snowMaterial(q) : q); return; }
        SurfaceMesh.Quad a = new SurfaceMesh.Quad(q.a(), q.b(), q.c(), q.c(), q.source(), q.axis(), q.sign());
        SurfaceMesh.Quad b = new SurfaceMesh.Quad(q.a(), q.c(), q.d(), q.d(), q.source(), q.axis(), q.sign());
        sink.accept(first ? snowMaterial(a) : a); sink.accept(second ? snowMaterial(b) : b);
    }
    private static boolean upward(SurfaceMesh.Point a, SurfaceMesh.Point b, SurfaceMesh.Point c) {
        // Uses the y component of (b-a)×(c-a), so vertical or degenerate triangles fall under the
        // 1e-12 floor and count as not upward.
        return b.position().minus(a.position()).cross(c.position().minus(a.position())).y() > 1.0E-12;
    }
    private static SurfaceMesh.Quad snowMaterial(SurfaceMesh.Quad q) {
        // Corners, axis and sign stay the same, and only the source cell moves up one in y, so
        // (3,5,7) becomes (3,6,7).
        SurfaceMesh.Cell s = q.source(); return new SurfaceMesh.Quad(q.a(),q.b(),q.c(),q.d(), new SurfaceMesh.Cell(s.x(), s.y()+1, s.z()), q.axis(), q.sign());
    }

    private static SurfaceMesh.Point point(SurfaceMesh.Point p, SurfaceMesh.Vector v) {
        // Keeps the normal and u/v of p, so moved copies still carry the u/v edge markers that
        // snow uses to detect sides.
        return new SurfaceMesh.Point(v, p.normal(), p.u(), p.v());
    }

    /**
     * Only upward top faces get snow, and their four corners are lifted by height into a cap
     * sourced from the cell above. neighbor maps side index 0–3 to that side's snow height, and
     * where that is lower a wall closes the gap: height 0.5 against a neighbour at 0.125 gives a
     * wall 0.375 high.
     */
    static void snow(SurfaceMesh.Quad q, double height, Consumer<SurfaceMesh.Quad> sink,
            IntToDoubleFunction neighbor) {
        if (q.axis() != 1 || q.sign() != 1) return;
        SurfaceMesh.Cell src = q.source();
        SurfaceMesh.Cell snow = new SurfaceMesh.Cell(src.x(), src.y() + 1, src.z());
        SurfaceMesh.Point[] raised = new SurfaceMesh.Point[4];
        for (int i = 0; i < 4; i++)
            raised[i] = point(q.point(i), q.point(i).position().plus(new SurfaceMesh.Vector(0, height, 0)));
        sink.accept(new SurfaceMesh.Quad(raised[0], raised[1], raised[2], raised[3], snow, 1, 1));
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            SurfaceMesh.Point a = q.point(i), b = q.point(j);
            // An edge lies on a cell side only when both ends share u or v at 0 or 1: u=0 gives 0,
            // u=1 gives 1, v=0 gives 2 and v=1 gives 3. Diagonal or interior edges give -1 and get
            // no wall.
            int side = a.u() == 0 && b.u() == 0 ? 0 : a.u() == 1 && b.u() == 1 ? 1
                    : a.v() == 0 && b.v() == 0 ? 2 : a.v() == 1 && b.v() == 1 ? 3 : -1;
            if (side < 0) continue;
            double lower = neighbor.applyAsDouble(side);
            // A neighbour at least as high leaves nothing exposed on this side.
            if (lower >= height) continue;
            SurfaceMesh.Point lowA = point(a, a.position().plus(new SurfaceMesh.Vector(0, lower, 0)));
            SurfaceMesh.Point lowB = point(b, b.position().plus(new SurfaceMesh.Vector(0, lower, 0)));
            // Side wall from the raised edge down to the neighbour's snow height.
            int axis = side < 2 ? 2 : 0, sign = side % 2 == 0 ? -1 : 1;
            // The raised edge runs j to i, the reverse of the cap's order. Side 1, for example,
            // gives axis 2 and sign +1.
            sink.accept(new SurfaceMesh.Quad(raised[j], raised[i], lowA, lowB, snow, axis, sign));
        }
    }

    /**
     * No corner is ever wet, so only edge strips are produced.
     */
    static void shore(SurfaceMesh.Quad q, double fluidHeight, Consumer<SurfaceMesh.Quad> sink) {
        shore(q, fluidHeight, sink, side -> false);
    }

    /**
     * For side faces, it takes each edge whose chosen coordinate (u or v, by axis and sign) is
     * exactly 1 at both ends. It lays a strip at fluidHeight from that edge's X/Z out to the cell
     * boundary on the face's side. On axis-0 faces, wetCorner receives -1 or 1 for a corner at the
     * low or high z end and can add a patch toward that z edge.
     */
    static void shore(SurfaceMesh.Quad q, double fluidHeight, Consumer<SurfaceMesh.Quad> sink,
            IntPredicate wetCorner) {
        if (q.axis() == 1) return;
        SurfaceMesh.Cell src = q.source();
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            SurfaceMesh.Point a = q.point(i), b = q.point(j);
            double ay = q.axis() == 0 ? (q.sign() > 0 ? a.u() : a.v()) : (q.sign() > 0 ? a.v() : a.u());
            double by = q.axis() == 0 ? (q.sign() > 0 ? b.u() : b.v()) : (q.sign() > 0 ? b.v() : b.u());
            if (ay != 1 || by != 1) continue;
            SurfaceMesh.Vector p = a.position(), r = b.position();
            // For axis 0 with source x=5, the boundary is 6 for sign +1 and 5 otherwise.
            double boundary = q.axis() == 0 ? src.x() + (q.sign() > 0 ? 1 : 0)
                    : src.z() + (q.sign() > 0 ? 1 : 0);
            SurfaceMesh.Vector pa = new SurfaceMesh.Vector(q.axis()==0 ? boundary : p.x(),
                    fluidHeight, q.axis()==2 ? boundary : p.z());
            SurfaceMesh.Vector pb = new SurfaceMesh.Vector(q.axis()==0 ? boundary : r.x(),
                    fluidHeight, q.axis()==2 ? boundary : r.z());
            flat(pa, pb, new SurfaceMesh.Vector(r.x(), fluidHeight, r.z()),
                    new SurfaceMesh.Vector(p.x(), fluidHeight, p.z()), q, sink);
            if (q.axis() == 0) for (SurfaceMesh.Point corner : List.of(a, b)) {
                double v = q.sign() > 0 ? corner.v() : corner.u();
                if ((v == 0 || v == 1) && wetCorner.test(v == 0 ? -1 : 1)) {
                    SurfaceMesh.Vector target = corner.position();
                    double z = src.z() + v;
                    flat(new SurfaceMesh.Vector(boundary, fluidHeight, z),
                            new SurfaceMesh.Vector(boundary, fluidHeight, target.z()),
                            new SurfaceMesh.Vector(target.x(), fluidHeight, target.z()),
                            new SurfaceMesh.Vector(target.x(), fluidHeight, z), q, sink);
                }
            }
        }
    }

    /**
     * Each triangle, abc and acd, is clipped to the part with y ≤ height, adding interpolated
     * crossing points, which leaves at most four points; that part is then fan-split and flattened
     * onto height. For example, y values 0, 0 and 2 with height 1 keep both low points plus the
     * two edge midpoints.
     */
    static void submergedTop(SurfaceMesh.Quad q, double height, Consumer<SurfaceMesh.Quad> sink) {
        if (q.axis() != 1 || q.sign()!=1) return;
        for (int partition = 0; partition < 2; partition++) {
            List<SurfaceMesh.Vector> input = partition == 0 ? List.of(q.a().position(), q.b().position(), q.c().position())
                    : List.of(q.a().position(), q.c().position(), q.d().position());
            ArrayList<SurfaceMesh.Vector> out = new ArrayList<>(4);
            SurfaceMesh.Vector previous = input.getLast();
            for (SurfaceMesh.Vector p : input) {
                // The test means one y is at or below height and the other above, so the
                // denominator of t=(height-y0)/(y1-y0) is never zero.
                if ((previous.y()<=height) != (p.y()<=height)) out.add(previous.plus(
                        p.minus(previous).times((height-previous.y())/(p.y()-previous.y()))));
                if (p.y()<=height) out.add(p); previous=p;
            }
            // Each fan triangle goes out as a quad whose last point is repeated.
            for (int i=1;i+1<out.size();i++) {
                SurfaceMesh.Vector a=out.get(0), b=out.get(i), c=out.get(i+1);
                flat(new SurfaceMesh.Vector(a.x(),height,a.z()),new SurfaceMesh.Vector(b.x(),height,b.z()),
                        new SurfaceMesh.Vector(c.x(),height,c.z()),new SurfaceMesh.Vector(c.x(),height,c.z()),q,sink);
            }
        }
    }

    /** Emits a horizontal quad, clipped to the source cube's X/Z footprint when it leaves it. */
    private static void flat(SurfaceMesh.Vector a, SurfaceMesh.Vector b, SurfaceMesh.Vector c, SurfaceMesh.Vector d,
            SurfaceMesh.Quad q, Consumer<SurfaceMesh.Quad> sink) {
        SurfaceMesh.Cell src = q.source();
        if (inside(a,src) && inside(b,src) && inside(c,src) && inside(d,src)) {
            flatRaw(a,b,c,d,q,sink);
            return;
        }
        List<SurfaceMesh.Vector> polygon = List.of(a,b,c,d);
        // Four passes keep x within [src.x, src.x+1] and z within [src.z, src.z+1]. A polygon
        // wholly outside ends up empty and emits nothing.
        polygon = clip(polygon,0,src.x(),true); polygon = clip(polygon,0,src.x()+1,false);
        polygon = clip(polygon,2,src.z(),true); polygon = clip(polygon,2,src.z()+1,false);
        for (int i=1;i+1<polygon.size();i++)
            flatRaw(polygon.getFirst(),polygon.get(i),polygon.get(i+1),polygon.get(i+1),q,sink);
    }
    private static boolean inside(SurfaceMesh.Vector p, SurfaceMesh.Cell src) {
        return p.x()>=src.x()&&p.x()<=src.x()+1&&p.z()>=src.z()&&p.z()<=src.z()+1;
    }
    /**
     * Keeps points on the side of boundary chosen by above, with points on the line counted as
     * kept. On each edge that changes side it inserts the crossing at t=old/(old-value).
     */
    private static List<SurfaceMesh.Vector> clip(List<SurfaceMesh.Vector> input,int axis,double boundary,boolean above) {
        if (input.isEmpty()) return input; ArrayList<SurfaceMesh.Vector> output=new ArrayList<>();
        SurfaceMesh.Vector previous=input.getLast(); double old=(axis==0?previous.x():previous.z())-boundary;
        for (SurfaceMesh.Vector point:input) {
            double value=(axis==0?point.x():point.z())-boundary;
            boolean before=above?old>=0:old<=0, after=above?value>=0:value<=0;
            if (before!=after) output.add(previous.plus(point.minus(previous).times(old/(old-value))));
            if (after) output.add(point); previous=point; old=value;
        }
        return output;
    }

    private static void flatRaw(SurfaceMesh.Vector a, SurfaceMesh.Vector b, SurfaceMesh.Vector c, SurfaceMesh.Vector d,
            SurfaceMesh.Quad q, Consumer<SurfaceMesh.Quad> sink) {
        // Skip degenerate triangles.
        double cross = b.minus(a).cross(c.minus(a)).y();
        if (Math.abs(cross) < 1.0E-12) return;
        // Swapping b and d reverses the winding, so a,b,c,c becomes a,c,c,b. Every emitted face
        // then has a positive y cross product to match the up normal.
        if (cross < 0) { SurfaceMesh.Vector swap = b; b = d; d = swap; }
        SurfaceMesh.Vector normal = new SurfaceMesh.Vector(0,1,0);
        // The texture coordinates are zero and axis and sign are fixed at 1, 1.
        sink.accept(new SurfaceMesh.Quad(new SurfaceMesh.Point(a,normal,0,0),new SurfaceMesh.Point(b,normal,0,0),
                new SurfaceMesh.Point(c,normal,0,0),new SurfaceMesh.Point(d,normal,0,0),q.source(),1,1));
    }
}
