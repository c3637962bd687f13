package filenames;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Image loader: the disc-cache file name of a picture URI, its MD5 in base 36.
 */
public class HashFileNameGenerator implements FileNameGenerator {
    @Override
    public String generate(String imageUri) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5 = digest.digest(imageUri.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as a non-negative number, so no '-' appears; leading zero
            // bytes vanish, so name lengths vary.
            return new BigInteger(1, md5).toString(36);
        } catch (NoSuchAlgorithmException e) {
            // Used only if MD5 is unavailable. The mask clears the sign bit, so the name is never
            // negative.
            return String.valueOf(imageUri.hashCode() & 0x7fffffff);
        }
    }
}
