/*
 * Joins the market-data and trading recorder contracts into the single type that DataRecorder
 * implements.
 */
package velox.recorder;

public interface IRecorder extends IDataRecorderExt, ITradingRecorder {
}
