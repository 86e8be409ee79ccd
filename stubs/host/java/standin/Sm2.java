/*
 * Wraps BouncyCastle's sm2p256v1 curve and SM3 digest in static helpers that share one curve, one
 * domain and one random source. Points travel as 64-byte x || y strings; decode takes the last 64
 * bytes, so a leading 0x04 is skipped. Scalars travel as 32-byte unsigned integers. The signing
 * input e is SM3 of Z, built from the fixed default ID and the public key, followed by the
 * message. Signing retries with a fresh random k until r and s pass the SM2 checks, and encryption
 * and decryption hand off to SM2Engine in C1C3C2 order.
 */
package standin;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * SM2 and SM3 helpers of the stand-ins (the native library's shadow and the key server), on
 * BouncyCastle: the curve, 32-byte integers, points as x || y, SM3 with Z, the SM2 KDF, and SM2
 * signing and verifying of a given e.
 */
public final class Sm2 {
    public static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    public static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    public static final BigInteger N = CURVE.getN();
    public static final byte[] DEFAULT_ID = "1234567812345678".getBytes();
    public static final SecureRandom RANDOM = CryptoServicesRegistrar.getSecureRandom();

    private Sm2() {
    }

    public static BigInteger randomScalar() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
    }

    public static byte[] bytes32(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }

    public static BigInteger integer(byte[] bytes, int offset, int length) {
        return new BigInteger(1, Arrays.copyOfRange(bytes, offset, offset + length));
    }

    /** x || y, 64 bytes. */
    public static byte[] encode(ECPoint point) {
        byte[] encoded = point.normalize().getEncoded(false);
        return Arrays.copyOfRange(encoded, 1, 65);
    }

    /** From x || y, with or without the 0x04 prefix. */
    public static ECPoint decode(byte[] xy) {
        byte[] encoded = new byte[65];
        encoded[0] = 4;
        System.arraycopy(xy, xy.length - 64, encoded, 1, 64);
        return CURVE.getCurve().decodePoint(encoded);
    }

    public static ECPoint multiplyG(BigInteger k) {
        return CURVE.getG().multiply(k).normalize();
    }

    public static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA). */
    public static byte[] z(ECPoint publicKey, byte[] id) {
        int bits = id.length * 8;
        return sm3(new byte[]{(byte) (bits >> 8), (byte) bits}, id,
                CURVE.getCurve().getA().getEncoded(), CURVE.getCurve().getB().getEncoded(),
                encode(CURVE.getG()), encode(publicKey));
    }

    /** e = SM3(Z || M) with the default ID. */
    public static byte[] e(ECPoint publicKey, byte[] message) {
        return sm3(z(publicKey, DEFAULT_ID), message);
    }

    /** The SM2 KDF of SM3: length bytes from z. */
    public static byte[] kdf(byte[] z, int length) {
        byte[] out = new byte[length];
        int counter = 1;
        for (int offset = 0; offset < length; offset += 32, counter++) {
            byte[] block = sm3(z, new byte[]{(byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter});
            System.arraycopy(block, 0, out, offset, Math.min(32, length - offset));
        }
        return out;
    }

    /** r || s of the SM2 signature of e under d. */
    public static byte[] sign(BigInteger d, byte[] e) {
        BigInteger ei = new BigInteger(1, e);
        while (true) {
            BigInteger k = randomScalar();
            BigInteger r = ei.add(multiplyG(k).getAffineXCoord().toBigInteger()).mod(N);
            if (r.signum() == 0 || r.add(k).equals(N)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(N).multiply(k.subtract(r.multiply(d))).mod(N);
            if (s.signum() != 0) {
                return concat(bytes32(r), bytes32(s));
            }
        }
    }

    public static boolean verify(ECPoint publicKey, byte[] e, byte[] r, byte[] s) {
        BigInteger ri = new BigInteger(1, r);
        BigInteger si = new BigInteger(1, s);
        if (ri.signum() <= 0 || ri.compareTo(N) >= 0 || si.signum() <= 0 || si.compareTo(N) >= 0) {
            return false;
        }
        BigInteger t = ri.add(si).mod(N);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint point = CURVE.getG().multiply(si).add(publicKey.multiply(t)).normalize();
        return new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(N).equals(ri);
    }

    /** 0x04 || C1 || C3 || C2, the layout of ECCCipherBlob. */
    public static byte[] encrypt(ECPoint publicKey, byte[] plain) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(publicKey, DOMAIN), RANDOM));
        return engine.processBlock(plain, 0, plain.length);
    }

    public static byte[] decrypt(BigInteger d, byte[] cipher) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
        return engine.processBlock(cipher, 0, cipher.length);
    }

    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, offset, part.length);
            offset += part.length;
        }
        return out;
    }
}
