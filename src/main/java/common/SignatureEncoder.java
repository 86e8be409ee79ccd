/*
 * Builds a DER-encoded signature from its raw r and s halves using Bouncy Castle.
 */
package common;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

import java.io.IOException;
import java.math.BigInteger;

public final class SignatureEncoder {
    private SignatureEncoder() {
    }

    /**
     * The DER SEQUENCE { INTEGER r, INTEGER s } of a signature given as unsigned big-endian r and s.
     */
    public static byte[] encode(byte[] r, byte[] s) throws IOException {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        // Signum 1 reads the bytes as positive, so r = {0x80} becomes 128 and is encoded as 02 02
        // 00 80, with a leading zero.
        vector.add(new ASN1Integer(new BigInteger(1, r)));
        vector.add(new ASN1Integer(new BigInteger(1, s)));
        return new DERSequence(vector).getEncoded();
    }
}
