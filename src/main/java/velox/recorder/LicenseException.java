/*
 * Checked exception that DataRecorder.init throws when the license hash matches neither token.
 */
package velox.recorder;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
