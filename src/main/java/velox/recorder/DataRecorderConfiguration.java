/*
 * Settings read by DataRecorder.init: the output file, the license pair and the header data source
 * label.
 */
package velox.recorder;

import java.io.File;

public class DataRecorderConfiguration {
    public File file;
    public String licenseKey;
    public String licenseHash;
    public String dataSource = "REC";
}
