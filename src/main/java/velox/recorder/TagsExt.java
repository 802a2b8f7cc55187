/*
 * Shared integer constants: side codes 1, -1 and 0, and two queue-position values just below
 * Integer.MAX_VALUE.
 */
package velox.recorder;

public class TagsExt {
    
    public static final int BUY_SIDE = 1;
    public static final int SELL_SIDE = -1;
    public static final int UNKNOWN_SIDE = 0;
	
	public static final int OTC_TYPE_NONE = 0;

	public static final int QUEUE_POSITION_AUTO = Integer.MAX_VALUE - 1;
	public static final int QUEUE_POSITION_HIDE = Integer.MAX_VALUE - 2;
	

}
