package ctag.pilot;

/** DateBookAppInfo conains the AppInfo data for the DateBook.
 */
public class DateBookAppInfo extends AppInfo {
	
}

/* vi: ft=java ai et sw=2
*/
