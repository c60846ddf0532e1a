package ctag.pilot;

import ctag.types.ByteBuffer;

/**
 *<p>Represents a to do (TODO) record.
 */

public class ToDoRecord extends Record {

	/**
	 * True when the stored due word was 0xffff, meaning no due date; due is then left unchanged.
	 */
	boolean indefinite;

	/**
	* The due date of the to do. 
	*/
	public PilotDate due = new PilotDate();


	/**
	* The priority of the to do record. 
	*/
	public byte priority;

	/**
	*<p>True = complete, false = incomplete.
	*/
	public boolean completed;

	/**
	*A string representing the description of this to do. 
	*/
	public String description;

	/**
	*A string containing a note about this to do. 
	*/
	public String note;

	/**
	*<p>constructs a to do record from a stream of bytes from the PalmPilot.
	*@param rec the stream of bytes which needs to be parsed as a to do
	*@param parse if true parsing occurs, if false, no parsing occurs
	*/
    public ToDoRecord(Record rec, boolean parse) {

		super(rec);
		if (parse) {

			int offset = 0;
			short shdue = buffer.getShort(offset);
			offset += 2;

			// A due word of 0xffff marks a to do with no due date, so it is not decoded into due.
			if (shdue != (short)0xffff) {
				due.fromShort(shdue);
				indefinite = false;
			}
			else {
				indefinite = true;
			}

			priority = buffer.getByte(offset);
			offset++;

			// The top bit of the priority byte carries the completed flag and is masked off, so
			// priority keeps only the low seven bits; for example 0x83 reads as completed with
			// priority 3.
			if ((priority & 0x80) != 0) {
				completed = true;
				priority &= 0x7f;
			}
			else {
				completed = false;
			}

			description = buffer.getString(offset);
			// Strings are stored zero-terminated, so the next field starts one byte past the text;
			// this assumes one byte per character.
			offset += description.length() + 1;

			note = buffer.getString(offset);
			offset += note.length() + 1;
		}
	}


    /**
     * Repeats the constructor's parsing against the buffer set by super.fromBuffer; both copies
     * must keep the same layout.
     */
    public void fromBuffer(ByteBuffer data) {

		super.fromBuffer(data);

		int offset = 0;
		short shdue = this.buffer.getShort(offset);
		offset += 2;

		if (shdue != (short)0xffff) {
			due.fromShort(shdue);
			indefinite = false;
		}
		else {
			indefinite = true;
		}

		priority = this.buffer.getByte(offset);
		offset++;

		if ((priority & 0x80) != 0) {
			completed = true;
			priority &= 0x7f;
		}
		else {
			completed = false;
		}

		description = this.buffer.getString(offset);
		offset += description.length() + 1;

		note = this.buffer.getString(offset);
		offset += note.length() + 1;
	}

    public ByteBuffer toBuffer() {

		ByteBuffer newbuf = new ByteBuffer(1);

		// Field order must match the parser: due word, priority byte with bit 0x80 as completed,
		// then description and note; a to do with no due date gets the due word 0xffff back.
		newbuf.appendShort(indefinite ? 0xffff : due.toShort()).appendByte((byte)(priority & 0x7f | (completed?0x80:0))).appendString(description).appendString(note);
		return super.toBuffer(newbuf);
	}


	public String toString() {
		
		return new StringBuffer()
		.append(super.toString())
		.append(" ; ")
		.append(due.toString())
		.append(" ; ")
		.append(priority)
		.append(" ; ")
		.append(completed)
		.append(";")
		.append(description)
		.append(";")
		.append(note)
		.toString();
		
	}

}
