package app.model;

public class Transform {
    public double alpha;
    public boolean enabled;
    public boolean flipped;
    public boolean locked;
    public float[] matrix;
    public int order;
    public String x1;
    public String x2;
    public String x3;
    public String x4;
    public String x5;
    public String x6;

    /**
     * Empty strings read as zero in buildMatrix; matrix stays null until first built.
     */
    public Transform() {
        this.x1 = "";
        this.x4 = "";
        this.x2 = "";
        this.x5 = "";
        this.x3 = "";
        this.x6 = "";
        this.alpha = 0.0;
        this.enabled = true;
    }

    // Builds a 3x3 affine matrix in row-major order, last row fixed to 0 0 1
    public float[] buildMatrix() {
        // Built once and cached, so later edits to x1..x6 are not reflected. Non-numeric text
        // throws NumberFormatException.
        if (this.matrix == null) {
            this.matrix = new float[9];
            // Example: x1="2", x5="3", x3="10" and the rest empty give [2,0,10, 0,3,0, 0,0,1].
            this.matrix[0] = this.x1.equals("") ? 0.0f : Float.valueOf(this.x1).floatValue();
            this.matrix[1] = this.x2.equals("") ? 0.0f : Float.valueOf(this.x2).floatValue();
            this.matrix[2] = this.x3.equals("") ? 0.0f : Float.valueOf(this.x3).floatValue();
            this.matrix[3] = this.x4.equals("") ? 0.0f : Float.valueOf(this.x4).floatValue();
            this.matrix[4] = this.x5.equals("") ? 0.0f : Float.valueOf(this.x5).floatValue();
            this.matrix[5] = this.x6.equals("") ? 0.0f : Float.valueOf(this.x6).floatValue();
            this.matrix[6] = 0.0f;
            this.matrix[7] = 0.0f;
            this.matrix[8] = 1.0f;
        }
        return this.matrix;
    }
}
