/*
 * Contract for recording order events, each keyed by a messageId string. DataRecorder writes each
 * event as one text line, except queue positions, which go into a binary blob.
 */
package velox.recorder;

import java.io.IOException;

public interface ITradingRecorder {

    void recordNewOrder(long timestamp, String messageId, String alias, 
            boolean isBuy, double price, int qty) throws IOException;
    
    void recordUpdateOrder(long timestamp, String messageId, double price, int qty) throws IOException;

    void recordCancelOrder(long timestamp, String messageId) throws IOException;
    
    void recordExecution(long timestamp, String messageId, double price, int qty) throws IOException;
    
    void recordFilled(long timestamp, String messageId) throws IOException;

    void recordOrderQueuePosition(long timestamp, String messageId, int orderQueuePosition) throws IOException;

}
