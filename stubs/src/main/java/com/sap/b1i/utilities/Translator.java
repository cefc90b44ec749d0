/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * decryption of the encrypted database password.
 */
package com.sap.b1i.utilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the value of bpc.jdbc_encpassword with the key file {@code bpc.key} in the folder
 * of the configuration file.
 * <p>
 * Scheme: AES in CBC mode with PKCS#5 padding (what {@code openssl enc -aes-256-cbc} does).
 * The key file holds the AES key as hexadecimal text (64 hex digits for AES-256; 32 or 48 give
 * AES-128 or AES-192). The encrypted password is {@code <iv>:<data>}: the 16-byte IV as 32 hex
 * digits, a colon, and the encrypted UTF-8 bytes of the password in Base64.
 * <p>
 * How to make such a password with openssl (in the folder of the configuration file):
 * <pre>
 * openssl rand -hex 32 &gt; bpc.key
 * IV=$(openssl rand -hex 16)
 * echo "$IV:$(printf '%s' 'my-db-password' | openssl enc -aes-256-cbc -K $(cat bpc.key) -iv $IV -a -A)"
 * </pre>
 * The printed line is the value of {@code bpc.jdbc_encpassword}. Keep bpc.key readable only
 * by the user that runs the program.
 **/
public class Translator {

    /**
     * Name of the key file.
     **/
    public static final String KEYFILE = "bpc.key";

    private static volatile String keyDir = ".";

    /**
     * @param dir  folder of the key file (the folder of the configuration file)
     **/
    public static void setEncKeyFilePath(final String dir) {
        keyDir = dir;
    }

    /**
     * @param encrypted  {@code <iv hex>:<Base64 data>}, see the class comment
     * @return the plain password
     * @throws UtilException if the key file cannot be read or the value cannot be decrypted
     **/
    public static String translateFrom(final String encrypted) throws UtilException {
        final String keyFile = new File(keyDir, KEYFILE).getPath();
        final byte[] keyText = FileHelper.readFile(keyFile);
        if (keyText == null) {
            throw new UtilException("Cannot read key file " + keyFile);
        }
        try {
            final byte[] key =
                HexFormat.of().parseHex(new String(keyText, StandardCharsets.US_ASCII).trim());
            final int colon = encrypted.indexOf(':');
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(HexFormat.of().parseHex(encrypted.substring(0, colon))));
            final byte[] plain = cipher.doFinal(
                java.util.Base64.getDecoder().decode(encrypted.substring(colon + 1).trim()));
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            throw new UtilException("Cannot decrypt bpc.jdbc_encpassword with key file " + keyFile,
                ex);
        }
    }
}
