package velox.bookmap;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherInputStream;

/**
 * CipherInputStream throws BadPaddingException at it's close.
 * That is is case when last byte of input is not completed up to cypher block border.
 * This wrapper ignores such padding errors on close.
 * */
class PaddingTolerantInputStream extends InputStream {
	final CipherInputStream cipherStream;

	public PaddingTolerantInputStream(CipherInputStream cipherStream) {
		this.cipherStream = cipherStream;
	}

	@Override
	public int read() throws IOException {
		// Only the single-byte read is overridden, so bulk reads go through InputStream's
		// byte-by-byte default.
		return cipherStream.read();
	}

	@Override
	public void close() throws IOException{
		try {
			cipherStream.close();
		} catch (IOException e) {
			// Other IOExceptions still propagate.
			if (e.getCause() instanceof BadPaddingException) {
				//NOP
			}
			else throw e;
		}
	}
}
