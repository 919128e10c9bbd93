package com.dalverex.nebesht.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHasher {

    /**
     * Returns null when MD5 is unavailable or the file cannot be opened, but throws
     * RuntimeException on a read error.
     */
    private static String computeMd5(File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException ignored) {
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            // Read until read returns 0 or less; -1 marks the end of the stream.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the digest positive, so toString(16) yields no minus sign but drops
            // leading zero digits.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // output is in hex
            return String.format("%32s", output).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // close failures are ignored
            }
        }
    }

    /**
     * Verifies whether the provided md5 checksum is equal to the md5 hash of the
     * bytes read from the provided file.
     *
     * @param hashCode      the hex md5 checksum
     * @param file          the file to compare
     * @return true if the file's md5 checksum is equal to the provided hash code.
     */
    public static boolean verifyMd5(final String hashCode, final File file) {
        if (TextUtils.isEmpty(hashCode) ||
                file == null) {
            return false;
        }
        // A null result from computeMd5 counts as a mismatch, while a read error still throws.
        String md5 = computeMd5(file);
        if (md5 == null) {
            return false;
        }
        // Case is ignored so upper- and lower-case hex checksums both match the lower-case
        // computed hash.
        return md5.equalsIgnoreCase(hashCode);
    }

}
