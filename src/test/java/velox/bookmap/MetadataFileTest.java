/*
 * Checks that MetadataFile blocks travel with a file written through
 * EncryptedFiles.createOutputStream and come back through createReader. The second test also
 * covers a file whose metadata is read, updated and closed again.
 */
package velox.bookmap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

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
		// The stamp is set after the data stream has closed, so closing the metadata object
		// afterwards must be enough to store it.
		metadata.updateLastUpdate(123L);
		metadata.close();

		MetadataFile read = new MetadataFile();
		try (BufferedReader reader = EncryptedFiles.createReader(file, read, true, false)) {
			assertEquals("one", reader.readLine());
		}
		// Reading fills in the version field, which is 1 for this file.
		assertEquals(1, read.version);
		assertEquals(123L, read.getOrCreateLastUpdate().getLastUpdate());
	}

	@Test
	public void updatingMetadataReadFromAFileKeepsTheFileReadable() throws IOException {
		File file = folder.newFile();
		MetadataFile metadata = new MetadataFile();
		OutputStream out = EncryptedFiles.createOutputStream(file, metadata, true, true);
		out.write("one\ntwo\n".getBytes());
		metadata.setVersion("7.1");
		out.close();
		metadata.close();

		MetadataFile read = new MetadataFile();
		// Reading first loads the existing blocks; open then ties the same object back to the
		// file, so the update and close that follow change it.
		EncryptedFiles.createReader(file, read, true, false).close();
		read.open(file);
		read.updateLastUpdate(999L);
		read.close();

		MetadataFile again = new MetadataFile();
		try (BufferedReader reader = EncryptedFiles.createReader(file, again, true, false)) {
			assertEquals(asList("one", "two"), reader.lines().collect(Collectors.toList()));
		}
		List<MetadataBlock> blocks = again.getBlocks();
		// The new stamp comes first, and the version block set at write time survives as the
		// second block.
		assertEquals("Last update @: 999", blocks.get(0).toString());
		assertEquals("7.1", ((VersionBlock) blocks.get(1)).getVersion());
	}
}
