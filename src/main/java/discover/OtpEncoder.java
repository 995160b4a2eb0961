/*
 * Digests the UTF-8 bytes of the OTP with SHA-256 and returns the digest as lowercase hex, always
 * 64 characters long.
 */
package discover;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashes an OTP (SHA-256, hex). */
public class OtpEncoder {
    public String encode(String otp) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(otp.getBytes(StandardCharsets.UTF_8))) {
                // "%02x" zero-pads and prints bytes unsigned: 10 gives "0a", -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
