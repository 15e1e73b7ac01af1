/*
 * An ASN.1 primitive holding raw bytes that are encoded under tag 27, decoded to text through
 * StringCodec, and compared and hashed by content.
 */
package unnamed;

import org.bouncycastle.asn1.ASN1Primitive;

public abstract class Asn1OctetStringBase
extends ASN1Primitive
implements TextValue {
    /**
     * Factory for tag 27 that rebuilds a value from the parsed octets through fromBytes, without
     * copying them.
     */
    public static final UniversalTypeFactory ASN_TYPE = new UniversalTypeFactory(Asn1OctetStringBase.class, 27){

        @Override
        public ASN1Primitive createPrimitive(OctetSource source) {
            return Asn1OctetStringBase.fromBytes(source.getOctets());
        }
    };
    public final byte[] bytes;

    public Asn1OctetStringBase(byte[] data, boolean copy) {
        // With copy false the array is shared, so later changes to the caller's array change this
        // value.
        this.bytes = copy ? ByteArrays.copy(data) : data;
    }

    public static Asn1OctetStringBase fromBytes(byte[] data) {
        return new DerTextString(data, false);
    }

    @Override
    public final String getEncodedString() {
        return StringCodec.decode(this.bytes);
    }

    @Override
    public final boolean u() {
        return false;
    }

    @Override
    public final int w(boolean withTag) {
        return Asn1Writer.getEncodedLength(withTag, this.bytes.length);
    }

    @Override
    public final void t(Asn1Writer writer, boolean withTag) {
        writer.writeEncoded(withTag, 27, this.bytes);
    }

    @Override
    public final boolean r(ASN1Primitive primitive) {
        if (!(primitive instanceof Asn1OctetStringBase)) {
            return false;
        }
        Asn1OctetStringBase other = (Asn1OctetStringBase)primitive;
        // Equal only to another Asn1OctetStringBase with the same bytes, which matches hashCode
        // computed over the same array.
        return ByteArrays.equalBytes(this.bytes, other.bytes);
    }

    @Override
    public final int hashCode() {
        return ByteArrays.hash(this.bytes);
    }

    public String toString() {
        return this.getEncodedString();
    }
}
