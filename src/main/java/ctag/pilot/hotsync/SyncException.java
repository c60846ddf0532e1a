/*
 * Checked exception carrying an optional message and no further state.
 */
package ctag.pilot.hotsync;

public class SyncException extends Exception { 
	public SyncException(){
		super();
	}
	public SyncException( String message) {
		super(message);
	}
}
