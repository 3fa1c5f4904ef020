/*
 * Draws the selection outline of a smoothed block from the edges of its rounded mesh instead of
 * its box. submit checks that the block under the cursor is smoothed, gets its edges from outline
 * and submits each edge as a line segment placed relative to the block position. The edges are
 * kept in static fields for one block at a time, keyed by position, world, local revision, filter
 * revision and rounding, and rebuilt only when one of these changes.
 */
package de.zalnerex.smoothterrain;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/** Block-selection outline with box selection replaced by the real rounded stroke. */
public final class TerrainSelection {

  /**
   * direction is derived from a and b, so two edges with the same endpoints compare equal and
   * merge under one map key.
   */
  private record Edge(SurfaceMesh.Vector a, SurfaceMesh.Vector b, SurfaceMesh.Vector direction) {
    Edge(SurfaceMesh.Vector a, SurfaceMesh.Vector b) {
      this(a, b, b.minus(a).unit());
    }
  }

  /**
   * Cache key and result for the single outline kept. The initial -1 values and the null position
   * never match a real request, so the first call always builds.
   */
  private static BlockPos cachedPos;
  private static WeakReference<Object> cachedWorld = new WeakReference<>(null);
  private static long cachedRevision = -1;
  private static long cachedConfigRevision = -1;
  private static double cachedRounding = -1;
  private static List<Edge> outline = List.of();

  /**
   * Returns false without submitting anything when there is no level, smoothing is off or the
   * block is not smoothed. Returns true after submitting the rounded outline.
   */
  public static boolean submit(
    PoseStack pose,
    SubmitNodeCollector collector,
    RenderType type,
    BlockPos pos,
    int color,
    float width
  ) {
    var world = Minecraft.getInstance().level;
    if (
      world == null ||
      !TerrainConfig.enabled ||
      TerrainConfig.rounding == 0 ||
      !TerrainConfig.smooth(world.getBlockState(pos))
    ) return false;
    // The lambda captures this list, so a later rebuild of the cache cannot change what this
    // submission draws.
    var snapshot = outline(world, pos);
    collector.submitCustomGeometry(pose, type, (matrix, vertices) -> {
      for (Edge edge : snapshot) {
        var direction = edge.direction;
        for (int i = 0; i < 2; i++) {
          var p = i == 0 ? edge.a : edge.b;
          // Each edge is written as two vertices offset from the block position. Both vertices
          // carry the edge direction as their normal and the given line width.
          vertices
            .addVertex(matrix, (float) (p.x() - pos.getX()), (float) (p.y() - pos.getY()), (float) (p.z() - pos.getZ()))
            .setColor(color)
            .setNormal(matrix, (float) direction.x(), (float) direction.y(), (float) direction.z())
            .setLineWidth(width);
        }
      }
    });
    return true;
  }

  /**
   * Outline of the block's smoothed faces: edges used by only one face form the
   * boundary, edges shared by two faces are interior. Falls back to all edges
   * when no boundary edge remains.
   */
  static List<Edge> outline(BlockGetter world, BlockPos pos) {
    try (var scope = TerrainConfig.openBake()) {
      return outlineScoped(world, pos);
    }
  }

  /**
   * Rebuilds only when the position, world, local revision, filter revision or rounding differs
   * from the cached key.
   */
  private static List<Edge> outlineScoped(BlockGetter world, BlockPos pos) {
    long revision = TerrainCollision.localRevision(world, pos);
    long configRevision = TerrainConfig.bakeFilterRevision();
    if (
      !pos.equals(cachedPos) ||
      world != cachedWorld.get() ||
      revision != cachedRevision ||
      configRevision != cachedConfigRevision ||
      cachedRounding != TerrainConfig.bakeRounding()
    ) {
      var edges = new LinkedHashMap<Edge, Integer>();
      var sample = new BlockPos.MutableBlockPos();
      // The target block's render group selects which neighbours count as volume and anchor. The
      // last mesh argument is true except for group 1.
      int group = TerrainConfig.renderGroup(world.getBlockState(pos));
      new SurfaceMesh(
        (x, y, z) -> TerrainConfig.renderVolume(world.getBlockState(sample.set(x, y, z)), group),
        TerrainConfig.bakeRounding(),
        (x, y, z) -> TerrainConfig.renderAnchor(world.getBlockState(sample.set(x, y, z)), group),
        group != 1
      ).generateBox(
        pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1, 2, 2, 2,
        source -> source.x() == pos.getX() && source.y() == pos.getY() && source.z() == pos.getZ(),
        q -> {
          var pts = q.points();
          for (int i = 0; i < 4; i++) {
            var a = pts[i].position();
            var b = pts[(i + 1) % 4].position();
            // Orders the endpoints lexicographically, so an edge that two adjacent faces traverse
            // in opposite directions becomes one key with count 2.
            var edge = compare(a, b) <= 0 ? new Edge(a, b) : new Edge(b, a);
            edges.merge(edge, 1, Integer::sum);
          }
        }
      );
      // An edge counted once belongs to a single face and lies on the boundary.
      outline =
        edges.entrySet().stream().filter(e -> e.getValue() == 1).map(Map.Entry::getKey).toList();
      if (outline.isEmpty()) outline = List.copyOf(edges.keySet());
      cachedPos = pos.immutable();
      cachedWorld = new WeakReference<>(world);
      cachedRevision = revision;
      cachedConfigRevision = configRevision;
      cachedRounding = TerrainConfig.bakeRounding();
    }
    return outline;
  }

  /**
   * Lexicographic order on x, then y, then z, using Double.compare.
   */
  private static int compare(SurfaceMesh.Vector a, SurfaceMesh.Vector b) {
    int x = Double.compare(a.x(), b.x());
    if (x != 0) return x;
    int y = Double.compare(a.y(), b.y());
    return y != 0 ? y : Double.compare(a.z(), b.z());
  }
}
