/*
 * Writes market data and order events to a text file, one comma-separated line per event, each
 * starting with a one-letter type tag and the event timestamp. init must come first: it checks the
 * license, opens the BufferedTextAppender and writes the 'f' header. Every recording method writes
 * nothing while no writer is open, and fini closes the writer and returns to that state. All
 * methods share lastTimestamp, which rejects a timestamp smaller than the last one. Indicator,
 * text and queue-position events are packed into binary with DataOutputStream and stored
 * Base64-encoded in 'L' lines, with a marker naming the layout.
 */
package velox.recorder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import velox.bookmap.BufferedTextAppender;
import velox.bookmap.LicenseUtil;

/**
 * The license helpers parseExpiration and computeLicenseToken used by checkLicense are inherited
 * from LicenseUtil, since this class does not define them.
 */
public class DataRecorder extends LicenseUtil implements IRecorder {

    /**
     * Platform-dependent, so the same events written on different systems can differ in their line
     * endings.
     */
    private final static String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Null before init and after fini; each recording path tests it before writing.
	 */
	private BufferedTextAppender writer = null;
	/**
	 * Highest timestamp accepted so far; init resets it to firstTimestamp.
	 */
	private long lastTimestamp = 0;
	/**
	 * Together with ids, used only by onInstrumentDefinition to reject repeats; both sets are
	 * emptied by init.
	 */
	private Set<String> aliases = new HashSet<String>();
	private Set<Integer> ids = new HashSet<Integer>();
	
	/**
	 * The expiration is parsed from the hash itself, and the hash must equal one of two tokens
	 * built from the key and that expiration, one with the indicator flag and one without; the
	 * result says whether the with-indicators token matched and is passed to the appender.
	 */
	private boolean checkLicense(String licenseKey, String licenseHash) throws LicenseException {
	    long expiredTime = parseExpiration(licenseHash);
        boolean indicatorsAllowed = licenseHash.equals(computeLicenseToken(licenseKey, expiredTime, true));
        boolean withoutIndicatorsAllowed = licenseHash.equals(computeLicenseToken(licenseKey, expiredTime, false));
        if (!withoutIndicatorsAllowed && !indicatorsAllowed)
            throw new LicenseException("Invalid Recorder license");
        return indicatorsAllowed;
	}
	
	/**
	 * Equal timestamps pass: with lastTimestamp 100, a call with 100 is accepted and a call with
	 * 99 throws. Callers run this before appending, so a rejected event writes nothing.
	 */
	private void checkTimestamp(long timestamp) {
		if (timestamp >= lastTimestamp) lastTimestamp = timestamp;
		else throw new IllegalArgumentException("Timestamp should not decrease (newer timestamp was specified before)");
	}

	/**
	 * Initializes recorder (opens the file) and writes the file header
	 * @param firstTimestamp must be less or equal to timestamp for all other functions 
	 * @param conf the configuration with the file to write data
	 */
	public void init(long firstTimestamp, DataRecorderConfiguration conf) throws IOException, LicenseException {
	    // Runs before any file work, so a failed license check creates no directory and opens no
	    // file.
	    boolean indicatorsAllowed = checkLicense(conf.licenseKey, conf.licenseHash);
	    
    	File dir = conf.file.getParentFile();
    	// A null parent means a bare file name, so no directory is created.
    	if (dir != null) if (!dir.isDirectory()) dir.mkdirs(); 
    	// Later events must be at or after firstTimestamp, even if an earlier session reached a
    	// higher timestamp.
    	lastTimestamp = firstTimestamp;
        aliases.clear();
        ids.clear();
		writer = new BufferedTextAppender(conf.file, indicatorsAllowed);

		// 'f' means 'file header'
		writer.append('f').append(',');
		writer.append(firstTimestamp).append(',');
		// The header has the fixed shape f,firstTimestamp,-1,dataSource, for example
		// f,1000,-1,REC.
		writer.append(-1).append(',');
		writer.append(conf.dataSource).append(LINE_SEPARATOR);
	}
	
