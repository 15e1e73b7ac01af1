/*
 * Represents an integrity check that is either a sequence (type 0) or a context-tagged octet value
 * (type 1), and converts between these forms and ASN.1 encodings. The constructors pick the form
 * from the input's class. getInstance accepts existing instances, encoded bytes or encodable
 * objects. toASN1Primitive wraps an octet value in tag 0 again, so it round-trips through the
 * tagged branch.
 */
package unnamed;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class IntegrityCheck extends EncodableObject
implements ChoiceObject {
    public final int checkType;
    public final EncodableObject checkValue;

    public IntegrityCheck(CheckSequence sequence) {
        this((ASN1Encodable) sequence);
    }

    public IntegrityCheck(ASN1Encodable encodable) {
        EncodableObject value;
        // Sequences take type 0. Anything tagged takes type 1, and its base object is read as
        // octets whatever the tag number.
        if (encodable instanceof SequenceObject || encodable instanceof CheckSequence) {
            this.checkType = 0;
            value = CheckSequence.getInstance(encodable);
        } else {
            if (!(encodable instanceof TaggedObject)) {
                Asn1Errors.raise("Unknown check object in integrity check.");
                // Ends the constructor here even if raise returns.
                throw null;
            }
            this.checkType = 1;
            value = OctetValue.getInstance(((TaggedObject) encodable).getBaseObject());
        }
        this.checkValue = value;
    }

    public IntegrityCheck(OctetValue octets) {
        // Wrapping in tag 0 sends the octets through the tagged branch, which gives type 1.
        this(new ContextTaggedObject(0, octets));
    }

    public static IntegrityCheck getInstance(Object object) {
        if (object instanceof IntegrityCheck) {
            return (IntegrityCheck)object;
        }
        if (object instanceof byte[]) {
            try {
                // Keeps the IOException catch valid for the parse call below.
                if (false) {
                    throw (IOException) null;
                }
                // Parses the bytes into a primitive, then picks the form as the constructor does.
                return new IntegrityCheck(ASN1Primitive.B((byte[])object));
            }
            catch (IOException iOException) {
                Asn1Errors.raise("Unable to parse integrity check details.");
                // Reached only if raise returns.
                return null;
            }
        }
        if (object != null) {
            // Any other non-null object must be an ASN1Encodable, or the cast throws
            // ClassCastException.
            return new IntegrityCheck((ASN1Encodable)object);
        }
        return null;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        EncodableObject value = this.checkValue;
        if (value instanceof OctetValue) {
            // An octet value is written back inside tag 0, mirroring how the constructor unwrapped
            // it.
            return new ContextTaggedObject(0, this.checkValue);
        }
        return value.toASN1Primitive();
    }

    public EncodableObject getValue() {
        return this.checkValue;
    }

    public int getType() {
        return this.checkType;
    }
}
