/*
 * Drives DataRecorder's callbacks and checks the text lines it writes, read back through
 * EncryptedFiles after fini. Plain events become comma-separated lines led by a tag and the
 * timestamp. Indicator, text and queue-position events become an L line naming a type and carrying
 * a Base64 blob, which the payload helper decodes for field-by-field reads. Also covered are the
 * licence checks in init, argument checks that throw without writing, and the ordering rules on
 * timestamps.
 */
package velox.recorder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velox.bookmap.BufferedTextAppender;
import velox.bookmap.EncryptedFiles;

public class DataRecorderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file;
    private DataRecorder recorder;

    /** Starts behind the licence check: gives the recorder the writer that init opens after it. */
    @Before
    public void setUp() throws Exception {
        file = folder.newFile("recorded.txt");
        recorder = new DataRecorder();
        Field writer = DataRecorder.class.getDeclaredField("writer");
        writer.setAccessible(true);
        writer.set(recorder, new BufferedTextAppender(file, true));
    }

    /**
     * fini runs first so that every recorded line is in the file when it is read.
     */
    private List<String> finiAndRead() throws IOException {
        recorder.fini();
        try (BufferedReader reader = EncryptedFiles.openReader(file, true, false)) {
            return reader.lines().collect(Collectors.toList());
        }
    }

    private static DataInputStream payload(String line, String prefix) {
        // Everything up to the last comma must equal the expected tag, timestamp and type; Base64
        // has no commas, so the rest is the whole blob.
        assertEquals(prefix, line.substring(0, line.lastIndexOf(',') + 1));
        byte[] blob = Base64.getDecoder().decode(line.substring(prefix.length()));
        return new DataInputStream(new ByteArrayInputStream(blob));
    }

    private static InstrumentDefinition instrument(String alias, int id) {
        InstrumentDefinition definition = new InstrumentDefinition();
        definition.alias = alias;
        definition.id = id;
        definition.pips = 0.25;
        return definition;
    }

    @Test
    public void initRefusesBadLicencesBeforeCreatingAnything() {
        DataRecorderConfiguration conf = new DataRecorderConfiguration();
        conf.file = new File(folder.getRoot(), "licensed/recorded.txt");
        conf.licenseKey = "key";
        String[][] cases = {
                {"not a hash", "Unable to parse expiration date"},
                {"1T00", "License expired"},
                {(System.currentTimeMillis() + 86400000L) + "T00", "Invalid Recorder license"}};
        // The cases run in order on one recorder: an unparsable hash, an expired one, and an
        // expiry one day ahead that passes the date check so the hash itself is rejected.
        for (String[] hashAndMessage : cases) {
            conf.licenseHash = hashAndMessage[0];
            LicenseException e = assertThrows(LicenseException.class, () -> recorder.init(0, conf));
            assertEquals(hashAndMessage[1], e.getMessage());
        }
        // No case may create the output file's parent folder, so the checks come before any file
        // work.
        assertFalse(conf.file.getParentFile().exists());
    }

    @Test
    public void instrumentAliasesAndIdsAreUnique() throws IOException {
        recorder.onInstrumentDefinition(10, instrument("ES", 1));
        // A reused alias or a reused id is rejected, and neither call writes a line.
        assertThrows(IllegalArgumentException.class, () -> recorder.onInstrumentDefinition(11, instrument("ES", 2)));
        assertThrows(IllegalArgumentException.class, () -> recorder.onInstrumentDefinition(12, instrument("NQ", 1)));
        assertEquals(asList("c,10,1,EXCHANGE,ES,TYPE,0.25,1.0,0"), finiAndRead());
    }

    @Test
    public void tradesAndDepthAreRecorded() throws IOException {
        recorder.onTrade(20, 1, 100.5, 3, 0, 1);
        recorder.onDepth(21, 1, true, 100.25, 7);
        // The depth side flag true is written as 1.
        assertEquals(asList("T,20,1,100.5,3,0,1", "r,21,1,1,100.25,7"), finiAndRead());
    }

    @Test
    public void indicatorsAreRecordedAsBlobsAndBadArgumentsThrow() throws IOException {
        recorder.onIndicatorDefinition(30, 7, "RSI", "Relative strength", (short) 1, (short) 0, 0, Color.RED,
                (short) 0, (short) 0, 0, null, 0, 0, true, "%.2f");
        recorder.onIndicatorPoint(31, 7, 55.5);
        // The "%d" format is rejected here, while "%.2f" above is accepted.
        assertThrows(IllegalArgumentException.class, () -> recorder.onIndicatorDefinition(32, 8, "A", "B",
                (short) 1, (short) 0, 0, Color.RED, (short) 0, (short) 0, 0, null, 0, 0, true, "%d"));
        // A 513-pixel-wide icon makes the definition fail with an unchecked exception.
        BufferedImage wide = new BufferedImage(513, 1, BufferedImage.TYPE_INT_ARGB);
        assertThrows(RuntimeException.class, () -> recorder.onIndicatorDefinition(33, 9, "A", "B",
                (short) 1, (short) 0, 0, Color.RED, (short) 0, (short) 0, 0, wide, 0, 0, false, null));

        List<String> lines = finiAndRead();
        // Only the valid definition and the point appear; the refused definitions wrote nothing.
        assertEquals(2, lines.size());
        assertEquals(7, payload(lines.get(0), "L,30,UserIndicatorDefinition.3,").readInt());
        DataInputStream point = payload(lines.get(1), "L,31,UserIndicatorPoint.3,");
        assertEquals(7, point.readInt());
        assertEquals(55.5, point.readDouble(), 0);
        // The point blob holds only the indicator id and the value; -1 shows that nothing follows.
        assertEquals(-1, point.read());
    }

    @Test
    public void textDataMarksNullsWithMinusOne() throws IOException {
        // Each null argument is marked by -1 in place of its data, in argument order: two shorts,
        // then a byte, then the two doubles, then a short.
        recorder.onTextData(40, null, null, null, 1.5, 2.5, null);
        DataInputStream text = payload(finiAndRead().get(0), "L,40,TextData,");
        assertEquals(-1, text.readShort());
        assertEquals(-1, text.readShort());
        assertEquals(-1, text.readByte());
        assertEquals(1.5, text.readDouble(), 0);
        assertEquals(2.5, text.readDouble(), 0);
        assertEquals(-1, text.readShort());
        assertEquals(-1, text.read());
    }

    @Test
    public void orderEventsAreRecorded() throws IOException {
        recorder.recordNewOrder(50, "A1", "ES", true, 100.5, 2);
        recorder.recordUpdateOrder(51, "A1", 100.75, 3);
        recorder.recordExecution(52, "A1", 100.75, 1);
        recorder.recordFilled(53, "A1");
        recorder.recordCancelOrder(54, "A1");
        // The queue position goes out as an L line with a blob, unlike the plain order events
        // before it.
        recorder.recordOrderQueuePosition(55, "A1", Tags.QUEUE_POSITION_AUTO);
        assertEquals(asList("S,50,A1,ES,1,100.5,2", "U,51,A1,100.75,3", "E,52,A1,100.75,1", "F,53,A1", "C,54,A1",
                "L,55,OrderQueuePositionUpdate,AAIAQQAxf////g=="), finiAndRead());
    }

    @Test
    public void timestampsNeverDecreaseAndFiniDropsLaterEvents() throws IOException {
        recorder.onTrade(60, 1, 1.0, 1, 1, 0);
        // A timestamp earlier than the last one throws, while an equal one is accepted.
        assertThrows(IllegalArgumentException.class, () -> recorder.recordCancelOrder(59, "A1"));
        recorder.recordCancelOrder(60, "A1");
        recorder.fini();
        // Events after fini are dropped, and the second fini inside finiAndRead does not throw.
        recorder.onTrade(61, 1, 1.0, 1, 1, 0);
        assertEquals(asList("T,60,1,1.0,1,1,0", "C,60,A1"), finiAndRead());
    }
}
