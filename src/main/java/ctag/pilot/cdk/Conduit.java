package ctag.pilot.cdk;

import ctag.pilot.DBInfo;
import ctag.pilot.hotsync.JSync;
import ctag.pilot.hotsync.SyncEventListener;

/**
 * This is the abstract super-class that defines Conduits to the PalmPilot.
 */
public abstract class Conduit {


	/**The name of the Conduit. */
	private String fieldConduitName = "Conduit";

	/**The handle of the database the Conduit is related to. */
	protected byte fieldDbHandle = 0;

	/**Actual synchronization properties of the Conduit. */
	protected SyncProperties fieldSyncProperties = null;

	/**The creatorID of the application/database of the Conduit.*/
	protected int    fieldCreatorID = 0;

	/**The directory where messages and data made by the Conduit should be stored.*/
	protected String fieldDirectory = "";

	/**The priority of the Conduit.*/
	protected int    fieldPriority = 0;

	/**The sync direction.
	 */
	protected int    fieldSyncDirection = 0;

	/**How does this Conduit want to be integrated ?*/
	protected int    fieldIntegrate = 0;

	/**The module name of this Conduit.*/
	protected String fieldModule = "";

	/**The SyncDialog listener. May be null. */
	private SyncEventListener seL = null;

	/**Constructs a new Conduit.
	 */
	public Conduit() {

	}

	/**This method allows for registration of a SyncEventListener in order to receive notifications of events serviced by the Conduit.
	*@param sel SyncEventListener which receives the message.
	*/
	public void addSyncEventListener(SyncEventListener sel) {

		// Only one listener is kept; a later call replaces the earlier one.
		seL = sel;
	}

	/**This method notifies the only registered SyncEventListener, if there is any.
	*@param msg The string containing the message.
	*/
	public void fireMessage(String msg) {
		// Messages are dropped when no listener is registered.
		if (seL != null)
			seL.processMessage(msg);
	}

	/**Returns the name of the Conduit.*/
	public final String getConduitName() {

		return fieldConduitName;
	}

 	/**This method returns the conduit version number.
	**The subclass needs to override this method.
	*/
	public abstract int getConduitVersion();

	/**Returns the ID of the application to which the Conduit is related to.*/
	public int  getCreatorID() {

		return fieldCreatorID;
	}

	/**Returns the directory where stored data is placed.*/
	public String getDirectory() {

		// Replaces a null directory with an empty string, so callers never receive null; an empty
		// string resolves against the working directory.
		if (fieldDirectory == null) {
			try {
				fieldDirectory = new String();
			}
			catch(Throwable e) {
				System.err.println("Exception creating directory property.");
			}
		}

		return fieldDirectory;
	}

	/**Returns a value that indicates how ctag integrate the Conduit. Default is 0.
	*@see setIntegrate
	*/
	public int    getIntegrate() {

		return fieldIntegrate;
	}


	/**Returns the module of the Conduit.*/
	public String getModule() {

		// Like getDirectory, turns a null module into an empty string.
		if (fieldModule == null)
			try {
					fieldModule = new String();
				}
			catch(Throwable e) {
				System.err.println("Exception creating module property.");
			}
		return fieldModule;
	}


	/**Returns the priority of the Conduit.*/
	public int    getPriority() {

		return fieldPriority;
	}

	/**Gets the sync direction.
	*@see setSyncDirection
	 */
	public int    getSyncDirection() {

		return fieldSyncDirection;
	}

	/**This is the method that needs to be implemented by any derived subclass and it performs the necessary synchronization work.
	 * @param hotsync the JSync object connector.
	 * @param dbInfo DBInfo object.
	 */
	public abstract void run(JSync hotsync, ctag.pilot.DBInfo dbInfo);


	/**Sets the name of the Conduit.
	* @param name String with the name of the Conduit.
	*/
	public final void setConduitName(String name) {
		// Final so subclasses cannot redefine how the name is stored; subclass constructors set it
		// here.
		fieldConduitName = name;
	}


	/**Sets the creatorID of the Application to which this Conduit is related.
	 * @param creatorID int
	 */
	public void setCreatorID(int creatorID) {

		fieldCreatorID = creatorID;
	}

	/**Sets the directory to be used to store messages and data saved by the Conduit.
	* @param dir The directory where the Conduit can save or find data.
	*/
	public void setDirectory(String dir) {

		fieldDirectory = dir;
	}

	/**Sets how CTAG integrates the Conduit.
		*@param value set the type of the integration of the Conduit with CTAG.
		*@see setSyncDirection
	*/
	public void setIntegrate(int value) {

		fieldIntegrate = value;
	}

	/**Sets the module of the Conduit.*/
	public void setModule(String module) {

		fieldModule = module;
	}


	/**Sets the priority of the Conduit.
	 * @param priority int
	 */
	public void setPriority(int priority) {

		fieldPriority = priority;
	}


	/**Sets the sync direction.
	*/
	public void setSyncDirection(int direction) {

		fieldSyncDirection = direction;
	}

}
