/*
 * Fields written into a DataRecorder 'c' line; alias and id must each be unique within one
 * recording.
 */
package velox.recorder;

public class InstrumentDefinition {
    public String type = "TYPE";
    public String exchange = "EXCHANGE";
    public String alias;
    public int id;
    public double pips;
    public double multiplier = 1; 
    public int depth = 0;
}
