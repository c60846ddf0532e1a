/*
 * Checked exception carrying an optional message and no further state.
 */
package ctag.pilot.hotsync;

public class TimeOutException extends Exception { 
	public TimeOutException(){
		super();
	}
	public TimeOutException( String message) {
		super(message);
	}
}
