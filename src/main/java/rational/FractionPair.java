package rational;

/**
 * Holds two fractions as given, without copying or null checks.
 */
public class FractionPair
{
    public FractionPair (Fraction f0, Fraction f1) {
        this.first = f0;
        this.second = f1;
    }
    public Fraction first;
    public Fraction second;
}
