package ctag.pilot;

import ctag.types.ByteBuffer;

/** ExpenseRecord represents an expense (one order) in the Palm ExpenseApp. */
public class ExpenseRecord extends Record {
	public PilotDate date = new PilotDate();
	
	/** typeId tells the type of the expense (inside the table of type IDs) */
	public int typeId;
	
	/** paymentId tells the payment method (inside the table of payment IDs) */
	public int paymentId;
	
	/** currencyId tells the currency (inside the table of currency IDs) */
	public int currencyId;
	
	/** amount tells the amount which was paid */
	public String amount;
	
	/** vendor is the shop/company/person which was paid */
	public String vendor;
	
	/** city tells the city in which the expense occured */
	public String city;
	
	/** attendees tells people who also attended this */
	public String attendees;
	
	/** note is a longer description of the expense */ 
	public String note;
	
	
	/** Builds a new ExpenseRecord which represents an expense.
	 * @param r the Record containing the informations
	 * @param parse whether the record has to be parsed or not (not needed for
	 * the initial parsing of records for example)
	 */
	public ExpenseRecord(Record r, boolean parse) {
		super(r);
		if (parse) {
		    int index = 0;
		    date.fromShort(buffer.getShort(index));
		    typeId = buffer.getByte(2);
		    paymentId = buffer.getByte(3);
		    currencyId = buffer.getByte(4);
		    index = 6;
		    //reading stops as soon as no bytes of the string section are left
		    int rest = buffer.getLength() - 6;
		    
		    // 1. Entry: Amount, String
		    if(buffer.getByte(index) != 0) {
		    	amount = buffer.getString(index);
		        index += amount.length();
		        rest -= amount.length();
		    }
		    index++;
		    // Parsing stops when no bytes are left, so later fields stay null in short records.
		    if(--rest < 1) return;
		    
		    // 2. Entry: Vendor, String
		    if(buffer.getByte(index) != 0) {
		    	vendor = buffer.getString(index);
		        index += vendor.length();
		        rest -= vendor.length();
		    }
		    index++;
		    if(--rest < 1) return;
		    
		    // 3. Entry: City, String
		    if(buffer.getByte(index) != 0) {
		    	city = buffer.getString(index);
		        index += city.length();
		        rest -= city.length();
		    }
		    index++;
		    if(--rest < 1) return;
		    
		    // 4. Entry: Attendees, String
		    if(buffer.getByte(index) != 0) {
		    	attendees = buffer.getString(index);
		        index += attendees.length();
		        rest -= attendees.length();
		    }
		    index++;
		    if(--rest < 1) return;

		    // 5. Entry: Note, String
		    if(buffer.getByte(index) != 0) {
		    	note = buffer.getString(index);
		        index += note.length();
		        rest -= note.length();
		    }
		    index++;
		    --rest;
		}
	}
  
	/** Builds a new ExpenseRecord from a ByteBuffer.
	 * @param b the buffer containing the informations about the expense
	 */
	public void fromBuffer(ByteBuffer b) {
		super.fromBuffer(b);
	}
	
	public ByteBuffer toBuffer() {
		ByteBuffer b = new ByteBuffer(1);
		// The byte after currencyId pads the strings to offset 6, matching the index the parser
		// starts from.
		b.appendShort(date.toShort()).appendByte(typeId).appendByte(paymentId).appendByte(currencyId).appendByte(0).appendString(amount).appendString(vendor).appendString(city).appendString(attendees).appendString(note);
		return super.toBuffer(b);
	}

}

/* Local Variables: */
/* mode: java */
/* c-basic-offset: 4 */
/* End: */

/* vi: ft=java ai et sw=2
*/
