/*
 * Converts int and long values to and from big-endian bytes. Each instance reuses its own two
 * ByteBuffers, so calls on one instance must not overlap across threads.
 */
package velox.bookmap;

import java.nio.ByteBuffer;

public class ByteConverter {
    private ByteBuffer longBuffer = ByteBuffer.allocate(Long.BYTES);
    private ByteBuffer intBuffer = ByteBuffer.allocate(Integer.BYTES);

    public byte[] longToBytes(long x) {
        longBuffer.clear();
        longBuffer.putLong(x);
        // Clones because the backing array is reused and overwritten by the next call.
        return longBuffer.array().clone();
    }
    
	public long bytesToLong(byte[] bytes) {
		return bytesToLongAt(bytes, 0);
	}

	public long bytesToLongAt(byte[] bytes, int offset) {
        longBuffer.clear();
        longBuffer.put(bytes,offset, Long.BYTES);
        // The put leaves the position at 8; flip moves it back to 0 so getLong reads the bytes
        // just written instead of underflowing.
        longBuffer.flip();//need flip 
        return longBuffer.getLong();
    }
    
    public byte[] intToBytes(int x) {
        intBuffer.clear();
        intBuffer.putInt(x);
        return intBuffer.array().clone();
    }
    
    public int bytesToInt(byte[] bytes) {
    	return bytesToIntAt(bytes, 0);
    }
    
    public int bytesToIntAt(byte[] bytes, int offset) {
        intBuffer.clear();
        intBuffer.put(bytes, offset, Integer.BYTES);
        intBuffer.flip();//need flip 
        return intBuffer.getInt();
    }
}
