package app.model;

import java.util.List;
import java.util.Vector;

public class Frame extends Container {
    public List<Integer> frameIds;
    public int duration;
    public float opacity;
    public int sequence;
    public Vector<Transform> transforms;
    public boolean visible;

    /**
     * New frames are invisible, with zero opacity and duration; frameIds and transforms stay null.
     */
    public Frame() {
        this.duration = 0;
        this.opacity = 0.0f;
        this.visible = false;
    }
}
