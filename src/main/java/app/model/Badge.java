package app.model;

public class Badge extends Item {
    public Badge(int i) {
        super(i);
    }
}
