/*
 * Splits mesh quads into pieces that each lie within one block cell of their dominant projection
 * plane, and gives texture coordinates in the range 0 to 1 inside that cell. emit picks the plane
 * from the face normal. It passes the face on whole when it fits one cell. Otherwise it clips each
 * of its two triangles to every covered cell with clip and passes the resulting pieces to the
 * Sink. s and t then map a point to coordinates within the cell that the Sink received.
 */
package de.zalnerex.smoothterrain;

import java.util.ArrayList;
import java.util.List;

/** Splits faces along the block boundaries of their dominant projection plane. */
public final class WorldUV {

  @FunctionalInterface
  public interface Sink {
    /** Receives a face piece, its projection axis and the block cell it lies in. */
    void accept(SurfaceMesh.Quad face, int axis, int cellU, int cellV);
  }

  private static double component(SurfaceMesh.Vector p, int axis) {
    return axis == 0 ? p.x() : axis == 1 ? p.y() : p.z();
  }

  /**
   * Mirrors the mapping by sign: on a positive face s follows the first in-plane axis, on a
   * negative face the second. For example, with axis 1 and a positive sign, s = z − cellU. Results
   * are clamped to 0..1.
   */
  public static double s(SurfaceMesh.Vector p, int axis, int sign, int cellU, int cellV) {
    return Math.clamp(sign > 0 ? component(p, (axis + 1) % 3) - cellU : component(p, (axis + 2) % 3) - cellV, 0, 1);
  }

  public static double t(SurfaceMesh.Vector p, int axis, int sign, int cellU, int cellV) {
    return Math.clamp(sign > 0 ? component(p, (axis + 2) % 3) - cellV : component(p, (axis + 1) % 3) - cellU, 0, 1);
  }

