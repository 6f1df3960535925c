/*
 * Holds two Fraction references set at construction; both fields stay public and reassignable.
 */
package rational;

public class FractionPair
{
    public FractionPair (Fraction first, Fraction second) {
        this.first = first;
        this.second = second;
    }
    public Fraction first;
    public Fraction second;
}
