/*
 * Holds a 56-byte X448 private scalar, filled from SecureRandom through X448Math or copied from a
 * caller's buffer. generatePublicKey multiplies the base point by the scalar, and
 * calculateAgreement writes the shared secret into the caller's array at an offset. getEncoded
 * returns a copy.
 */
package unnamed;

import java.security.SecureRandom;

public final class X448PrivateKey extends AsymmetricKeyBase {
    public final byte[] secret = new byte[56];

    public X448PrivateKey(SecureRandom random) {
        super(true);
        X448Math.fillRandom(random, this.secret);
    }

    public X448PrivateKey(byte[] buf, int off) {
        super(true);
        // Needs at least off + 56 bytes in buf, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(buf, off, this.secret, 0, 56);
    }

    public X448PrivateKey(byte[] buf) {
        // The length check sits inside the this(...) argument because the delegating call must
        // come first; any length other than 56 reaches ArgumentChecks.fail.
        this(X448PrivateKey.checkBufferLength(buf), 0);
    }

    private static byte[] checkBufferLength(byte[] buf) {
        if (buf.length == 56) {
            return buf;
        }
        ArgumentChecks.fail("'buf' must have length 56");
        return null;
    }

    public X448PublicKey generatePublicKey() {
        byte[] publicKeyBytes = new byte[56];
        X448Math.scalarMultBase(this.secret, 0, publicKeyBytes, 0);
        return new X448PublicKey(publicKeyBytes, 0);
    }

    public void calculateAgreement(X448PublicKey publicKey, byte[] sharedSecret, int sharedSecretOff) {
        byte[] publicKeyEncoded = new byte[56];
        publicKey.copyTo(publicKeyEncoded, 0);
        // A false result from X448Math is reported through CoroutineUtils.fail.
        if(!X448Math.calculate(this.secret, 0, publicKeyEncoded, 0, sharedSecret, sharedSecretOff)) {
            CoroutineUtils.fail("X448 agreement failed");
        }
    }

    public byte[] getEncoded() {
        return ByteUtils.copyOf(this.secret);
    }
}
