package io.tlf.trevcom;

import com.fazecast.jSerialComm.SerialPort;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/**
 * Tests TrevCom and its driver against the robot's stand-in, stubs/virtual-robot.
 */
public class TrevComTest {

	private static final String PORT = "ttyVBOT0";
	private static Process stub;
	private static SerialPort robot;
	private final List<TrevCom> opened = new ArrayList<>();

	@BeforeClass
	public static void startRobot() throws Exception {
		File robotSide = new File(System.getProperty("java.io.tmpdir"), "trevcom-robot-" + System.nanoTime());
		stub = new ProcessBuilder("stubs/virtual-robot", robotSide.getPath()).inheritIO().start();
		long deadline = System.currentTimeMillis() + 10000;
		while (!(robotSide.exists() && new File("/dev/" + PORT).exists())) {
			assertTrue("the robot's stand-in did not start", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
		robot = SerialPort.getCommPort(robotSide.getPath());
		assertTrue(robot.openPort());
		robot.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 5000, 0);
	}

	@AfterClass
	public static void stopRobot() throws Exception {
		if (robot != null) robot.closePort();
		stub.destroy();
		stub.waitFor();
	}

	@After
	public void disconnectAll() {
		for (TrevCom com : opened) com.disconnect();
	}

	private static int portIndex() {
		return Arrays.asList(new TrevCom().getAvaliblePorts()).indexOf(PORT);
	}

	private TrevCom connected(TrevCom com) {
		opened.add(com);
		assertTrue(com.connect());
		return com;
	}

	private static String robotReads(int count) {
		byte[] buffer = new byte[count];
		return new String(buffer, 0, Math.max(0, robot.readBytes(buffer, count)), StandardCharsets.ISO_8859_1);
	}

	private static void robotWrites(String text) {
		robot.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1), text.length());
	}

	@Test
	public void listsTheStandInPort() {
		assertTrue(portIndex() >= 0);
	}

	@Test
	public void receivesWhatTheRobotSends() throws Exception {
		TrevCom com = connected(new TrevCom(portIndex()));
		robotWrites("Hi\u00e9!");
		StringBuilder got = new StringBuilder();
		long deadline = System.currentTimeMillis() + 5000;
		while (got.length() < 4 && System.currentTimeMillis() < deadline) {
			if (com.hasData()) got.append(com.read());
		}
		assertEquals("Hi\u00e9!", got.toString());
	}

	@Test
	public void sendsBytesArraysAndChars() throws Exception {
		TrevCom com = connected(new TrevCom(portIndex()));
		com.writeByte((byte) -5);
		com.writeByteArray(new byte[]{1, 2, 3});
		com.writeChar('Z');
		assertEquals("\u00fb\u0001\u0002\u0003Z", robotReads(5));
	}

	@Test
	public void connectsAgainAfterDisconnect() {
		connected(new TrevCom(portIndex())).disconnect();
		connected(new TrevCom(portIndex()));
	}

	@Test
	public void refusesIndexOutOfRange() {
		assertFalse(new TrevCom().connect());
		assertFalse(new TrevCom(new TrevCom().getAvaliblePorts().length).connect());
	}

	@Test
	public void appliesParityStopBitsAndFlowControl() throws Exception {
		connected(new TrevCom(portIndex(), 19200, TrevCom.ODD_PARITY,
				TrevCom.FLOW_CONTROL_RTS_ENABLED | TrevCom.FLOW_CONTROL_CTS_ENABLED, TrevCom.TWO_STOP_BITS));
		Process stty = new ProcessBuilder("stty", "-a", "-F", "/dev/" + PORT).redirectErrorStream(true).start();
		List<String> shown = Arrays.asList(new Scanner(stty.getInputStream()).useDelimiter("\\A").next().split("[\\s;]+"));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("19200", "cstopb", "crtscts", "inpck")));
	}

	@Test
	public void refusesAPortHeldOpen() {
		connected(new TrevCom(portIndex()));
		assertFalse(new TrevCom(portIndex()).connect());
	}

	@Test
	public void driverForwardsBothWays() throws Exception {
		Process driver = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				io.tlf.trevcom.Test.class.getName()).redirectErrorStream(true).start();
		try {
			StringBuffer output = new StringBuffer();
			InputStream out = driver.getInputStream();
			new Thread(() -> {
				try {
					for (int c; (c = out.read()) >= 0; ) output.append((char) c);
				} catch (Exception ignored) {
				}
			}).start();
			OutputStream in = driver.getOutputStream();
			Matcher listed = Pattern.compile("(\\d+)\\. " + PORT + "\n").matcher(awaitOutput(output, ". " + PORT));
			assertTrue(output.toString(), listed.find());
			typeLine(in, "robot");
			awaitOutput(output, "That is not a valid port number!");
			typeLine(in, listed.group(1));
			awaitOutput(output, "Connected, Linking data feed");
			typeLine(in, "forward 10");
			typeLine(in, "left 5");
			assertEquals("forward 10left 5", robotReads(16));
			robotWrites("done");
			awaitOutput(output, "Linking data feed\n\ndone");
		} finally {
			driver.destroy();
			driver.waitFor();
		}
	}

	private static void typeLine(OutputStream in, String line) throws Exception {
		in.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
		in.flush();
	}

	private static String awaitOutput(StringBuffer output, String expected) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (output.indexOf(expected) < 0) {
			assertTrue("no \"" + expected + "\" in: " + output, System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
		return output.toString();
	}
}
