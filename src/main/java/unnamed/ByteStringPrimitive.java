/*
 * Holds an ASN.1 primitive string with tag 21 whose value is a raw byte array, and compares,
 * hashes, text-converts and encodes by those bytes. TYPE decodes incoming content by passing its
 * bytes to fromBytes, which builds an ms4 without the copy step.
 */
package unnamed;

import org.bouncycastle.asn1.ASN1Primitive;

public abstract class ByteStringPrimitive extends ASN1Primitive implements g2 {
    // 21 is the universal tag number of this string type
    public static final s2 TYPE = new s2(ByteStringPrimitive.class, 21) {
        @Override
        public ASN1Primitive d(cs4 octets) {
            return ByteStringPrimitive.fromBytes(octets.J());
        }
    };
    public final byte[] bytes;

    /**
     * When copy is false the caller's array is stored directly, so later writes to that array
     * change this value.
     */
    public ByteStringPrimitive(byte[] data, boolean copy) {
        this.bytes = copy ? wn0.i(data) : data;
    }

    public static ByteStringPrimitive fromBytes(byte[] data) {
        return new ms4(data, false);
    }

    @Override
    public final String getString() {
        return hti.b(this.bytes);
    }

    @Override
    public final int hashCode() {
        return wn0.H(this.bytes);
    }

    @Override
    public final boolean asn1Equals(ASN1Primitive other) {
        // Any other primitive kind is never equal; two instances of any subclass are compared
        // through their byte arrays alone.
        if (!(other instanceof ByteStringPrimitive)) {
            return false;
        }
        return wn0.d(this.bytes, ((ByteStringPrimitive) other).bytes);
    }

    @Override
    public final boolean encodeConstructed() {
        // Encoding is always primitive, so the content is written as one block.
        return false;
    }

    @Override
    public final int encodedLength(boolean withTag) {
        return u1.g(withTag, this.bytes.length);
    }

    @Override
    public final void encode(u1 out, boolean withTag) {
        out.o(withTag, 21, this.bytes);
    }
}