	public void fini() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}
	
	public void onInstrumentDefinition(long timestamp, InstrumentDefinition definition) throws IOException {
		if (writer == null) return;
		checkTimestamp(timestamp);

		// Alias is checked before id, so when the alias is new but the id repeats, the alias stays
		// recorded and a retry with that alias also fails; the timestamp has already been accepted
		// either way.
		if 		(!aliases.add(definition.alias)) 
			throw new IllegalArgumentException("Alias " + definition.alias + " was used before");
		if 		(!ids.add(definition.id))
			throw new IllegalArgumentException("Id " + definition.id + " was used before");

		// 'c' means 'create instrument'
		writer.append('c').append(',');
		writer.append(timestamp).append(',');
		writer.append(definition.id).append(',');
		writer.append(definition.exchange).append(',');
		writer.append(definition.alias).append(',');
		writer.append(definition.type).append(',');
		writer.append(definition.pips).append(',');
		writer.append(definition.multiplier).append(',');
		// Full line layout: c,timestamp,id,exchange,alias,type,pips,multiplier,depth.
		writer.append(definition.depth).append(LINE_SEPARATOR);
		// Instrument definitions and order events call flushBuffer right away; trade, depth and
		// blob lines do not.
		writer.flushBuffer();
	}
	
	/**
	 * Records trade
	 * @param timestamp
	 * @param instrumentId
	 * @param price
	 * @param size
	 * @param isBid 
	 * @param isImplied
	 */
	public void onTrade(long timestamp, int instrumentId, double price, int size, int isBid, int isImplied) throws IOException {
		// isBid and isImplied are written exactly as the given ints, unlike onDepth, which turns
		// its boolean into 1 or 0.
		if (writer == null) return;
		checkTimestamp(timestamp);

		// 'T' means 'trade'
		writer.append('T').append(',');
		writer.append(timestamp).append(',');
		writer.append(instrumentId).append(',');
		writer.append(price).append(',');
		writer.append(size).append(',');
		writer.append(isBid).append(',');
		writer.append(isImplied).append(LINE_SEPARATOR);
	}

	/**
	 * Line layout L,timestamp,marker,payload. The standard Base64 alphabet has no comma, so the
	 * payload cannot add fields.
	 */
	private void recordBlob(long timestamp, String marker, byte[] blob) throws IOException {
        if (writer == null) return;
        checkTimestamp(timestamp);

        // 'L' means Blob, additional information is stored in marker
        writer.append('L').append(',');
        writer.append(timestamp).append(',');
        writer.append(marker).append(',');
        // Base64 output is plain ASCII, so the platform default charset used by this String
        // constructor does not change it.
        writer.append(new String(Base64.getEncoder().encode(blob))).append(LINE_SEPARATOR);
    }
	
	/**
	 * Records depth update message
	 * @param timestamp
	 * @param instrumentId
	 * @param isBid
	 * @param price
	 * @param size
	 */
	public void onDepth(long timestamp, int instrumentId, boolean isBid, double price, int size) throws IOException {
		if (writer == null) return;
		checkTimestamp(timestamp);

		// 'r' means 'depth messages were received'
		writer.append('r').append(',');
		writer.append(timestamp).append(',');
		writer.append(instrumentId).append(',');
		writer.append(isBid ? 1 : 0).append(',');
		writer.append(price).append(',');
		writer.append(size).append(LINE_SEPARATOR);
	}

	/**
     * Records indicator definition
     */
	public void onIndicatorDefinition(long timestamp, int indicatorId, String shortName, String description, 
            short indicatorSlot, short lineStyle, int colorMask, Color pathColor, short timeSpanHorizontal, 
            short timeSpanVertical, int location, BufferedImage customImage, int customImageXOffset, 
            int customImageYOffset, boolean enableInfoForListeners, String infoForListeners) throws IOException {
	    // validates the format string, throws if it is malformed
	    if (infoForListeners != null) String.format(infoForListeners, 1.0);
	    // The marker names the binary layout built by encodeIndicatorDefinition. The encoding
	    // runs, and can throw, even when no writer is open, because recordBlob checks the writer
	    // only afterwards.
	    recordBlob(timestamp,
	            "UserIndicatorDefinition.3",
	            DataRecorder.encodeIndicatorDefinition(indicatorId, shortName, description, 
	                indicatorSlot, lineStyle, colorMask, pathColor, timeSpanHorizontal, timeSpanVertical, 
	                location, customImage, customImageXOffset, customImageYOffset, 
	                enableInfoForListeners, infoForListeners));
	}

    /**
     * Big-endian layout. Each string is a short character count followed by two bytes per char, so
     * "EMA" becomes 00 03 and then six bytes. shortName, description and pathColor must not be
     * null, or a NullPointerException is thrown here.
     */
    public static byte[] encodeIndicatorDefinition(int indicatorId, String shortName,
            String description, short indicatorSlot, short lineStyle,
            int colorMask, Color pathColor, short timeSpanHorizontal,
            short timeSpanVertical, int location, BufferedImage customImage,
            int customImageXOffset, int customImageYOffset,
            boolean enableInfoForListeners, String infoForListeners)
            throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream encoder = new DataOutputStream(buf);
        
        encoder.writeInt(indicatorId);
        // The count is of chars, not bytes, and writeShort keeps only the low 16 bits, so a name
        // longer than 32767 chars reads back as a negative count.
        encoder.writeShort(shortName.length());
        encoder.writeChars(shortName);
        encoder.writeShort(description.length());
        encoder.writeChars(description);
        
        encoder.writeShort(indicatorSlot);
        encoder.writeShort(lineStyle);
        encoder.writeInt(colorMask);
        // getRGB packs alpha, red, green and blue into one int.
        encoder.writeInt(pathColor.getRGB());
        encoder.writeShort(timeSpanHorizontal);
        encoder.writeShort(timeSpanVertical);
        encoder.writeInt(location);
        encoder.writeBoolean(enableInfoForListeners);
        // A 512x512 image passes, while a width or height of 513 throws before any image bytes are
        // written. A present image is stored as its PNG byte count followed by the PNG bytes, and
        // -1 marks no image.
        if (customImage != null) {
            if (customImage.getWidth() > 512 || customImage.getHeight() > 512) throw new RuntimeException("Icon should not be bigger then 512x512");
            
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(customImage, "png", png);
            encoder.writeInt(png.size());
            encoder.write(png.toByteArray());
        } else { 
            encoder.writeInt(-1);
        }
        encoder.writeInt(customImageXOffset);
        encoder.writeInt(customImageYOffset);
        // -1 marks a null string, which keeps it apart from an empty string, whose count is 0.
        encoder.writeShort(infoForListeners == null ? -1 : infoForListeners.length());
        if (infoForListeners != null) encoder.writeChars(infoForListeners);
        
        return buf.toByteArray();
    }
	
	/**
	 * Records indicator point update
	 * @param timestamp
	 * @param indicatorId
	 * @param value
	 */
	public void onIndicatorPoint(long timestamp, int indicatorId, double value) throws IOException {
        // The payload is 12 bytes, a 4-byte id and an 8-byte double, which Base64 turns into 16
        // characters.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream encoder = new DataOutputStream(buf);
        
        encoder.writeInt(indicatorId);
        encoder.writeDouble(value);
        
        recordBlob(timestamp, "UserIndicatorPoint.3", buf.toByteArray());
	}
	
    /**
     * Line layout S,timestamp,messageId,alias,side,price,qty, with side 1 for buy and 0 for sell.
     * The alias is not checked against the instrument aliases recorded earlier.
     */
    public void recordNewOrder(long timestamp, String messageId, String alias, 
    		boolean isBuy, double price, int qty) throws IOException {
        if (writer == null) return;
        checkTimestamp(timestamp);

        // 'S' means 'order was send'
        writer.append('S').append(',');
        writer.append(timestamp).append(',');
        writer.append(messageId).append(',');
        writer.append(alias).append(',');
        writer.append(isBuy ? 1 : 0).append(',');
        writer.append(price).append(',');
        writer.append(qty).append(LINE_SEPARATOR);
        writer.flushBuffer();
    }
    
    /**
     * U, E, C and F lines name the order only by messageId, so that id has to match the one given
     * to recordNewOrder.
     */
    public void recordUpdateOrder(long timestamp, String messageId, double price, int qty) throws IOException {
        if (writer == null) return;
        checkTimestamp(timestamp);

        // 'U' means 'order was updated'
        writer.append('U').append(',');
        writer.append(timestamp).append(',');
        writer.append(messageId).append(',');
        writer.append(price).append(',');
        writer.append(qty).append(LINE_SEPARATOR);
        writer.flushBuffer();
    }
    
    public void recordCancelOrder(long timestamp, String messageId) throws IOException {
        if (writer == null) return;
        checkTimestamp(timestamp);

        // 'C' means 'order was cancelled'
        writer.append('C').append(',');
        writer.append(timestamp).append(',');
        writer.append(messageId).append(LINE_SEPARATOR);
        writer.flushBuffer();
    }
    
    public void recordExecution(long timestamp, String messageId, double price, int qty) throws IOException {
        if (writer == null) return;
        checkTimestamp(timestamp);

        // 'E' means 'order was executed'
        writer.append('E').append(',');
        writer.append(timestamp).append(',');
        writer.append(messageId).append(',');
        writer.append(price).append(',');
        writer.append(qty).append(LINE_SEPARATOR);
        writer.flushBuffer();
    }

    public void recordFilled(long timestamp, String messageId) throws IOException {
        if (writer == null) return;
        checkTimestamp(timestamp);

        // 'F' means 'order message fill notification'
        writer.append('F').append(',');
        writer.append(timestamp).append(',');
        writer.append(messageId).append(LINE_SEPARATOR);
        writer.flushBuffer();
    }

    /**
     * messageId must not be null. The payload is a short length, two bytes per char and a 4-byte
     * int, so "A1" encodes to 10 bytes.
     */
    public void recordOrderQueuePosition(long timestamp, String messageId, int orderQueuePosition) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream encoder = new DataOutputStream(buf);
        
        encoder.writeShort(messageId.length());
        encoder.writeChars(messageId);
        encoder.writeInt(orderQueuePosition);
        
        recordBlob(timestamp, "OrderQueuePositionUpdate", buf.toByteArray());
    }

    @Override
    public void onTextData(long timestamp, String id, String text, Boolean autoReplaceDown, 
            double x, double y, String styleID) throws IOException {
        // The marker "TextData" names the layout built by encodeTextData.
        recordBlob(timestamp, "TextData", DataRecorder.encodeTextData(id, text, autoReplaceDown, x, y, styleID));
    }

    /**
     * A null string is written as count -1 with no chars. autoReplaceDown is one byte with three
     * states: -1 for null, 1 for true, 0 for false.
     */
    public static byte[] encodeTextData(String id, String text, Boolean autoReplaceDown, double x, double y, String styleID) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream encoder = new DataOutputStream(buf);
        
        encoder.writeShort(id == null ? -1 : id.length());
        if (id != null) encoder.writeChars(id);
        encoder.writeShort(text == null ? -1 : text.length());
        if (text != null) encoder.writeChars(text);
        encoder.writeByte(autoReplaceDown == null ? -1 : (autoReplaceDown.booleanValue() ? 1 : 0));
        encoder.writeDouble(x);
        encoder.writeDouble(y);
        encoder.writeShort(styleID == null ? -1: styleID.length());
        if (styleID != null) encoder.writeChars(styleID);
        
        return buf.toByteArray();
    }

}
