package velox.recorder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Market-data and indicator events. Every timestamp must be at least the firstTimestamp given to
 * init and no lower than the previous event's.
 */
public interface IDataRecorderExt {

	/**
	 * Initializes recorder (opens the file) and writes the file header
	 * @param firstTimestamp must be less or equal to timestamp for all other functions 
	 * @param configuration the configuration with the file to write data
	 */
    void init(long firstTimestamp, DataRecorderConfiguration configuration) throws IOException, LicenseException;
    /**
     * Closes the file. Events sent after this are dropped until the next init.
     */
    void fini() throws IOException;
    
    /**
     * Records instrument definition
     * @param timestamp
     * @param definition
     */
    void onInstrumentDefinition(long timestamp, InstrumentDefinition definition) throws IOException;
    
    /**
     * Records trade
     * @param timestamp
     * @param instrumentId
     * @param price
     * @param size
     * @param isBid 
     * @param isImplied
     */
    void onTrade(long timestamp, int instrumentId, double price, 
            int size, int isBid, int isImplied) throws IOException;
    
    /**
     * Records depth update message
     * @param timestamp
     * @param instrumentId
     * @param isBid
     * @param price
     * @param size
     */
    void onDepth(long timestamp, int instrumentId, boolean isBid, double price, int size) throws IOException;    
    
    /**
     * Records indicator definition
     */
    void onIndicatorDefinition(long timestamp, int indicatorId, String shortName, String description, 
            short indicatorSlot, short lineStyle, int colorMask, Color pathColor, short timeSpanHorizontal, 
            short timeSpanVertical, int location, BufferedImage customImage, int customImageXOffset, 
            int customImageYOffset, boolean enableInfoForListeners, String infoForListeners) throws IOException;
    
    /**
     * Records indicator point update
     * @param timestamp
     * @param indicatorId
     * @param value
     */
    void onIndicatorPoint(long timestamp, int indicatorId, double value) throws IOException;
    
    /**
     * Places text at x and y. Null strings and a null autoReplaceDown are recorded as absent
     * rather than rejected.
     */
    void onTextData(long timestamp, String id, String text, Boolean autoReplaceDown, 
            double x, double y, String styleID) throws IOException;

}
