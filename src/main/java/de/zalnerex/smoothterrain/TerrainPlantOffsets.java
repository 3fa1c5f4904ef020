/*
 * Works out a vertical offset for vegetation rooted on smoothed ground so that plants sit on the
 * rounded surface rather than the flat block top. State lives in a per-thread Bake. start, enclose
 * or prepare install a fresh Bake, and collect records plants and replaceable snow. finish meshes
 * the ground cells whose height is still unknown and sends each face to accept. offset,
 * replacesSnow and enclosed then read the result. Scope saves and restores an outer Bake so nested
 * work leaves it untouched, while begin and end simply clear the current one.
 */
package de.zalnerex.smoothterrain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Translates rooted vegetation onto the smoothed surface of its ground block. */
public final class TerrainPlantOffsets {

  /**
   * Block lookup by coordinates, so the same code can read from any source of states.
   */
  @FunctionalInterface
  interface States {
    BlockState get(int x, int y, int z);
  }

  /**
   * One rooted plant. root is the ground block, x and z are the horizontal point where the surface
   * is sampled, and height stays NaN until an upward face covers that point.
   */
  private static final class Plant {

    final BlockPos root;
    final double x, z;
    double height = Double.NaN;

    Plant(BlockPos root, BlockState state) {
      this.root = root;
      // The offset is taken at the plant's bottom block, the one above the root, and shifts the
      // sample point away from the block centre.
      var offset = state.getOffset(root.above());
      x = root.getX() + 0.5 + offset.x;
      z = root.getZ() + 0.5 + offset.z;
    }
  }

  private static final class Bake {

    boolean enclosed;
    /**
     * Keyed by ground cell, so both halves of a double plant share one Plant and one height.
     */
    final Map<SurfaceMesh.Cell, Plant> roots = new HashMap<>();
    /**
     * Keyed by the packed position of every plant block, and looked up by offset.
     */
    final Map<Long, Plant> plants = new HashMap<>();
    final Set<Long> snow = new HashSet<>();
  }

  private static final ThreadLocal<Bake> ACTIVE = new ThreadLocal<>();

  public static final class Scope implements AutoCloseable {

    private final Bake previous;
    private boolean closed;

    private Scope(Bake previous) {
      this.previous = previous;
    }

    @Override
    public void close() {
      // Closing twice does nothing, so the previous bake is restored only once.
      if (closed) return;
      closed = true;
      if (previous == null) ACTIVE.remove();
      else ACTIVE.set(previous);
    }
  }

  /**
   * Captures the current bake and then clears it, so code inside the scope sees no bake until it
   * starts one. close puts the captured bake back.
   */
  public static Scope openScope() {
    Scope scope = new Scope(ACTIVE.get());
    ACTIVE.remove();
    return scope;
  }

  public static void begin() {
    ACTIVE.remove();
  }

  public static void end() {
    ACTIVE.remove();
  }

  public static boolean enclosed() {
    var bake = ACTIVE.get();
    return bake != null && bake.enclosed;
  }

  public static boolean replacesSnow(BlockPos pos) {
    var bake = ACTIVE.get();
    return bake != null && bake.snow.contains(pos.asLong());
  }

  static void enclose() {
    var bake = new Bake();
    bake.enclosed = true;
    ACTIVE.set(bake);
  }

  static void start() {
    ACTIVE.set(new Bake());
  }

