/*
 * Background thread that sends a tickle through Layer2, waits about seven seconds, and repeats
 * until requestStop is called or a send throws PilotDeadException, which ends it silently.
 */
package ctag.pilot.hotsync;

public class TickleSender extends Thread {
	private Layer2 l2;
	private volatile boolean forceStop = false;
	public TickleSender( Layer2 layer2) {
		l2 = layer2;
	}
	public void requestStop(){
		forceStop = true;
	}
	public void run (){
		try {
		while (!forceStop){
			l2.sendTickle();
			// Seven one-second sleeps, each skipped once the flag is set, so a stop takes effect
			// within about a second; an interrupt only ends the current sleep early.
			if (!forceStop) try {this.currentThread().sleep(1000); } catch (InterruptedException drop){}
			if (!forceStop) try {this.currentThread().sleep(1000); } catch (InterruptedException drop){}
			if (!forceStop) try {this.currentThread().sleep(1000); } catch (InterruptedException drop){}
			if (!forceStop) try {this.currentThread().sleep(1000); } catch (InterruptedException drop){}
			if (!forceStop) try {this.currentThread().sleep(1000); } catch (InterruptedException drop){}
			if (!forceStop) try {this.currentThread().sleep(1000); } catch (InterruptedException drop){}
			if (!forceStop) try {this.currentThread().sleep(1000); } catch (InterruptedException drop){}
		}
		}catch (PilotDeadException pDead) { // just do nothing now....
		}
	}
}
