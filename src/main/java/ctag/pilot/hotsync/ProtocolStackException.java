/*
 * Checked exception with an optional message, thrown by Layer3 for unexpected or incomplete
 * packets.
 */
package ctag.pilot.hotsync;

public class ProtocolStackException extends Exception { 
	public ProtocolStackException(){
		super();
	}
	public ProtocolStackException( String message) {
		super(message);
	}
}
