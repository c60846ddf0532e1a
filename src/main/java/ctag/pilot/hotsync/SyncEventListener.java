/*
 * Callback interface for a text message, plus end and abort notices without arguments.
 */
package ctag.pilot.hotsync;

public interface SyncEventListener {
	public void processMessage( final String message);

	public void processEnd();

	public void processAbort();
}
