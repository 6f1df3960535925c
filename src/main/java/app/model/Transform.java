package app.model;

public class Transform {
    public double alpha;
    public boolean hidden;
    public boolean hasMatrix;
    public boolean hasAlpha;
    public float[] matrix;
    public int order;
    public String a;
    public String c;
    public String tx;
    public String b;
    public String d;
    public String ty;

    /**
     * Empty strings read as zero in buildMatrix; matrix stays null until first built.
     */
    public Transform() {
        this.a = "";
        this.b = "";
        this.c = "";
        this.d = "";
        this.tx = "";
        this.ty = "";
        this.alpha = 0.0;
        this.hidden = true;
    }

    // Builds a 3x3 affine matrix in row-major order, last row fixed to 0 0 1
    public float[] buildMatrix() {
        // Built once and cached, so later edits to the six fields are not reflected. Non-numeric text
        // throws NumberFormatException.
        if (this.matrix == null) {
            this.matrix = new float[9];
            // Example: a="2", d="3", tx="10" and the rest empty give [2,0,10, 0,3,0, 0,0,1].
            this.matrix[0] = this.a.equals("") ? 0.0f : Float.valueOf(this.a).floatValue();
            this.matrix[1] = this.c.equals("") ? 0.0f : Float.valueOf(this.c).floatValue();
            this.matrix[2] = this.tx.equals("") ? 0.0f : Float.valueOf(this.tx).floatValue();
            this.matrix[3] = this.b.equals("") ? 0.0f : Float.valueOf(this.b).floatValue();
            this.matrix[4] = this.d.equals("") ? 0.0f : Float.valueOf(this.d).floatValue();
            this.matrix[5] = this.ty.equals("") ? 0.0f : Float.valueOf(this.ty).floatValue();
            this.matrix[6] = 0.0f;
            this.matrix[7] = 0.0f;
            this.matrix[8] = 1.0f;
        }
        return this.matrix;
    }
}
