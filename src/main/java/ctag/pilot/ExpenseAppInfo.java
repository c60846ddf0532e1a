package ctag.pilot;

/** ExpenseAppInfo represents the AppInfo Informations about the ExpenseApp. */
public class ExpenseAppInfo extends AppInfo {
  
  /** sortOrder tells how the expenses are sorted */
  int sortOrder;
  
}

/* Local Variables: */
/* mode: java */
/* c-basic-offset: 4 */
/* End: */

/* vi: ft=java ai et sw=2
*/
