package ctag.pilot;

import ctag.types.ByteBuffer;

/** DateBookRecord represents an event in the Palm DateBook.
 * fields general to all records are inherited from the Record object
 * <ul>
 * <li> begin: the start time
 * <li>end: the end time of an event
 * <li>isUntimed: this untimed event has no begin and end times.  It is
 * encoded as 0xffff in place of the begin / end times.
 * <li>description: a short description of the event
 * <li>note: an (optional) longer note
 * <li>duration: the value stored after the alarm advance time
 * <li>isAlarmed: whether an alarm has been set for this event
 * <li>alarmAdvTime: the advance warning time for the alarm.
 * <li>repeatType: if the event repeats, how it does so (see below)
 * <li>repeatEnd: the date at which this repeating event ends.
 * <li>repeatForever: this repeating event never ends.
 * <li>repeatFrequency: frequency of re-occurrence (e.g., repeatType of weekly, 
 * and repeatFrequency set to 2, gives an every other week repeat)
 * <li>repeatDay: the day value used when the repeatType is monthly by day.
 * <li>repeatDays: used to encode which day in a week(1-7) this event is repeated on,
 * when the repeatType is weekly.
 * <li>repeatWeekstart: the day on which the user's week starts.
 * <li>exceptions: the number of exception dates of a repeating event.
 * <li>exceptDates: list of exception dates.
 * </ul>
 * <br><br> repeatType may be one of:
 * <ul>
 * <li> 0: does not repeat
 * <li> 1: by day - repeating every <code>repeatFrequency</code> days relative to 
 * event date
 * <li> 2: by week - repeats weekly on the specified days and until terminal date
 * <li> 3: by month - on the specified day ('3rd thursday of every month', if
 * <code>repeatFrequency==1</code>) and until terminal date 
 * <li> 4: by month - on the specified date (eg, '16th of every 2 months' if
 * repeatFrequency was set to 2) and until terminal date
 * <li> 5: by year - this repeats once a year at this day and time.
 * </ul>
 */
public class DateBookRecord extends Record {
	
	public PilotDate begin = new PilotDate();
	public PilotDate end = new PilotDate();
	public PilotDate repeatEnd = new PilotDate();
	public boolean isUntimed = false;
	public String description = "";
	public String note = "";
	public int duration = 0;
	public boolean isAlarmed = false;
	public int alarmAdvTime = 0;
	public int repeatType = 0;
	public boolean repeatForever = false;
	public int repeatFrequency = 0;
	public int repeatDay = 0;
	public boolean[] repeatDays = new boolean[7]; 
	public int repeatWeekstart = 0; 
	public int exceptions = 0;
	public PilotDate[] exceptDates = new PilotDate[0];
	
	//repeat constants
	public static final int repeatNone = 0;
	public static final int repeatDaily = 1;
	public static final int repeatWeekly = 2;
	public static final int repeatMonthlyByDay = 3;
	public static final int repeatMonthlyByDate = 4;
	public static final int repeatYearly = 5;
	
