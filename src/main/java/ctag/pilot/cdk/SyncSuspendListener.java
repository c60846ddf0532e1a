package ctag.pilot.cdk;

/** Interface to be implemented by Host of the jSync package.
 * Allows Sync to be suspended and aborted by the Host
 * During Sync, the host expects the Sync to be suspended at some point, then
 * later expect it to be continued (if Sync shouldn't be aborted) or to be aborted.
 */
public interface SyncSuspendListener {
	/** SyncSuspend is only allowed to return true for a positiv suspension.
	 * it, however, may return always false, to signal that it doesn't like an suspension.
	 */
	public boolean syncSuspend();
	/**
	 * Called after a successful syncSuspend, when the user decides not to abort.
	 */
	public boolean syncContinue();
	/**
	 * Called after a successful syncSuspend, when the user confirms the abort.
	 */
	public boolean syncAbort();
}
