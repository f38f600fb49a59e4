/*
 * Command-line tool that loads a client config, asks the service to issue a passcode for a
 * username and serial, then reads passcodes from standard input until one yields a key and
 * counter. That pair is printed and saved to a file.
 */
package sample;

import com.telsaren.rt.RT_Consumer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

public class BootstrapUtility {

	static final int NUM_ARGS = 2;

	public static void usage() {
		System.err.println("Usage: java BootstrapUtility <username> <serial>");
	}

	public static void main(String[] args) {

		// Only a shortfall is rejected; extra arguments are ignored.
		if (args.length < NUM_ARGS) {
			System.err.println("Not enough arguments");
			usage();
			return;
		}

		RT_Consumer fdsrtcon = new RT_Consumer("");

		try {
			// Relative path, resolved against the working directory, so the tool must be run from
			// the directory containing etc.
			fdsrtcon.loadConfig("etc/fdsrt.cfg");
		}
		catch (IOException ex) {
			System.out.println("Unable to load config file: " + ex.getMessage());
			return;
		}

		String username = args[0];
		String serial = args[1];

		System.out.println("Requesting new passcode");

		try {
			fdsrtcon.requestPasscode(username, serial);
		}
		catch (IOException ex) {
			System.out.println("Error: " + ex.getMessage());
			return;
		}
		
		Scanner sc = new Scanner(System.in);
		
		while (true) {
			
			System.out.print("\nEnter passcode sent via email or exit to quit: ");
			String passcode = sc.nextLine();

			// Exact, case-sensitive match, so "Exit" is sent as a passcode.
			if (passcode.equals("exit")) {
				return;
			}

			RT_Consumer.KeyCounter kc = null;
			try {
				kc = fdsrtcon.getKeyAndCounter(username, serial, passcode);
			}
			catch (IOException ex) {
				System.out.println("Error: " + ex.getMessage());
				System.out.println("Please ensure you typed the passcode properly");
				// A failed lookup reprompts instead of exiting, letting the user retry the same
				// issued passcode.
				continue;
			}

			System.out.println("Success");
			System.out.println("Key: " + kc.key);
			System.out.println("Counter: " + kc.counter);

			try {
				// For example, username u1 and serial 42 give u1-42.data in the working directory,
				// overwriting any existing file.
				String filename = username + "-" + serial + ".data";
				File file = new File(filename);
				PrintWriter out = new PrintWriter(file);

				out.println(kc.key);
				out.println(kc.counter);

				out.close();

				System.out.println("Wrote key and counter to " + file.getCanonicalPath());

			}
			catch (IOException ex) {
				System.err.println("Error: " + ex.getMessage());
			}
			
			// Ends after the first successful lookup even if saving the file failed.
			return;
		}

	}
}
