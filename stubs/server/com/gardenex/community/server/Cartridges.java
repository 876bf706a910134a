package com.gardenex.community.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Stand-in tooling: builds game cartridges signed with the development Ed25519 publisher key in
 * stubs/keys, in the layout that src/main/jni/zydt_cartridge.c documents and verifies: "ZCRT",
 * version 1, the title, the data packs' SHA-256 digests in order, an empty payload, and the
 * Ed25519 signature over everything before it.
 */
public final class Cartridges {
    private static final String KEY = "stubs/keys/cartridge-ed25519.pk8.pem";

    private Cartridges() {}

    /** A signed main cartridge naming the given data packs (none for a single-file cartridge). */
    public static byte[] main(String title, byte[]... dataPacks) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] name = title.getBytes(StandardCharsets.UTF_8);
            out.write(new byte[] {'Z', 'C', 'R', 'T', 0, 1, (byte) (name.length >> 8), (byte) name.length});
            out.write(name);
            out.write(dataPacks.length);
            for (byte[] pack : dataPacks) {
                out.write(MessageDigest.getInstance("SHA-256").digest(pack));
            }
            out.write(new byte[4]);
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(privateKey(KEY, "Ed25519"));
            signer.update(out.toByteArray());
            out.write(signer.sign());
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PKCS#8 PEM private key file (this key, or the server's module signing key) for algorithm. */
    static PrivateKey privateKey(String path, String algorithm) throws IOException, GeneralSecurityException {
        String pem = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
