/*
 * Stores a fraction as a long numerator over an int denominator. add and subtract reduce by gcd
 * only when denominators differ. toDenominator rescales to another denominator and caches results
 * in multiples, guarded by lock.
 */
package rational;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Fraction
{
    /**
     * Example: 1/6 + 1/3 gives up = 9, down = 18, divisor 9, so 1/2; 1/4 + 1/4 shares a
     * denominator and stays 2/4.
     */
    public Fraction add (Fraction value)
    {
        if (denominator == value.denominator )
            return new Fraction (numerator + value.numerator, denominator);

        long up = numerator * value.denominator + value.numerator * denominator;
        long down = (long) denominator * value.denominator;
        // The sign is taken before both parts are made positive and is put back on the numerator,
        // so the reduced result keeps a positive denominator.
        boolean negative = (up < 0) != (down < 0);

        up = Math.abs (up); down = Math.abs (down);
        // With down > 0, gcd(down, up % down) equals gcd(up, down); a zero denominator uses up
        // itself, and a divisor of 0 skips the division.
        long divisor = down > 0 ? gcd (down, up % down) : up;
        if (divisor > 0) {
            up = Math.abs(up) / divisor;
            down = Math.abs(down) / divisor;
        }
        if (negative) up = -up;
        return new Fraction (up, (int) down);
    }


    /**
     * Same steps as add with the other numerator negated; 1/2 - 1/3 gives up = 1, down = 6, so
     * 1/6.
     */
    public Fraction subtract (Fraction value)
    {
        long negativeNumerator = -value.numerator;
        int denominator2 = value.denominator;

        if (denominator == denominator2)
            return new Fraction (numerator + negativeNumerator, denominator2);

        long up = numerator * denominator2 + negativeNumerator * denominator;
        long down = (long) denominator * denominator2;
        boolean negative = (up < 0) != (down < 0);

        up = Math.abs (up); down = Math.abs (down);
        long divisor = down > 0 ? gcd (down, up % down) : up;
        if (divisor > 0) {
            up = Math.abs(up) / divisor;
            down = Math.abs(down) / divisor;
        }
        if (negative) up = -up;
        return new Fraction (up, (int) down);
    }

    public Fraction (long numerator, int denominator)
    {
        this.numerator = numerator;
        this.denominator = denominator;
        this.lock = new ReentrantLock();
    }

    public int denominator;
    public long numerator;
    /**
     * Guards multiples.
     */
    public ReentrantLock lock;

    /**
     * Euclid's algorithm for non-negative inputs; gcd(a, 0) is a.
     */
    public final long gcd (long a, long b) {
        return b > 0 ? gcd(b, a % b) : a;
    }

    // Cache of this value converted to other denominators
    public ArrayList<Fraction> multiples;

    /**
     * The cache is read and extended under lock, the value computed outside it. Example: 3/4 to 8
     * gives 6/8; 1/4 to 2 gives 0/2 by integer division; 1/3 to 4 truncates 1.33 to 1/4.
     */
    public Fraction toDenominator (long targetDenominator)
    {
        if (denominator == targetDenominator) return this;

        lock.lock();
        if (multiples != null) {
            Fraction existing = null;
            for (Fraction f : multiples) {
                if (f.denominator == targetDenominator) {
                    existing = f;
                    break;
                }
            }
            if (existing != null) {
                lock.unlock();
                return existing;
            }
        }
        lock.unlock();

        Fraction result;
        // A zero denominator returns this after the cache check, without caching.
        if (denominator == 0) return this;
        if (denominator >= targetDenominator && (denominator % targetDenominator) == 0) {
            long f = denominator / targetDenominator;
            result = new Fraction(numerator / f, (int) targetDenominator);
        }
        else if (denominator < targetDenominator && (targetDenominator % denominator) == 0) {
            long f = targetDenominator / denominator;
            result = new Fraction(numerator * f, (int) targetDenominator);
        }
        else {
            double d0 = denominator;
            double dt = targetDenominator;
            double f = dt / d0;
            result = new Fraction((long) (numerator * f), (int) targetDenominator);
        }

        lock.lock();
        if (multiples == null) multiples = new ArrayList<Fraction>();
        multiples.add (result);
        lock.unlock();

        return result;
    }
}
