/*
 * Checked exception with an optional message, thrown by waitingForWakeup after six failed reads.
 */
package ctag.pilot.hotsync;

public class PilotDeadException extends Exception { 
	public PilotDeadException(){
		super();
	}
	public PilotDeadException( String message) {
		super(message);
	}
}
