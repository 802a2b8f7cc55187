/*
 * Writes and reads files laid out as a metadata header, a 16-byte format marker, a random 16-byte
 * IV and an AES/CBC body that may be gzip-compressed inside the cipher. Writing emits the header
 * through MetadataFile, then the marker chosen by the encrypt and compress flags, then the IV. It
 * stacks gzip over the cipher over the buffered file stream. Reading parses the header, matches
 * the marker to pick the key and gzip, reads the IV and builds the inverse chain.
 */
package velox.bookmap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedFiles {
	/**
	 * One marker per encrypt/compress combination. Readers compare whole arrays, so each must stay
	 * distinct from the others and from MetadataFile.HEADER_MAGIC.
	 */
	private static final byte[] MAGIC_PLAIN_GZIP = new byte[] {-54, -21, -58, -49, 75, -44, -103, 31, -66, 84, 11, -25, 58, 121, -69, -34};
    private static final byte[] MAGIC_ENCRYPTED_GZIP = new byte[] {34, 74, 119, -104, -115, -101, -82, 124, 47, -117, -32, -20, -22, 104, -100, 31};
    private static final byte[] MAGIC_PLAIN = new byte[] {-54, -21, -58, -49, 75, -44, -103, 31, -66, 84, 11, -25, 58, 121, -69, -33};
    private static final byte[] MAGIC_ENCRYPTED = new byte[] {34, 74, 119, -104, -115, -100, -82, 124, 47, -117, -32, -20, -22, 104, -100, 31};

	
	/** Open file for output taking care of compression and encryption */
	public static BufferedWriter openWriter(File file, boolean encrypt, boolean compress) throws IOException {
        OutputStream outputStream = openOutputStream(file, encrypt, compress);
        return new BufferedWriter(new OutputStreamWriter(outputStream));
	}

	/** Open file for output taking care of compression and encryption */
	public static OutputStream openOutputStream(File file, boolean encrypt, boolean compress) throws IOException {
		return EncryptedFiles.createOutputStream(file, null, encrypt, compress);
	}
	
	public static OutputStream createOutputStream(File file, MetadataFile metadata, boolean encrypt, boolean compress) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        OutputStream bos = new BufferedOutputStream(fos);

        // If writing the header fails, the file stream is closed before rethrowing so no open
        // handle escapes.
        try {
        	writeMetadataHeader(bos, file, metadata);
        } catch (IOException | RuntimeException e) {
        	fos.close();
        	throw e;
        }
        
        // With system property record_unencrypted set to "1", the body goes out raw after the
        // header, with no marker or IV. Reading it back needs allowUnrecognized, which rewinds to
        // just after the metadata.
        if ("1".equals(System.getProperty("record_unencrypted"))) {
        	return bos;
        }

        byte[] magic = encrypt
                ? (compress ? MAGIC_ENCRYPTED_GZIP : MAGIC_ENCRYPTED)
                : (compress ? MAGIC_PLAIN_GZIP : MAGIC_PLAIN);

        bos.write(magic);

        byte[] keyBytes = getKey(encrypt);

        // A fresh random IV is stored in clear after the marker so the reader can rebuild the
        // cipher.
        SecureRandom rand = new SecureRandom();
        byte[] ivBytes = new byte[16];
        rand.nextBytes(ivBytes);
        bos.write(ivBytes);

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(ivBytes));
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException("This should never happen", e);
        }

        
        FilterOutputStream out = new CipherOutputStream(bos, cipher);
        if (compress) {
        	// syncFlush makes flush() push pending compressed bytes into the cipher, which
        	// BufferedTextAppender.flushBuffer relies on. The cipher still holds any partial
        	// 16-byte block until close.
        	out = new GZIPOutputStream(out, true);
        }
        return out;
	}
	
	/**
	 * Writes the magic, version 1 and 1016 zero bytes, then flushes, so the file is 1036 bytes
	 * long before a RandomAccessFile lays out blocks from offset 20. Example: a 1000-byte reserved
	 * block is added, then a 16-byte LastUpdateBlock shrinks it to 984. Together they fill bytes
	 * 20 to 1027, leaving eight spare bytes before the marker at 1036.
	 */
	private static void writeMetadataHeader(OutputStream bos, File file, MetadataFile metadata) throws IOException {
			MetadataFile meta = new MetadataFile();
    		ByteConverter byteConverter = new ByteConverter();
        	bos.write(MetadataFile.HEADER_MAGIC);
        	bos.write(byteConverter.intToBytes(1));
        	byte reserved[] = new byte[MetadataFile.getReservedSize()];
        	Arrays.fill(reserved, (byte)0);
        	bos.write(reserved);
        	bos.flush();
        	meta.open(file);
        	
        	// Set before reserveMetadata, since writeBlock refuses to write while the version is
        	// unknown.
        	meta.version = 1;
        	meta.reserveMetadata();
        	meta.getOrCreateLastUpdate();
        	
        	// A caller-supplied MetadataFile takes over the open RandomAccessFile and must close
        	// it; otherwise it is closed here.
        	if (metadata != null)
        		metadata.copyFrom(meta);
        	else
        		meta.close();
	}

	/**
	 * Expects the stream just past the format marker; the next 16 bytes are the IV.
	 */
	private static InputStream createDecryptingStream(InputStream is, boolean encrypted, boolean compressed, StreamInjector streamInjector) throws IOException {
		byte[] ivBytes = new byte[16];
        is.read(ivBytes);

        byte[] keyBytes = getKey(encrypted);

        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(ivBytes));
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException("This should never happen", e);
        }
        
        // The injector wraps the raw stream after the IV is consumed, so it sees only ciphertext.
        if (streamInjector != null) {
        	is = streamInjector.injectInputStream(is);
        }
        
        PaddingTolerantInputStream cipherStream = new PaddingTolerantInputStream(new CipherInputStream(is, cipher));
        
        try {
        	// GZIPInputStream reads the gzip header in its constructor, so a bad body can fail
        	// here. The cipher stream is then closed before rethrowing.
        	return compressed ? new GZIPInputStream(cipherStream) : cipherStream;
        } catch (IOException e) {
        	cipherStream.close();
        	throw e;
        }
	}
	
	/**
	 * Open file and return decryption stream. Protected formats are accepted only when allowProtected is set.
	 * If allowUnrecognized is set, a file of unknown format is returned as a raw stream.
	 * 
	 * */
	public static InputStream openInputStream(File file, boolean allowProtected, boolean allowUnrecognized) throws IOException {
		return createInputStream(file, null, allowProtected, allowUnrecognized, null);
	}
	
	public static InputStream createInputStream(File file, MetadataFile metadata, boolean allowProtected, boolean allowUnrecognized, StreamInjector streamInjector) throws IOException {
        // Under 32 bytes there is no room for a marker plus an IV, so detection is skipped and the
        // file is returned raw or rejected.
        if (file.length() >= 32) {
            FileInputStream fis = new FileInputStream(file);
            InputStream is = new BufferedInputStream(fis, 2 * 1024 * 1024);
            

            byte[] magic = new byte[16];
            // Marking before each probe lets an unrecognized file rewind to its start, or to just
            // past the metadata when a header was parsed.
            is.mark(magic.length);
            is.read(magic);
            
            if (Arrays.equals(magic, MetadataFile.HEADER_MAGIC)) {
            	try {
            		readMetadata(is, metadata);
            	} catch (IOException | RuntimeException e) {
            		is.close();
            		throw e;
            	}
            	is.mark(magic.length);
                is.read(magic);
            }
            
            if (Arrays.equals(magic, MAGIC_PLAIN_GZIP)) {
                return createDecryptingStream(is, false, true, streamInjector);
            }
            else if (Arrays.equals(magic, MAGIC_ENCRYPTED_GZIP) && allowProtected) {
                return createDecryptingStream(is, true, true, streamInjector);
            }
            else if (Arrays.equals(magic, MAGIC_PLAIN)) {
                return createDecryptingStream(is, false, false, streamInjector);
            }
            else if (Arrays.equals(magic, MAGIC_ENCRYPTED) && allowProtected) {
                return createDecryptingStream(is, true, false, streamInjector);
            }
            else if (allowUnrecognized) {
                is.reset();
                return is;
            }
            else {
                is.close();
            }
        }

        if (allowUnrecognized) return new FileInputStream(file);
        throw new IOException("File format is not supported");

	}

	/**
	 * Parses what writeMetadataHeader wrote: a version int, then id, size and data for each block
	 * until the reserved block or a negative size, then the eight spare bytes. With null metadata
	 * everything is read and dropped, which still moves the stream to the marker.
	 */
	private static void readMetadata(InputStream is, MetadataFile metadata) throws IOException {
		ByteConverter byteConverter = new ByteConverter();
		byte intBytes[] = new byte[4];
		//Read metadata version
		is.read(intBytes);
		if (metadata != null)
			metadata.version = byteConverter.bytesToInt(intBytes);
		for (;;) {
			//Read block id
			is.read(intBytes);
			int id = byteConverter.bytesToInt(intBytes);
			//Read block size
			is.read(intBytes);
			int size = byteConverter.bytesToInt(intBytes);
			//Read block
			if (size < 0)
				break;
			byte[] blockBytes = new byte[size];
			is.read(blockBytes);
			if (metadata != null) {
				MetadataBlock block = MetadataBlockFactory.createBlock(id, blockBytes);
				// Unknown ids give null and are skipped. noDiskUpdate stops this read path from
				// writing back, and blocks are appended in file order.
				if (block != null)
					metadata.addBlock(block, true);
			}
			
			if (id == MetadataBlock.RESERVED)
				break;
		}		
		//Skip remaining reserved space
		is.read(new byte[8]);
	}
	

	/** Open file for reading, taking care of compression and encryption */
    public static BufferedReader openReader(File file, boolean allowProtected, boolean allowUnrecognized) throws IOException {
        InputStream inputStream = createInputStream(file, null, allowProtected, allowUnrecognized, null);
        InputStreamReader reader = new InputStreamReader(inputStream);
        return new BufferedReader(reader);
    }

    /** Open file for reading, taking care of compression and encryption */
    public static BufferedReader createReader(File file, MetadataFile metadata, boolean allowProtected, boolean allowUnrecognized) throws IOException {
        InputStream inputStream = createInputStream(file, metadata, allowProtected, allowUnrecognized, null);
        InputStreamReader reader = new InputStreamReader(inputStream);
        return new BufferedReader(reader);
    }
	
	/**
	 * Returns one of two fixed 16-byte AES-128 keys, chosen only by the flag.
	 */
	private static byte[] getKey(boolean encrypted) {
        if (encrypted) {
            return new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
        }
        else
            return new byte[] { 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };
    }
	
	/**
	 * Receives the raw stream right after the IV and returns the stream the cipher will read from.
	 */
	public interface StreamInjector {
		InputStream injectInputStream(InputStream input);
	}

}
