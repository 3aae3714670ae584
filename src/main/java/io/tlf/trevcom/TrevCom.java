package io.tlf.trevcom;

import com.fazecast.jSerialComm.SerialPort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serial API Wrapper for jSerialComm
 *
 * @see com.fazecast.jSerialComm.SerialPort
 */
public class TrevCom {

	/**
	 * Available Com Port
	 */
	private int portId = -1; // -1 default port (does not exist)

	/**
	 * Com Port Settings:
	 * -----Baud
	 * -----Parity Bits
	 * -----Flow Control
	 * -----Stop Bits
	 */
	private final int baudRate, parityBits, flowControl, stopBits;

	/**
	 * The Current SerialPort
	 */
	private SerialPort port = null;

	/***************************************
	 * Preset banks for communication params
	 ***************************************/
	public static final int NO_PARITY = SerialPort.NO_PARITY,
			ODD_PARITY = SerialPort.ODD_PARITY,
			EVEN_PARITY = SerialPort.EVEN_PARITY,
			MARK_PARITY = SerialPort.MARK_PARITY,
			SPACE_PARITY = SerialPort.SPACE_PARITY;
	/**
	 * Stop-bit values start at 1, so 0 is not one of them.
	 */
	public static final int ONE_STOP_BIT = SerialPort.ONE_STOP_BIT,
			ONE_POINT_FIVE_STOP_BITS = SerialPort.ONE_POINT_FIVE_STOP_BITS,
			TWO_STOP_BITS = SerialPort.TWO_STOP_BITS;
	/**
	 * Each flow-control value is a single bit, so they combine with |, e.g. RTS | CTS = 1 | 16 =
	 * 17.
	 */
	public static final int FLOW_CONTROL_DISABLED = SerialPort.FLOW_CONTROL_DISABLED,
			FLOW_CONTROL_RTS_ENABLED = SerialPort.FLOW_CONTROL_RTS_ENABLED,
			FLOW_CONTROL_CTS_ENABLED = SerialPort.FLOW_CONTROL_CTS_ENABLED,
			FLOW_CONTROL_DSR_ENABLED = SerialPort.FLOW_CONTROL_DSR_ENABLED,
			FLOW_CONTROL_DTR_ENABLED = SerialPort.FLOW_CONTROL_DTR_ENABLED,
			FLOW_CONTROL_XONXOFF_IN_ENABLED = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED,
			FLOW_CONTROL_XONXOFF_OUT_ENABLED = SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;

	/**
	 * Default Trevcom
	 * Baud 9600
	 * No Parity
	 * One Stop Bit
	 * No Flow Control
	 *
	 * @param portId - the ordered number that must be fetched for the port
	 */
	public TrevCom(int portId) {
		this.portId = portId;
		this.baudRate = 9600;
		this.parityBits = NO_PARITY;
		this.flowControl = FLOW_CONTROL_DISABLED;
		this.stopBits = ONE_STOP_BIT;
	}

	/**
	 * Default Trevcom
	 * Baud 9600
	 * No Parity
	 * One Stop Bit
	 * No Flow Control
	 */
	public TrevCom() {
		this.portId = -1;
		this.baudRate = 9600;
		this.parityBits = NO_PARITY;
		this.flowControl = FLOW_CONTROL_DISABLED;
		this.stopBits = ONE_STOP_BIT;
	}

	/**
	 * Default Serial Settings:
	 *
	 * @param portId - the ordered number that must be fetched for the port
	 * @param baud   - baudrate
	 */
	public TrevCom(int portId, int baud) {
		this.portId = portId;
		this.baudRate = baud;
		this.parityBits = NO_PARITY;
		this.flowControl = FLOW_CONTROL_DISABLED;
		this.stopBits = ONE_STOP_BIT;
	}

	/**
	 * Serial API Constructor
	 * Note: TrevCom.CONSTANT are available for Parity/Stop Bits/Flow Control Parameters
	 *
	 * @param portId      - the ordered number that must be fetched for the port
	 * @param baud        - baudrate
	 * @param parityBits  - Parity Bits
	 * @param flowControl - Flow Control
	 * @param stopBits    - Stop Bits
	 */
	public TrevCom(int portId, int baud, int parityBits, int flowControl, int stopBits) {
		this.portId = portId;
		this.baudRate = baud;
		this.parityBits = parityBits;
		this.flowControl = flowControl;
		this.stopBits = stopBits;
	}

