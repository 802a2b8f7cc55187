package velox.bookmap;

public class MetadataBlockFactory {
	public static MetadataBlock createBlock(int id, byte[] blockBytes) {
		switch (id) {
		case MetadataBlock.RESERVED:
			return new ReservedBlock(blockBytes.length);
		case MetadataBlock.LAST_UPDATED:
			ByteConverter bc = new ByteConverter();
			return new LastUpdateBlock(bc.bytesToLong(blockBytes));
		case VersionBlock.ID:
			return new VersionBlock(new String(blockBytes));
		default:
			return null;
		}
	}
}
