/*
 * Maps a block id read from disk to its block class; unknown ids return null so readers skip them.
 */
package velox.bookmap;

public class MetadataBlockFactory {
	public static MetadataBlock createBlock(int id, byte[] blockBytes) {
		switch (id) {
		case MetadataBlock.RESERVED:
			return new ReservedBlock(blockBytes.length);
		case MetadataBlock.LAST_UPDATED:
			return new LastUpdateBlock(new ByteConverter().bytesToLong(blockBytes));
		case VersionBlock.ID:
			return new VersionBlock(new String(blockBytes));
		default:
			return null;
		}
	}
}
