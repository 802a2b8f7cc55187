/*
 * Builds license tokens made of the expiration, "T" and a SHA-1 hex digest, and checks a token's
 * expiration against the clock.
 */
package velox.bookmap;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import velox.recorder.LicenseException;

public class LicenseUtil {
	/** Computes a license token: the expiration time, "T" and a SHA-1 hex digest. */
	protected static String computeLicenseToken(String secret, long expires, boolean unlimited) {
		try {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// The digest covers a fixed prefix with the unlimited flag, then "|expires|", then the
			// secret, all in UTF-8.
			digest.update(("LICENSE_SALT_PLACEHOLDER"+(unlimited?"1":"0")).getBytes("UTF-8"));
			digest.update(("|" + expires + "|").getBytes("UTF-8"));
			digest.update(secret.getBytes("UTF-8"));
			
			StringBuffer sb = new StringBuffer();
			sb.append(expires);
			sb.append("T");
			byte[] digest2 = digest.digest();
			for(int i = 0; i < digest2.length; ++i){
				// Masked to 0..255, each byte becomes two lowercase hex digits. Example: expires
				// 5000 gives "5000T" plus 40 characters.
				sb.append(String.format("%02x", 0xff & digest2[i]));
			}
			return sb.toString();
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
			throw new RuntimeException("This should never happen",e);
		}
	}

	protected static long parseExpiration(String token) throws LicenseException {
		long exp;
		try {
			// Any failure, including a null token or non-numeric text before the first "T",
			// becomes a LicenseException.
			exp = Long.parseLong(token.split("T")[0]);
		}
		catch (Exception e){
			throw new LicenseException("Unable to parse expiration date");
		}
		
		if (exp < System.currentTimeMillis()) throw new LicenseException("License expired");
		return exp;
	}
}
