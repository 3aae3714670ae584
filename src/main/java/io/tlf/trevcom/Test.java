/*
 * Relays text between the console and a serial port: lists the ports, asks for a valid index,
 * connects using default settings, then runs both directions at once. A background thread sends
 * typed characters to the port while the main thread prints the characters it receives.
 */
package io.tlf.trevcom;

import java.io.IOException;
import java.util.Scanner;

/**
 * Simple driver to test the TrevCom Serial API
 */
public class Test {

	/**
	 * Main Thread
	 *
	 * @param args CLI Args
	 */
	public static void main(String[] args) {
		int port = 1;
		System.out.println("Welcome to TrevCom Test Systems");
		TrevCom com = new TrevCom();
		System.out.println("Please select a com port: ");
		// The printed index is the ordinal that setPort expects, not a system port name.
		for (int i = 0; i < com.getAvaliblePorts().length; i++) {
			System.out.println(i + ". " + com.getAvaliblePorts()[i]);
		}
		Scanner in = new Scanner(System.in);
		while (true) {
			boolean error = false;
			try {
				port = Integer.parseInt(in.nextLine());
				// An out-of-range number is rejected here, and non-numeric input is caught below.
				if (port < 0 || port >= com.getAvaliblePorts().length) {
					error = true;
				}
			} catch (Exception e) {
				error = true;
			}
			if (!error) {
				break;
			}
			System.out.println("That is not a valid port number!");
		}
		System.out.println("Connecting TrevCom to Bot");
		com.setPort(port);
		if (!com.connect()) {
			System.out.println("Unable to connect!");
			return;
		}
		System.out.println("Connected, Linking data feed\n");
		Thread t = new Thread() {
			@Override
			public void run() {
				Scanner s = new Scanner(System.in);
				while (true) {
					// nextLine strips the line terminator, so only the typed characters are sent,
					// with no newline.
					String line = s.nextLine();
					for (char c : line.toCharArray()) {
						try {
							com.writeChar(c);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		t.start();
		// Polls with no delay and never exits.
		while (true) {
			if (com.hasData()) {
				try {
					System.out.print(com.read());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
