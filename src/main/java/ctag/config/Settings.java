package ctag.config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The program's settings, kept in ctag.properties in the working directory:
 * the number of the serial port and its type (0 is SimpleSerialPort, any
 * other value SimpleSerialPortx). Both default to 0.
 */
public class Settings {
    public static final String FILE_NAME = "ctag.properties";
    private static int fieldSerialPort = 0;
    private static int fieldSerialPortType = 0;

    static {
        // Runs once, when the class is first used. Later changes to the file are seen only by a
        // newly loaded class.
        Properties props = new Properties();
        try {
            FileInputStream in = new FileInputStream(FILE_NAME);
            props.load(in);
            in.close();
            fieldSerialPort = Integer.parseInt(props.getProperty("serialPort", "0").trim());
            // If serialPort parses but this line fails, the port keeps the file's value and the
            // type stays 0.
            fieldSerialPortType = Integer.parseInt(props.getProperty("serialPortType", "0").trim());
        } catch (Exception e) {
            // no or unreadable file: the defaults stay
        }
    }

    public static int getSerialPort() {
        return fieldSerialPort;
    }

    public static int getSerialPortType() {
        return fieldSerialPortType;
    }

    public static void setSerialPort(int port) {
        fieldSerialPort = port;
    }

    public static void setSerialPortType(int type) {
        fieldSerialPortType = type;
    }

    /**
     * Rewrites the whole file with these two keys only, and any other key in it is lost. The
     * setters never save on their own.
     */
    public static void save() throws IOException {
        Properties props = new Properties();
        props.put("serialPort", String.valueOf(fieldSerialPort));
        props.put("serialPortType", String.valueOf(fieldSerialPortType));
        FileOutputStream out = new FileOutputStream(FILE_NAME);
        props.store(out, "ctag settings");
        out.close();
    }
}
