/*
 * The fields are public and are read only when toAsnPrimitive runs, so changes made after
 * construction appear in the next encoding.
 */
package unnamed;

import org.bouncycastle.asn1.ASN1Primitive;

// Sequence of an explicit [0] integer (written only when non-zero or forced), an optional
// explicit [1] entry, a required element and an optional explicit [2] block.
public class TaggedSequence extends AsnObject {
    public static final AsnInteger ZERO = new AsnInteger(0L);
    public AsnNamedEntry namedEntry;
    public AsnElement element;
    public boolean explicitZero;
    public AsnAttributes attributes;
    public AsnInteger padding;

    public TaggedSequence(AsnNamedEntry namedEntry, AsnElement element, AsnAttributes attributes) {
        // Starting from the shared ZERO keeps the [0] field out of the output until padding
        // changes or explicitZero is set.
        this.padding = ZERO;
        this.namedEntry = namedEntry;
        this.element = element;
        this.attributes = attributes;
    }

    @Override
    public ASN1Primitive toAsnPrimitive() {
        // A capacity of four covers the most entries that can be added.
        AsnVector vector = new AsnVector(4);
        // Compares by value: padding 0 with explicitZero false is skipped, while padding 5 is
        // written as [0] 5.
        if (!this.padding.equalsValue(ZERO) || this.explicitZero) {
            vector.add(new AsnTaggedObject(true, 0, this.padding));
        }
        if (this.namedEntry != null) {
            vector.add(new AsnTaggedObject(true, 1, this.namedEntry));
        }
        vector.add(this.element);
        if (this.attributes != null) {
            vector.add(new AsnTaggedObject(true, 2, this.attributes));
        }
        return new AsnSequence(vector);
    }
}
