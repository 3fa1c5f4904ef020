// Stand-in for Blaze3D's PoseStack: a stack of transforms; the stand-in keeps translations only.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    public record Pose(float x, float y, float z) {}

    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(0, 0, 0)); }

    public Pose last() { return poses.peek(); }

    public void translate(float x, float y, float z) {
        Pose top = poses.pop();
        poses.push(new Pose(top.x() + x, top.y() + y, top.z() + z));
    }
}
