package ctag.comm;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

/**
 * The alternate serial port (a serial port type other than 0): as SimpleSerialPort,
 * with RTS/CTS hardware flow control.
 */
public class SimpleSerialPortx extends SimpleSerialPort {

	public SimpleSerialPortx(int port, int baudRate) throws IOException {
		// Both flags are set, so flow control works in both directions.
		super(port, baudRate, SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED);
	}
}