	/**
	 * Set the Port Id (NOT the com port, but the port array ordinal)
	 *
	 * @param portId - the ProtID @see getPortId()
	 */
	public void setPort(int portId) {
		// Takes effect on the next connect(); an open port is not switched.
		this.portId = portId;
	}

	/**
	 * Attempts to Connect Serial Port
	 *
	 * @return true if the port is connected, false if unable to attach to the port
	 */
	public boolean connect() {
		// portId is a position in SerialPort.getCommPorts(), not a port number; any value out of
		// range, including the default -1, returns false before a port is touched.
		if (getPortId() < 0 || SerialPort.getCommPorts().length <= getPortId()) return false;
		// The port list is fetched again here, so the index picks whatever port sits at that
		// position now.
		this.port = SerialPort.getCommPorts()[this.getPortId()];
		this.port.setBaudRate(this.getBaudRate());
		this.port.setParity(this.getParityBits());
		this.port.setNumStopBits(this.getStopBits());
		this.port.setFlowControl(this.getFlowControl());
		this.port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
		return this.port.openPort();
	}

	/**
	 * @return The Available Ports
	 */
	public String[] getAvaliblePorts() {
		ArrayList<String> ids = new ArrayList<>();
		for (SerialPort p : SerialPort.getCommPorts()) {
			ids.add(p.getSystemPortName());
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * Tells App if there is anything to read
	 *
	 * @return is buffer is filled
	 */
	public boolean hasData() {
		// Needs a prior connect(); port is null before connecting and after disconnect().
		return this.port.bytesAvailable() > 0;
	}

	/**
	 * Reads the incomming buffer
	 *
	 * @return the next recieved character as a char
	 * @throws IOException If there has been an error in receiving and converting the data
	 */
	public char read() throws IOException {
		// One byte is cast straight to char, so 0x41 gives 'A' and no charset decoding takes
		// place.
		return (char) this.port.getInputStream().read();
	}

	/**
	 * Writes a raw byte array to the output stream of this Serial Device
	 *
	 * @param t the bytes to send
	 * @throws IOException If there has been an error in sending or converting the data
	 */
	public void writeByteArray(byte[] t) throws IOException {
		this.port.getOutputStream().write(t);
	}

	/**
	 * Writes a single byte to Serial Port
	 *
	 * @param t the byte to send
	 * @throws IOException If there has been an error in sending or converting the data
	 */
	public void writeByte(byte t) throws IOException {
		// The byte is widened to int and write keeps the low 8 bits, so negative bytes are sent
		// unchanged.
		this.port.getOutputStream().write(t);
	}

	/**
	 * Writes any character to the Serial Port
	 *
	 * @param t the character to send
	 * @throws IOException If there has been an error in sending or converting the data
	 */
	public void writeChar(char t) throws IOException {
		this.port.getOutputStream().write(t);
	}

	/**
	 * Disconnects and closes the connection to Serial Device
	 */
	public void disconnect() {
		// Calling this again, or before connect(), only clears the field.
		if (this.port != null) this.port.closePort();
		this.port = null;
	}

	/**
	 * @return the DataInputStream of Current Com Port
	 */
	public DataInputStream getDataInputStream() {
		// Each call wraps the port's stream in a new DataInputStream; needs a connected port.
		return new DataInputStream(this.port.getInputStream());
	}

	/**
	 * @return the DataOutputStream of Current Com Port
	 */
	public DataOutputStream getDataOutputStream() {
		return new DataOutputStream(this.port.getOutputStream());
	}

	/******************************
	 * Getters for Port Parameters
	 ******************************/
	public int getPortId() {
		return portId;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getParityBits() {
		return parityBits;
	}

	public int getFlowControl() {
		return flowControl;
	}

	public int getStopBits() {
		return stopBits;
	}
}
