/*
 * Checks that text written through EncryptedFiles.openWriter in any mix of encryption and
 * compression reads back through openReader. It also checks how openReader's two flags decide
 * which files it accepts. Each file comes from the TemporaryFolder rule, so no two tests share a
 * file.
 */
package velox.bookmap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptedFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the same two lines in the chosen mode; the writer is closed before returning so all
	 * buffered text reaches the file.
	 */
	private File write(boolean encrypt, boolean compress) throws IOException {
		File file = folder.newFile();
		try (BufferedWriter writer = EncryptedFiles.openWriter(file, encrypt, compress)) {
			writer.write("one\ntwo\n");
		}
		return file;
	}

	private static List<String> read(File file, boolean allowProtected, boolean allowUnrecognized) throws IOException {
		try (BufferedReader reader = EncryptedFiles.openReader(file, allowProtected, allowUnrecognized)) {
			return reader.lines().collect(Collectors.toList());
		}
	}

	@Test
	public void textReadsBackInEveryMode() throws IOException {
		for (boolean encrypt : new boolean[] {true, false}) {
			for (boolean compress : new boolean[] {true, false}) {
				// All four mode pairs must yield both lines even though unrecognized files are
				// refused, so every written format is recognized.
				assertEquals(asList("one", "two"), read(write(encrypt, compress), true, false));
			}
		}
	}

	@Test
	public void protectedFilesAreRefusedUnlessAllowed() throws IOException {
		for (boolean compress : new boolean[] {true, false}) {
			File file = write(true, compress);
			// Encrypted output, compressed or not, is refused with the same message when protected
			// files are not allowed.
			IOException e = assertThrows(IOException.class, () -> EncryptedFiles.openReader(file, false, false));
			assertEquals("File format is not supported", e.getMessage());
		}
	}

	@Test
	public void unrecognizedFilesComeBackRawOnlyWhenAllowed() throws IOException {
		File file = folder.newFile();
		// Raw bytes that openReader does not recognize as any of its formats.
		Files.write(file.toPath(), "a plain text line of more than 32 bytes\n".getBytes());
		assertEquals(asList("a plain text line of more than 32 bytes"), read(file, true, true));
		IOException e = assertThrows(IOException.class, () -> EncryptedFiles.openReader(file, true, false));
		assertEquals("File format is not supported", e.getMessage());
	}
}
