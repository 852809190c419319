/*
 * Implements a JSch identity whose private key is held by an Android KeyChain alias. The public
 * key comes from the first certificate of the alias's chain and is cached. It is written as an SSH
 * wire-format blob, either ssh-rsa or ecdsa-sha2-nistpN. Signing fetches the private key from
 * KeyChain on each call and picks a JCA algorithm from the key type and curve size. For EC keys
 * the DER signature is rewritten as two SSH mpints, and every signature is wrapped with the
 * algorithm name.
 */
package com.jcraft.jsch;

import android.content.Context;
import android.security.KeyChain;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * An identity whose private key stays in the Android KeyChain: the public key is read from the
 * certificate of the alias and KeyChain's private key signs. RSA and EC keys, as the key chooser
 * offers them. KeyChain blocks, so this is used off the main thread (JSch's connect).
 */
public class KeyChainIdentity implements Identity {
    private final Context context;
    private final String alias;
    /**
     * Filled lazily by getPublicKey; it stays null while the lookup yields nothing, so the next
     * call tries again.
     */
    private PublicKey publicKey;

    public KeyChainIdentity(Context context, String alias) {
        this.context = context;
        this.alias = alias;
    }

    /**
     * Returns null when the alias has no chain or KeyChain throws, since the exception is
     * swallowed; callers then see neither an RSA nor an EC key.
     */
    private PublicKey getPublicKey() {
        if (publicKey == null) {
            try {
                X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
                if (chain != null && chain.length > 0) publicKey = chain[0].getPublicKey();
            } catch (Exception e) {
            }
        }
        return publicKey;
    }

    /**
     * Bit size of the curve's field: 256 for P-256 and 521 for P-521. Only callable once the key
     * is known to be EC, since the cast would throw otherwise.
     */
    private int ecBits() {
        return ((ECPublicKey) getPublicKey()).getParams().getCurve().getField().getFieldSize();
    }

    @Override
    public String getAlgName() {
        // A 384-bit curve gives ecdsa-sha2-nistp384; any key that is not EC, a null key included,
        // is reported as ssh-rsa.
        if (getPublicKey() instanceof ECPublicKey) return "ecdsa-sha2-nistp" + ecBits();
        return "ssh-rsa";
    }

    @Override
    public byte[] getPublicKeyBlob() {
        PublicKey key = getPublicKey();
        try {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(blob);
            if (key instanceof RSAPublicKey) {
                putString(out, "ssh-rsa".getBytes());
                // BigInteger.toByteArray gives minimal two's complement with a leading zero when
                // the top bit is set, which is the SSH mpint form for these positive values.
                putString(out, ((RSAPublicKey) key).getPublicExponent().toByteArray());
                putString(out, ((RSAPublicKey) key).getModulus().toByteArray());
            } else if (key instanceof ECPublicKey) {
                // Coordinate length is rounded up to whole bytes: 521 bits gives (521 + 7) / 8 =
                // 66, so the point is 1 + 2 * 66 = 133 bytes.
                int size = (ecBits() + 7) / 8;
                byte[] point = new byte[1 + 2 * size];
                // 0x04 is the SEC1 prefix for an uncompressed point, followed by X and then Y,
                // each padded to size bytes.
                point[0] = 4;
                unsigned(((ECPublicKey) key).getW().getAffineX(), point, 1, size);
                unsigned(((ECPublicKey) key).getW().getAffineY(), point, 1 + size, size);
                putString(out, getAlgName().getBytes());
                putString(out, ("nistp" + ecBits()).getBytes());
                putString(out, point);
            } else {
                // Any other key type, or no key at all, yields no blob.
                return null;
            }
            return blob.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public byte[] getSignature(byte[] data) {
        try {
            PrivateKey key = KeyChain.getPrivateKey(context, alias);
            if (key == null) return null;
            boolean ec = getPublicKey() instanceof ECPublicKey;
            int bits = ec ? ecBits() : 0;
            // RSA signs with SHA-1 to match ssh-rsa. EC picks the digest by curve size: 256 gives
            // SHA-256, 384 gives SHA-384 and 521 gives SHA-512.
            Signature signature = Signature.getInstance(!ec ? "SHA1withRSA"
                    : bits <= 256 ? "SHA256withECDSA" : bits <= 384 ? "SHA384withECDSA" : "SHA512withECDSA");
            signature.initSign(key);
            signature.update(data);
            byte[] signed = signature.sign();
            if (ec) {
                // DER SEQUENCE { INTEGER r, INTEGER s } becomes mpint r, mpint s.
                ByteArrayOutputStream rs = new ByteArrayOutputStream();
                // Starts at index 1 to skip the SEQUENCE tag; derLength then reads the sequence
                // length and leaves pos on the first INTEGER.
                int[] pos = {1};
                derLength(signed, pos);
                for (int i = 0; i < 2; i++) {
                    // Skips each INTEGER tag. DER integers are already minimal two's complement,
                    // so their contents are copied unchanged as mpints. For example, 30 45 02 21
                    // 00 … leaves pos at 3 with a length of 33 bytes.
                    pos[0]++;
                    int length = derLength(signed, pos);
                    putString(new DataOutputStream(rs), Arrays.copyOfRange(signed, pos[0], pos[0] + length));
                    pos[0] += length;
                }
                signed = rs.toByteArray();
            }
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(blob);
            putString(out, getAlgName().getBytes());
            putString(out, signed);
            return blob.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * pos is an in/out cursor. A byte below 0x80 is the length itself; otherwise its low 7 bits
     * count the big-endian length bytes that follow, so 81 88 reads as 136 and advances pos by 2.
     */
    private static int derLength(byte[] der, int[] pos) {
        int length = der[pos[0]++] & 0xff;
        if (length < 0x80) return length;
        int value = 0;
        for (int n = length & 0x7f; n > 0; n--) value = (value << 8) | (der[pos[0]++] & 0xff);
        return value;
    }

    /**
     * Right-aligns the magnitude in size bytes. A longer array, such as 33 bytes holding a leading
     * sign zero with size 32, drops its first bytes; a shorter one lands after the zeros already
     * in the new array.
     */
    private static void unsigned(BigInteger value, byte[] to, int offset, int size) {
        byte[] bytes = value.toByteArray();
        int skip = Math.max(0, bytes.length - size);
        System.arraycopy(bytes, skip, to, offset + size - (bytes.length - skip), bytes.length - skip);
    }

    private static void putString(DataOutputStream out, byte[] bytes) throws IOException {
        // DataOutputStream.writeInt writes big-endian, giving the SSH string form: a 4-byte
        // length, then the bytes.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Override
    public boolean setPassphrase(byte[] passphrase) {
        // Nothing to unlock here; KeyChain guards the key, so any passphrase is accepted.
        return true;
    }

    @Override
    public boolean decrypt() {
        return true;
    }

    @Override
    public String getName() {
        return alias;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    /**
     * Holds no private key material; the cached public key is left in place.
     */
    @Override
    public void clear() {
    }
}
