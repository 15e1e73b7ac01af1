/*
 * Defines an elliptic curve whose field elements are CurveFieldElement values held as seven-int
 * word arrays. The constructor fixes the coefficients to a = 0 and b = 5, sets the curve cofactor
 * to 1 and selects coordinate system 2, the only one it supports. Points are built as CurvePoint
 * objects by createPoint or createRawPoint. createLookupTable packs the x and y words of a run of
 * points into one flat int array and returns a table that rebuilds a point by scanning every entry
 * under a mask.
 */
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

public class BinaryCurve extends EllipticCurve.PrimeBase {
    public static final BigInteger cofactor = CurveFieldElement.Q;
    public static final FieldElement[] basePoints = {new CurveFieldElement(CurveConstants.ONE)};
    /**
     * The point at infinity has null coordinates; each curve object holds its own, and getInfinity
     * returns it.
     */
    public CurvePoint infinity = new CurvePoint(this, null, null);

    public BinaryCurve() {
        super(cofactor);
        this.coefficientA = fromBigInteger(CurveConstants.ZERO);
        this.coefficientB = fromBigInteger(BigInteger.valueOf(5));
        this.order = new BigInteger(1, HexCodec.decode(""));
        this.curveCofactor = BigInteger.valueOf(1);
        this.coordinateSystem = 2;
    }

    public static FieldElement[] getBasePoints() {
        return basePoints;
    }

    @Override
    public FieldElement randomFieldElement(SecureRandom secureRandom) {
        int[] words = WordArrays.create();
        CurveField.random(secureRandom, words);
        return new CurveFieldElement(words);
    }

    @Override
    public boolean supportsCoordinateSystem(int i) {
        // Only system 2, the one set in the constructor, is reported as supported.
        return i == 2;
    }

    @Override
    public EllipticCurve cloneCurve() {
        // A fresh instance runs the same constructor, so it gets the same constants but its own
        // infinity point.
        return new BinaryCurve();
    }

    @Override
    public LookupTable createLookupTable(Point[] points, int offset, int length) {
        // Each entry takes 14 ints, x words at offsets 0 to 6 and y words at 7 to 13, so for
        // length 3 the array has 42 ints and entry 1 fills 14 to 27.
        final int[] table = new int[(length * 14)];
        int pos = 0;
        for (int i = 0; i < length; i++) {
            Point point = points[offset + i];
            // Only the raw x and y words are copied, and the points must hold CurveFieldElement
            // values or the cast throws; rebuilt points get basePoints, one element built from
            // CurveConstants.ONE, as their z array.
            WordArrays.copy(((CurveFieldElement) point.rawX()).words, 0, table, pos);
            WordArrays.copy(((CurveFieldElement) point.rawY()).words, 0, table, pos + 7);
            pos += 14;
        }
        final int size = length;
        return new LookupTableBase() {

            private Point toPoint(int[] x, int[] y) {
                return BinaryCurve.this.createRawPoint(new CurveFieldElement(x), new CurveFieldElement(y), BinaryCurve.getBasePoints());
            }

            @Override
            public Point lookup(int index) {
                int[] x = WordArrays.create();
                int[] y = WordArrays.create();
                int base = 0;
                // Starting from all-zero words, XOR with masked words leaves only the matching
                // entry; with index 2, i = 2 gives (0 - 1) >> 31 = -1, while i = 1 gives (3 - 1)
                // >> 31 = 0. For an index from size upward no entry matches, and x and y stay
                // zero.
                for (int i = 0; i < size; i++) {
                    // all ones only for the requested entry, so every entry is read
                    int mask = ((i ^ index) - 1) >> 31;
                    for (int j = 0; j < 7; j++) {
                        x[j] = x[j] ^ (table[base + j] & mask);
                        y[j] = y[j] ^ (table[base + 7 + j] & mask);
                    }
                    base += 14;
                }
                return toPoint(x, y);
            }

            @Override
            public Point lookupVar(int index) {
                // Runs the same masked scan over every entry as lookup, so both methods return the
                // same point for the same index.
                int[] x = WordArrays.create();
                int[] y = WordArrays.create();
                int base = 0;
                for (int i = 0; i < size; i++) {
                    int mask = ((i ^ index) - 1) >> 31;
                    for (int j = 0; j < 7; j++) {
                        int word = x[j];
                        int[] entries = table;
                        x[j] = word ^ (entries[base + j] & mask);
                        y[j] = y[j] ^ (entries[base + 7 + j] & mask);
                    }
                    base += 14;
                }
                return toPoint(x, y);
            }

            @Override
            public int getSize() {
                return size;
            }
        };
    }

    @Override
    public Point createPoint(FieldElement x, FieldElement y) {
        return new CurvePoint(this, x, y);
    }

    @Override
    public Point createRawPoint(FieldElement x, FieldElement y, FieldElement[] zs) {
        return new CurvePoint(this, x, y, zs);
    }

    @Override
    public FieldElement fromBigInteger(BigInteger bigInteger) {
        return new CurveFieldElement(bigInteger);
    }

    @Override
    public int getFieldSize() {
        // The field size is the bit length of the cofactor constant that the constructor passes to
        // super.
        return cofactor.bitLength();
    }

    @Override
    public Point getInfinity() {
        return this.infinity;
    }
}
