/*
 * Metadata block storing a version string as its bytes in the platform default charset, which
 * MetadataBlockFactory decodes with the same default.
 */
package velox.bookmap;

public class VersionBlock extends MetadataBlock{	
	public static final int ID = 4;
	
	public String version;
	public VersionBlock(String version) {
		super(ID, version.getBytes().length);
		this.version = version;
		System.arraycopy(version.getBytes(), 0, data, 0, data.length);
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return "FeedMetadataVersion [version=" + version + "]";
	}
}
