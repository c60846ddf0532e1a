/*
 * Checked exception carrying an optional message and no further state.
 */
package ctag.pilot.hotsync;

public class UserBreakException extends Exception { 
	public UserBreakException(){
		super();
	}
	public UserBreakException( String message) {
		super(message);
	}
}
