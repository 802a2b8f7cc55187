/*
 * Metadata block holding one timestamp, kept both as a long and as its 8 big-endian bytes in data,
 * so toBytes writes the current value.
 */
package velox.bookmap;

public class LastUpdateBlock extends MetadataBlock{
	private long lastUpdate;

	public LastUpdateBlock(){
		this(0);
	}
	
	public LastUpdateBlock(long lastUpdateTimestamp) {
		super(LAST_UPDATED, 8);
		setLastUpdate(lastUpdateTimestamp);
	}
	
	public void setLastUpdate(long lastUpdateTimestamp) {
		this.lastUpdate = lastUpdateTimestamp;
		byte[] ts = new ByteConverter().longToBytes(lastUpdateTimestamp);
		System.arraycopy(ts, 0, data, 0, data.length);
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public String toString(){
		return "Last update @: " + lastUpdate;
	}
}