	/** Builds a new DateBookRecord from a Record.
	 * @param r the Record which holds the DateBook informations.
	 * @param parse whether the Record has to be parsed (in some cases no
	 * parsing is needed. for example when the informations only needed as buffer)
	 */
	public DateBookRecord(Record r, boolean parse) {
		super(r);
		if (parse) {
			// Both dates start from the stored day at offset 4; the times are then filled in only
			// for timed events.
			begin.fromShort(buffer.getShort(4));
			end.fromShort(buffer.getShort(4));

			// 0xffff in the first two bytes marks the event as untimed, and the times are then
			// left unread.
			if ((buffer.getShort(0) & 0xffff) == 0xffff) {
				isUntimed = true;
			}  else {
				isUntimed = false;
				begin.hour = buffer.getByte(0);
				begin.minute = buffer.getByte(1);
				end.hour = buffer.getByte(2);
				end.minute = buffer.getByte(3);
			}
			// Flag bits are 0x40 alarm, 0x20 repeat, 0x10 note, 0x08 exceptions and 0x04
			// description. Each optional section follows the one before in that order, starting at
			// offset 8.
			byte flags = buffer.getByte(6);
			int index = 8;
			if ((flags & 0x40) != 0) {
				isAlarmed = true;
				// The alarm section is two bytes, the advance time then duration, both read as
				// signed bytes.
				alarmAdvTime = buffer.getByte(index++);
				duration = buffer.getByte(index++);
			} else {
				isAlarmed = false;
				alarmAdvTime = 0;
				duration = 0;
			}
			if ((flags & 0x20) != 0) {
				// The repeat section is 8 bytes: type, pad, a 2-byte end date (0xffff means
				// forever), frequency, repeatOn, week start and pad.
				repeatType = buffer.getByte(index);
				index += 2;
				if ((buffer.getShort(index) & 0xffff) == 0xffff) {
					repeatForever = true;
				} else {
					repeatEnd.fromShort(buffer.getShort(index));
					repeatForever = false;
				}
				index += 2;
				repeatFrequency = buffer.getByte(index++);
				byte repeatOn = buffer.getByte(index++);
				repeatDay = 0;
				for (int i = 0; i < 7; i++) {
					repeatDays[i] = false;
				}
				// repeatOn holds the day for monthly-by-day and a 7-bit weekday mask for weekly;
				// other types ignore it.
				if (repeatType == repeatMonthlyByDay) {
					repeatDay = repeatOn;
				} else if (repeatType == repeatWeekly) {
                    for (int i = 0; i < 7; i++) {
						repeatDays[i] = (repeatOn & (1 << i)) != 0;
                    }
                }
                repeatWeekstart = buffer.getByte(index);
                System.out.println(repeatWeekstart);
                index++;
                index++;
            } else {
            	repeatType = repeatNone;
            	repeatForever = true;
            	repeatDay = 0;
            	for (int i = 0; i < 7; i++) {
            		repeatDays[i] = false;
            	}
            	repeatWeekstart = 0;
            }
            if ((flags & 0x08) != 0) {
            	// The exception count is a signed short followed by that many 2-byte dates; a
            	// negative count makes array creation throw.
            	exceptions = buffer.getShort(index);
            	index += 2;
            	exceptDates = new PilotDate[exceptions];
            	for (int i = 0; i < exceptions; i++) {
            		exceptDates[i] = new PilotDate();
            		exceptDates[i].fromShort(buffer.getShort(index));
            		index += 2;
            	}
            } else {
            	exceptions = 0;
            	exceptDates = new PilotDate[0];
            }
            if ((flags & 0x04) != 0) {
            	description = buffer.getString(index);
            	// Skips the string and its terminator so that the note is read from the right
            	// offset.
            	index += description.length() + 1;
            } else {
            	description = "";
            }
            if ((flags & 0x10) != 0) {
            	note = buffer.getString(index);
            	index += note.length() + 1;
            } else 
            	note = "";
		}
	}
	
	/** Builds a new DateBookRecord from a ByteBuffer.
	 * @param b the buffer containing the DateBook informations
	 */
	public void fromBuffer(ByteBuffer b) {
		super.fromBuffer(b);
	}
	
	/** toBuffer gets a buffer containing the DateBook data buffer.
	 * @return the buffer containing the data
	 */
	public ByteBuffer toBuffer() {
		// Writes the same layout fromBuffer reads; flags and the pad at offsets 6 and 7 are
		// reserved here and set at the end.
		ByteBuffer b = new ByteBuffer(1);
		if (!isUntimed) {
			b.appendByte(begin.hour);
			b.appendByte(begin.minute);
			b.appendByte(end.hour);
			b.appendByte(end.minute);
		} else {
			b.appendShort(0xffff);
			b.appendShort(0xffff);
		}
		// The date is always taken from begin; end's date is not stored.
		b.appendShort(begin.toShort());
		b.appendShort(0);
		byte flags = 0;
		if (isAlarmed)  {
			flags |= 0x40;
			b.appendByte((byte) alarmAdvTime);
			b.appendByte((byte) duration);
		} 
		if (repeatType != repeatNone) {
			flags |= 0x20;
			int repeatOn = 0;
            if (repeatType == repeatMonthlyByDay) {
            	repeatOn = repeatDay;
            } else if (repeatType == repeatWeekly) {
            	repeatOn = 0;
            	for (int i = 0; i < 7; i++) {
                    if (repeatDays[i])
                    	repeatOn |= 1 << i;
                }
            }
            b.appendByte((byte) repeatType);
            b.appendByte((byte) 0);
            if (repeatForever) {
            	b.appendShort(0xffff);
            } else {
            	b.appendShort(repeatEnd.toShort());
            }
            b.appendByte((byte) repeatFrequency);
            b.appendByte((byte) repeatOn);
            // repeatWeekstart is written for every repeat type, and the last byte pads the section
            // to 8 bytes.
            b.appendByte((byte) repeatWeekstart);
            b.appendByte((byte) 0);
		}
		// Uses the exceptions count, so exceptDates must hold at least that many entries.
		if (exceptions != 0) {
			flags |= 0x08;
			b.appendShort(exceptions);
            for (int i = 0; i < exceptions; i++) {
            	b.appendShort(exceptDates[i].toShort());
            }
            
		}
		if (description != null && description.length() != 0) {
			flags |= 0x04;
			b.appendString(description);
		}
		if (note != null && note.length() != 0) {
			flags |= 0x10;
			b.appendString(note);
		}

		// Flags are only known once every section is appended, so byte 6 is written last.
		b.setByte(6, flags);
		b.setByte(7, (byte) 0);
		return super.toBuffer(b);
	}
	
	/** returns a String with informations about the DateBookRecord
	 * @return a String with informations about the record
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("[DateBookRecord: ");
		
		s.append("]");
		return s.toString();
	}
}

/* vi: ft=java ai et sw=2
*/
