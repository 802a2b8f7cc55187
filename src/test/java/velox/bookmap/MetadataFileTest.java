package velox.bookmap;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetadataFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void lastUpdateStampReadsBackWithVersionOne() throws IOException {
		File file = folder.newFile();
		MetadataFile metadata = new MetadataFile();
		try (OutputStream out = EncryptedFiles.createOutputStream(file, metadata, true, true)) {
			out.write("one\n".getBytes());
		}
		metadata.updateLastUpdate(123L);
		metadata.close();

		MetadataFile read = new MetadataFile();
		try (BufferedReader reader = EncryptedFiles.createReader(file, read, true, false)) {
			assertEquals("one", reader.readLine());
		}
		assertEquals(1, read.version);
		assertEquals(123L, read.getOrCreateLastUpdate().getLastUpdate());
	}
}
