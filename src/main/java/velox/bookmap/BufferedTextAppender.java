/*
 * Collects appended text in memory and writes it in chunks to a gzip-compressed file opened
 * through EncryptedFiles, encrypted with the flag's key. Call close to write the last partial
 * chunk.
 */
package velox.bookmap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

public class BufferedTextAppender implements AutoCloseable{
	BufferedWriter writer;
	StringBuffer buffer;
	private long flushThreshold;
	
	public BufferedTextAppender(File path,boolean encrypt) throws IOException{
		flushThreshold = 1024*4;
		buffer = new StringBuffer();
		writer = EncryptedFiles.openWriter(path, encrypt, true);
	}
	
	public BufferedTextAppender append(Object obj) throws IOException{
		buffer.append(obj);
	 	// Flushes once the buffer passes 4096 characters, so every full chunk holds at least 4097.
	 	if (buffer.length() > flushThreshold) {
	 		flushBuffer();
	 	}
	 	return this;
	}

	public void close() throws IOException {
		flushBuffer();
		writer.close();
	}

	public void flushBuffer() throws IOException {
		writer.append(buffer);
		writer.flush();
	 	buffer.setLength(0);
	}
}
