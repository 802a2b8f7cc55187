/*
 * Base metadata record serialized as a 4-byte type, a 4-byte length and the data bytes, all
 * big-endian; subclasses fill data.
 */
package velox.bookmap;

public class MetadataBlock {
	public static final int RESERVED = 1;
	protected final static int LAST_UPDATED = 3;
	private final int type;
	protected byte[] data;
	
	protected MetadataBlock(int type, int dataSize) {
		this.type = type;
		this.data = new byte[dataSize];
	}

	public int getSize() {
		// On-disk size including the 8-byte header, e.g. 16 for an 8-byte timestamp. MetadataFile
		// uses it for offsets and to shrink the reserved block.
		return 4 + 4 + data.length;
	}
	
	public byte[] toBytes() {
		ByteConverter byteConverter = new ByteConverter();

		byte result[] = new byte[getSize()];
		int offset = 0;
		
		byte typeBytes[] = byteConverter.intToBytes(type);
		for (int i = 0; i < 4; ++i)
			result[offset++] = typeBytes[i];
		
		byte lengthBytes[] = byteConverter.intToBytes(data.length);
		for (int i = 0; i < 4; ++i)
			result[offset++] = lengthBytes[i];
		
		for (int i = 0; i < data.length; ++i)
			result[offset++] = data[i];
		
		return result;
	}
}