  /**
   * Installs a fresh bake, then feeds all 16×16×16 cells of the section to collect, with x varying
   * fastest.
   */
  static void prepare(SectionPos section, States states) {
    start();
    var base = section.origin();
    for (int z = 0; z < 16; z++) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
      var state = states.get(base.getX() + x, base.getY() + y, base.getZ() + z);
      collect(base.getX() + x, base.getY() + y, base.getZ() + z, state, states);
    }
  }

  static void collect(int x, int y, int z, BlockState state, States states) {
    // Snow layers short of a full block on smooth support are only recorded for replacement and are
    // never offset as plants.
    if (state.getBlock() instanceof SnowLayerBlock && smoothSnow(state, states.get(x, y - 1, z))) {
      // The snow position is recorded only while a bake is active, but the method returns either
      // way.
      var bake = ACTIVE.get();
      if (bake != null) bake.snow.add(BlockPos.asLong(x, y, z));
      return;
    }
    // Only vegetation that holds no fluid and is not ignored can be offset.
    if (
      !(state.getBlock() instanceof VegetationBlock) ||
      !state.getFluidState().isEmpty() ||
      TerrainConfig.ignored(state)
    ) return;
    var bake = ACTIVE.get();
    if (bake == null) return;
    var pos = new BlockPos(x, y, z);
    // An upper half is rooted two blocks down. For example, an upper half at y=65 has its bottom
    // at 64 and its root at 63.
    var bottom = state.getBlock() instanceof DoublePlantBlock && state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER
      ? pos.below()
      : pos;
    var root = bottom.below();
    var ground = states.get(root.getX(), root.getY(), root.getZ());
    // Plants on ground that is not smoothed, or that is in a render group other than 0, keep no
    // offset.
    if (!TerrainConfig.smooth(ground) || TerrainConfig.renderGroup(ground) != 0) return;
    var key = new SurfaceMesh.Cell(root.getX(), root.getY(), root.getZ());
    // The Plant is built from the bottom block's state, so both halves use the same sample point.
    var plant = bake.roots.computeIfAbsent(key, k -> new Plant(root, states.get(bottom.getX(), bottom.getY(), bottom.getZ())));
    bake.plants.put(pos.asLong(), plant);
  }

  static boolean smoothSnow(BlockState state, BlockState support) {
    return state.getBlock() instanceof SnowLayerBlock &&
      !state.isSolidRender() &&
      TerrainConfig.appearance().snow() &&
      !TerrainConfig.ignored(state) &&
      TerrainConfig.smooth(support);
  }

  static void accept(SurfaceMesh.Quad face) {
    var bake = ACTIVE.get();
    // Only upward faces (axis 1, positive sign) whose source is a recorded root can set a height.
    if (bake == null || bake.roots.isEmpty() || face.axis() != 1 || face.sign() < 0) return;
    var plant = bake.roots.get(face.source());
    if (plant == null) return;
    double h = MeshRay.height(face, plant.x, plant.z);
    // Accepts heights between root y + 0.5 and root y + 1.5. For example, a root at y=63 accepts
    // 63.5 to 64.5. The highest accepted face wins.
    if (!Double.isFinite(h) || h < plant.root.getY() + 0.5 || h > plant.root.getY() + 1.5) return;
    plant.height = Double.isNaN(plant.height) ? h : Math.max(h, plant.height);
  }

  /**
   * Gathers the bounding box of roots that still have no height, and meshes that box only when at
   * least one such root exists.
   */
  static void finish(States states) {
    var bake = ACTIVE.get();
    if (bake == null) return;
    int minX = Integer.MAX_VALUE,
      minY = minX,
      minZ = minX,
      maxX = Integer.MIN_VALUE,
      maxY = maxX,
      maxZ = maxX;
    for (Plant plant : bake.roots.values()) if (Double.isNaN(plant.height)) {
      var p = plant.root;
      minX = Math.min(minX, p.getX());
      minY = Math.min(minY, p.getY());
      minZ = Math.min(minZ, p.getZ());
      maxX = Math.max(maxX, p.getX());
      maxY = Math.max(maxY, p.getY());
      maxZ = Math.max(maxZ, p.getZ());
    }
    // The maximum is still MIN_VALUE only when no root is unresolved.
    if (maxX == Integer.MIN_VALUE) return;
    // The box starts one block below the minimum corner and spans the range plus two. Only faces
    // whose source is a recorded root are kept and passed to accept.
    new SurfaceMesh(
      (x, y, z) -> TerrainConfig.renderVolume(states.get(x, y, z), 0),
      TerrainConfig.bakeRounding(),
      (x, y, z) -> TerrainConfig.renderAnchor(states.get(x, y, z), 0),
      true
    ).generateBox(minX - 1, minY - 1, minZ - 1, maxX - minX + 2, maxY - minY + 2, maxZ - minZ + 2, 2, bake.roots::containsKey, TerrainPlantOffsets::accept);
  }

  /**
   * Result is relative to the flat top of the root at root y + 1. For example, a root at y=63 with
   * height 63.75 gives -0.25, and accepted heights keep it between -0.5 and 0.5. Returns 0 when
   * there is no bake, the position is not a plant, or no height was found.
   */
  public static double offset(BlockPos pos) {
    var bake = ACTIVE.get();
    var plant = bake == null ? null : bake.plants.get(pos.asLong());
    return plant == null || Double.isNaN(plant.height) ? 0 : plant.height - plant.root.getY() - 1;
  }
}
