/*
 * Holds an application info block as a fixed category section plus the raw bytes after it;
 * fromBuffer splits the input at the offset the category parse returns, and toBuffer joins both
 * back.
 */
package ctag.pilot;

import ctag.types.ByteBuffer;

/** AppInfo matches a signature data block located in Pilot DB files.*/

public class AppInfo {
	protected CategoryAppInfo cai = new CategoryAppInfo();
	protected ByteBuffer rest = new ByteBuffer(1);
	
	public void fromBuffer(ByteBuffer b) {
		int index = cai.fromBuffer(b);
		rest.reset();
		rest.appendData(b.getData(index));
	}
	
	public CategoryAppInfo getCategoryAppInfo() {
		return this.cai;
	}
	
	public short getDirty() {
		// Reads the first two bytes after the category section, so fromBuffer must already have
		// filled rest.
		return rest.getShort(0);
	}
	
	public int getLength() {
		return cai.getLength() + rest.getLength();
	}
	
	public void setCategoryAppInfo(CategoryAppInfo cai) {
		this.cai = cai;
	}
	
	
	public void setDirty(short dirty) {
		rest.setShort(0, dirty);
	}
	
	public ByteBuffer toBuffer() {
		ByteBuffer b = new ByteBuffer(1);
		b.appendBuffer(cai.toBuffer());
		b.appendBuffer(rest);
		return b;
	}
	
	protected ByteBuffer toBuffer(ByteBuffer rest) {
		ByteBuffer b = cai.toBuffer();
		b.appendBuffer(rest);
		return b;
	}
}

/* vi: ft=java ai et sw=2
*/
