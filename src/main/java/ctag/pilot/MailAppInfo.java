package ctag.pilot;

/** MailAppInfo represents the AppInfo Data for our mail app */
public class MailAppInfo extends AppInfo {
}

/* vi: ft=java ai et sw=2
*/
