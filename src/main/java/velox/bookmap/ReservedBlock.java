/*
 * Placeholder block of zero bytes whose data length is the free space left in the metadata area.
 */
package velox.bookmap;

import java.util.Arrays;

public class ReservedBlock extends MetadataBlock {

	public ReservedBlock(int reservedSize) {
		super(RESERVED, 0);
		resize(reservedSize);
	}

	public void resize(int reservedSize) {
		data = new byte[reservedSize];
		Arrays.fill(data, (byte) 0);
	}

	public int getLength() {
		return data.length;
	}
}
