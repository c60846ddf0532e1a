package ctag.pilot.cdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**This class is able to load the ctag.pilot.cdk.Conduit subclasses from classfiles contained in a directory.
*/
public class ConduitLoader extends ClassLoader {

	/**
	 * This is the constructor of the class, and it has protected access.
	*/

	protected ConduitLoader() {

	}

	/**This method loads a Conduit from the name of its file and returns a Class.
	*Typically the class is a subclass of ctag.pilot.cdk.Conduit.
	* @param name The name of the file containing the class.
	* @param flag Specifies whether the class should be resolved or not.
	*/

	protected Class loadClass(String name, boolean flag) throws ClassNotFoundException  {

		// Loads by file path rather than class name; the class name is the file name minus its
		// six-character ".class" suffix.
		Class cls = null;
		byte[] data = null;

		try {
			// Read the class data from file
			File file = new File(name);
			data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream (file);
			try {
			  // A single read may return fewer bytes than the file length; the return value is not
			  // checked.
			  in.read (data);
			} finally {
				in.close();
			}

			// Create a class
			try {
				cls = findSystemClass(
					file.getName().substring(0,
						file.getName().length() - 6)); // substr is the classname (without .class)
			// findSystemClass throws rather than returning null when the class is not on the
			// system class path; the class is then defined from the file's data.
			} catch (ClassNotFoundException notOnClassPath) {
				cls = defineClass(null, data, 0, data.length);
			}
			if (flag == true) {
				resolveClass(cls);
			}
			return cls;
		}
		catch (IOException e) {
			// A name that is no readable file is a class the conduit uses, such as Conduit itself,
			// and comes from the class path; findSystemClass reports it missing otherwise.
			return findSystemClass(name);
		}
	}


}
