/*
 * Round trips the memo, to-do, address, date book, mail and expense records, and the category
 * block of the memo app info. Each record test sets fields on a record built from an empty Record,
 * passing false. It writes the record with toBuffer and parses the bytes back through the
 * constructor with true. It then compares the fields that were set and checks that the unset ones
 * come back null. The date helper fills PilotDate fields in the offsets those fields hold.
 */
package ctag.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ctag.types.ByteBuffer;

import org.junit.Test;

/** Round trips of the record formats: each is written with toBuffer and parsed back. */
public class RecordFormatsTest {

    /**
     * The record is serialized and the bytes are wrapped in a new Record. The parsing constructor
     * therefore sees only what toBuffer wrote, not the fields of the object that was built.
     */
    private static Record stored(Record r) {
        return new Record(r.toBuffer());
    }

    /**
     * PilotDate keeps the year as an offset from 1900 and the month counted from zero. For
     * example, 2001, 5, 17 gives year 101, month 4 and day 17, which the date book test expects
     * toString to print as 17.5.101.
     */
    private static void date(PilotDate d, int year, int month, int day) {
        d.year = year - 1900;
        d.month = (byte) (month - 1);
        d.day = (byte) day;
    }

    @Test
    public void memo() {
        MemoRecord m = new MemoRecord(new Record(), false);
        m.text = "Call Anna\nabout the trip";
        // The text holds a newline, so this also checks that line breaks survive being written and
        // read back.
        assertEquals(m.text, new MemoRecord(stored(m), true).text);
    }

    @Test
    public void toDo() {
        ToDoRecord t = new ToDoRecord(new Record(), false);
        date(t.due, 2001, 5, 17);
        t.priority = 3;
        t.completed = true;
        t.description = "Buy milk";
        t.note = "two litres";
        ToDoRecord back = new ToDoRecord(stored(t), true);
        // Dates are compared by their toString form.
        assertEquals(t.due.toString(), back.due.toString());
        assertEquals(3, back.priority);
        assertTrue(back.completed);
        assertEquals("Buy milk", back.description);
        assertEquals("two litres", back.note);
    }

    @Test
    public void toDoWithoutDueDateKeepsNone() {
        // These stored bytes are built by hand: the short 0xffff where the due date goes, one
        // byte, the description and an empty note.
        Record stored = new Record(new ByteBuffer(1).appendShort(0xffff).appendByte(1)
                .appendString("Water plants").appendString(""));
        ToDoRecord t = new ToDoRecord(stored, true);
        // Once the record is parsed and written again, its first two bytes must still be 0xffff,
        // the value the test name treats as no due date.
        assertEquals((short) 0xffff, t.toBuffer().getShort(0));
    }

    @Test
    public void address() {
        AddressRecord a = new AddressRecord(new Record(), false);
        a.entries[0] = "Miller";
        a.entries[1] = "Tom";
        a.entries[4] = "555-1234";
        // There are five label ids, and both the first (1) and the last (5) are checked after the
        // round trip.
        a.phoneLabelId = new int[] {1, 2, 3, 4, 5};
        a.showPhoneId = 2;
        AddressRecord back = new AddressRecord(stored(a), true);
        assertEquals("Miller", back.entries[0]);
        assertEquals("Tom", back.entries[1]);
        // Entry 2 was never set, so it must read back as null.
        assertNull(back.entries[2]);
        assertEquals("555-1234", back.entries[4]);
        assertEquals(5, back.phoneLabelId[4]);
        assertEquals(1, back.phoneLabelId[0]);
        assertEquals(2, back.showPhoneId);
    }

