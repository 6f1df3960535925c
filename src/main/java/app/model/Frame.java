package app.model;

import java.util.List;
import java.util.Vector;

public class Frame extends Container {
    public List<Integer> frameIds;
    public int frameCount;
    public float frameRate;
    public int sequence;
    public Vector<Transform> transforms;
    public boolean animated;

    /**
     * New frames are not animated, with zero frameRate and frameCount; frameIds and transforms stay null.
     */
    public Frame() {
        this.frameCount = 0;
        this.frameRate = 0.0f;
        this.animated = false;
    }
}