  public static void emit(SurfaceMesh.Quad face, Sink sink) {
    var pa = face.a().position();
    var pb = face.b().position();
    var pc = face.c().position();
    var pd = face.d().position();
    double x1 = pb.x() - pa.x(), y1 = pb.y() - pa.y(), z1 = pb.z() - pa.z();
    double x2 = pc.x() - pa.x(), y2 = pc.y() - pa.y(), z2 = pc.z() - pa.z();
    double x3 = pd.x() - pa.x(), y3 = pd.y() - pa.y(), z3 = pd.z() - pa.z();
    // Component magnitudes of the summed triangle normals (b−a)×(c−a) + (c−a)×(d−a), which is
    // twice the quad's area vector.
    double nx = Math.abs(y1 * z2 - z1 * y2 + y2 * z3 - z2 * y3);
    double ny = Math.abs(z1 * x2 - x1 * z2 + z2 * x3 - x2 * z3);
    double nz = Math.abs(x1 * y2 - y1 * x2 + x2 * y3 - y2 * x3);
    int axis = face.axis();
    // Starts from the face's own axis; another axis takes over only if it is larger by more than
    // 1e-9, so ties keep the face axis.
    double max = axis == 0 ? nx : axis == 1 ? ny : nz;
    if (nx > max + 1.0E-9) { axis = 0; max = nx; }
    if (ny > max + 1.0E-9) { axis = 1; max = ny; }
    if (nz > max + 1.0E-9) axis = 2;

    int u = (axis + 1) % 3, v = (axis + 2) % 3;
    double minA = Double.POSITIVE_INFINITY, maxA = Double.NEGATIVE_INFINITY;
    double minB = minA, maxB = maxA;
    for (int i = 0; i < 4; i++) {
      var p = face.point(i).position();
      double a = component(p, u), b = component(p, v);
      minA = Math.min(minA, a); maxA = Math.max(maxA, a);
      minB = Math.min(minB, b); maxB = Math.max(maxB, b);
    }
    // The epsilons stop a coordinate lying exactly on a boundary from adding a cell. For example,
    // maxA 3.0 gives hiA 2.
    int loA = (int) Math.floor(minA + 1.0E-9);
    int hiA = (int) Math.floor(maxA - 1.0E-9);
    int loB = (int) Math.floor(minB + 1.0E-9);
    int hiB = (int) Math.floor(maxB - 1.0E-9);
    // A face with no extent across the plane, such as minA = maxA = 3.0 (loA 3, hiA 2), produces
    // nothing.
    if (hiA < loA || hiB < loB) return;
    if (loA == hiA && loB == hiB) {
      sink.accept(face, axis, loA, loB);
      return;
    }

    // Splits the quad as a-b-c and a-c-d, and clips each triangle to each cell in the covered
    // range.
    for (int triangle = 0; triangle < 2; triangle++) {
      var input = triangle == 0
        ? List.of(face.a(), face.b(), face.c())
        : List.of(face.a(), face.c(), face.d());
      for (int a = loA; a <= hiA; a++) for (int b = loB; b <= hiB; b++) {
        var polygon = clip(input, u, a, true);
        polygon = clip(polygon, u, a + 1, false);
        polygon = clip(polygon, v, b, true);
        polygon = clip(polygon, v, b + 1, false);
        if (polygon.size() < 3) continue;
        // Fans the clipped polygon from its first point. Two consecutive non-degenerate triangles
        // merge into one quad; otherwise the third point is repeated as the fourth.
        for (int i = 1; i < polygon.size() - 1; i++) {
          var p = polygon.get(0);
          var q = polygon.get(i);
          var r = polygon.get(i + 1);
          var cross = q.position().minus(p.position()).cross(r.position().minus(p.position()));
          if (cross.dot(cross) < 1.0E-20) continue;
          var fourth = r;
          if (i + 2 < polygon.size()) {
            var next = polygon.get(i + 2);
            var nextCross = r.position().minus(p.position()).cross(next.position().minus(p.position()));
            if (nextCross.dot(nextCross) >= 1.0E-20) { fourth = next; i++; }
          }
          // Pieces keep the original source, axis and sign; the Sink also receives the projection
          // axis and the cell.
          sink.accept(new SurfaceMesh.Quad(p, q, r, fourth, face.source(), face.axis(), face.sign()), axis, a, b);
        }
      }
    }
  }

  /**
   * Clips a polygon to one side of an axis-aligned plane, with points on the plane counting as
   * inside. A polygon wholly inside is returned as is, and one wholly outside comes back empty.
   */
  private static List<SurfaceMesh.Point> clip(List<SurfaceMesh.Point> input, int axis, double boundary, boolean above) {
    if (input.isEmpty()) return input;
    List<SurfaceMesh.Point> out = null;
    var previous = input.getLast();
    double old = component(previous.position(), axis) - boundary;
    boolean inside = above ? old >= 0 : old <= 0;
    for (int i = 0; i < input.size(); i++) {
      var point = input.get(i);
      double distance = component(point.position(), axis) - boundary;
      boolean current = above ? distance >= 0 : distance <= 0;
      if (inside != current) {
        if (out == null) {
          out = new ArrayList<>(input.size() + 1);
          // At the first crossing every earlier point was on the same side as the starting state,
          // so they are copied only if that side is inside.
          if (inside) for (int j = 0; j < i; j++) out.add(input.get(j));
        }
        // Fraction of the way from the previous point to this one where the plane is crossed. For
        // example, old 0.4 and distance −0.6 give 0.4. The normal is interpolated the same way and
        // rescaled to unit length.
        double weight = old / (old - distance);
        out.add(new SurfaceMesh.Point(
          previous.position().plus(point.position().minus(previous.position()).times(weight)),
          previous.normal().plus(point.normal().minus(previous.normal()).times(weight)).unit(),
          0,
          0
        ));
      }
      if (current && out != null) out.add(point);
      previous = point;
      old = distance;
      inside = current;
    }
    return out != null ? out : inside ? input : List.of();
  }
}