    @Test
    public void dateBook() {
        DateBookRecord d = new DateBookRecord(new Record(), false);
        date(d.begin, 2001, 5, 17);
        d.begin.hour = 9;
        d.begin.minute = 30;
        d.end.hour = 10;
        d.end.minute = 45;
        d.isAlarmed = true;
        d.alarmAdvTime = 5;
        // The repeat is weekly with frequency 2, on day indexes 1 and 3.
        d.repeatType = DateBookRecord.repeatWeekly;
        d.repeatFrequency = 2;
        d.repeatDays[1] = true;
        d.repeatDays[3] = true;
        date(d.repeatEnd, 2001, 12, 31);
        // The exception count is set to match the one-element array of exception dates.
        d.exceptions = 1;
        d.exceptDates = new PilotDate[] {new PilotDate()};
        date(d.exceptDates[0], 2001, 6, 1);
        d.description = "Team meeting";
        d.note = "room 4";
        DateBookRecord back = new DateBookRecord(stored(d), true);
        // 17 May 2001 at 9:30 is expected to print as day.month.year with a one-based month and a
        // year offset of 101, followed by the time with seconds at 0.
        assertEquals("[Date: 17.5.101; Time: 9:30:0]", back.begin.toString());
        assertEquals(10, back.end.hour);
        assertEquals(45, back.end.minute);
        assertTrue(back.isAlarmed);
        assertEquals(5, back.alarmAdvTime);
        assertEquals(DateBookRecord.repeatWeekly, back.repeatType);
        assertEquals(2, back.repeatFrequency);
        // Index 2 must stay false, so days that were not set are not turned on when the record is
        // parsed.
        assertTrue(back.repeatDays[1] && back.repeatDays[3] && !back.repeatDays[2]);
        assertEquals(d.repeatEnd.toString(), back.repeatEnd.toString());
        assertEquals(d.exceptDates[0].toString(), back.exceptDates[0].toString());
        assertEquals("Team meeting", back.description);
        assertEquals("room 4", back.note);

        // On a second round trip with no repeat and a duration of 1, the alarm advance and the
        // duration must both still come back.
        d.repeatType = DateBookRecord.repeatNone;
        d.duration = 1;
        back = new DateBookRecord(stored(d), true);
        assertEquals(5, back.alarmAdvTime);
        assertEquals(1, back.duration);
    }

    @Test
    public void mail() {
        MailRecord m = new MailRecord(new Record(), false);
        date(m.date, 2001, 5, 17);
        m.date.hour = 8;
        // Priority and the read flag are set and read only through the accessors, not through
        // fields.
        m.setPriority(2);
        m.setRead(true);
        m.subject = "Hello";
        m.from = "tom@example.org";
        m.to = "anna@example.org";
        m.body = "See you";
        MailRecord back = new MailRecord(stored(m), true);
        assertEquals(m.date.toString(), back.date.toString());
        assertEquals(2, back.getPriority());
        assertTrue(back.isRead());
        assertEquals("Hello", back.subject);
        assertEquals("tom@example.org", back.from);
        assertEquals("anna@example.org", back.to);
        // The cc field was never set and reads back as null.
        assertNull(back.cc);
        assertEquals("See you", back.body);
    }

    @Test
    public void expense() {
        ExpenseRecord e = new ExpenseRecord(new Record(), false);
        date(e.date, 2001, 5, 17);
        e.typeId = 3;
        e.currencyId = 1;
        // The amount is kept as text, so "12.50" must return unchanged, trailing zero included.
        e.amount = "12.50";
        e.vendor = "Cafe";
        e.note = "lunch";
        ExpenseRecord back = new ExpenseRecord(stored(e), true);
        assertEquals(e.date.toString(), back.date.toString());
        assertEquals(3, back.typeId);
        assertEquals(1, back.currencyId);
        assertEquals("12.50", back.amount);
        assertEquals("Cafe", back.vendor);
        // The city was never set, so it comes back as null.
        assertNull(back.city);
        assertEquals("lunch", back.note);
    }

    @Test
    public void categoriesAndTheBlockAfterThem() {
        // A category block is built and serialized. It is then parsed as the front of a
        // MemoAppInfo block, which reads its own fields from the bytes after the categories.
        CategoryAppInfo c = new CategoryAppInfo();
        c.names[0] = "Unfiled";
        c.names[1] = "Business";
        c.renamed[1] = true;
        c.IDs[1] = 1;
        c.lastUniqueID = 1;
        ByteBuffer block = c.toBuffer();
        // getLength must equal the number of bytes toBuffer writes, so a reader knows where the
        // block that follows begins.
        assertEquals(c.getLength(), block.getLength());
        MemoAppInfo memo = new MemoAppInfo();
        // Four bytes are appended after the category block. getSortByAlpha returns the expected 1
        // only if MemoAppInfo starts reading exactly getLength bytes in.
        memo.fromBuffer(block.appendData(new byte[] {0, 0, 1, 0}));
        CategoryAppInfo back = memo.getCategoryAppInfo();
        assertEquals("Unfiled", back.names[0]);
        assertEquals("Business", back.names[1]);
        // The renamed flag was set for category 1 only.
        assertTrue(back.renamed[1] && !back.renamed[0]);
        assertEquals(1, back.IDs[1]);
        assertEquals(1, back.lastUniqueID);
        assertEquals(1, memo.getSortByAlpha());
    }
}
