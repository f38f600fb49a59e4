/*
 * Runs a Swing window that opens one RT_Consumer connection and shows the fields of a single
 * requested stream in a table. connect() builds the consumer from the selected tab: on the
 * Enterprise tab it uses a plain URI, an OTP key file or an OAuth credentials file, and on the
 * Workstation tab a local instance. It then registers this object as the notify and control
 * handler. onNotify arrives on a non-GUI thread and queues dispatchRunnable on the Swing thread,
 * where consumer.dispatch() calls onControl and onMessage. request() stores the one live
 * subscription, and onMessage accepts messages only for it. Preferences hold recent URIs, keys,
 * the last service and the last tab between runs.
 */
package com.telsaren.rt.samples.SwingQuote;

import com.telsaren.rt.ControlHandler;
import com.telsaren.rt.MessageHandler;
import com.telsaren.rt.NotifyHandler;
import com.telsaren.rt.RT_CalculatorFeature;
import com.telsaren.rt.RT_Consumer;
import com.telsaren.rt.RT_FidField;
import com.telsaren.rt.RT_FieldMap;
import com.telsaren.rt.RT_Message;
import com.telsaren.rt.RT_OptGreeksFeature;
import com.telsaren.rt.RT_Request;
import com.telsaren.sdk.utils.authentication.ConfidentialClient;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import javax.security.auth.login.LoginException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.xml.sax.SAXException;

/** 
 * Interactive MessageHandler with Swing GUI
 * 
 * Basic RealTime Quote Application
 *
 */
public class SwingQuote implements MessageHandler, ControlHandler, NotifyHandler {
	
	/**
	 * Foreground for updatesLabel while the stream is in error, closed or stale; onMessage sets it
	 * back to black when a normal message arrives.
	 */
	private final Color ERROR_TEXT_COLOR = new Color(180,0,0);

	// Controls
	private JFrame frame;
	/**
	 * Its two tab components are the URI combos, Enterprise at index 0 and Workstation at index 1.
	 * The code casts getSelectedComponent() to JComboBox, so every tab must hold a combo.
	 */
	private JTabbedPane uriTabPane;
	private JComboBox enterpriseUriCombo;
	private JComboBox workstationUriCombo;
	private JComboBox serviceCombo;
	private JComboBox keyCombo;
	private JButton connectButton;
	private JButton disconnectButton;
	private JCheckBox otpCheck;
	private JCheckBox oauthCheck;
	private JCheckBox otpIndivCheck;
	private JCheckBox greeksCheck;
	private JButton requestButton;
	private JButton cancelButton;
	private JButton closeButton;
	private JLabel statusLabel;
	private JLabel updatesLabel;
	private ImageIcon blankIcon;
	private ImageIcon greenIcon;
	private ImageIcon greyIcon;
	/**
	 * Column 0 holds a FidCell (fid plus status icon) and column 2 the field value. A response
	 * rebuilds all rows, and an update only changes rows already present.
	 */
	private SwingQuoteTable msgTable;

	// RT
	private RT_Consumer consumer;
	/**
	 * Null when the field map failed to load. onMessage then shows "{NOMAP}" as the name, and
	 * connect() passes the null map to the calculator feature.
	 */
	private RT_FieldMap map;
	/**
	 * The single stream being shown, or null when there is none. onMessage compares every incoming
	 * subscription with it.
	 */
	private RT_Consumer.Subscription requestedSub = null;

	// Helpers
	private final Logger logger = Logger.getLogger("SwingQuote");
	/**
	 * Per-user node keyed by this class's package. Keys used are ENT_URI_n, WKS_URI_n and KEY_n
	 * for n from 0 to 2, plus SERVICE and TAB.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(this.getClass());
	/**
	 * Counts the non-closed messages on the current stream. It is reset to 0 by cancel(), by
	 * disconnect() and when a closed message arrives.
	 */
	private int numUpdates = 0;
	// Runnable handed to 'invokeLater' below to dispatch on the Swing thread
	private final Runnable dispatchRunnable = new Runnable() {
		public void run() {
			// A notification queued with invokeLater can still run after disconnect(), when dispatch
			// throws IllegalStateException: ignore it. (Testing isConnected() instead also skipped the
			// CONNECTED message after a dropped link.) Running it on the Swing thread lets every
			// handler below touch Swing components directly.
			try {
				consumer.dispatch();
			} catch (IllegalStateException e) {
			}
		}
	};
	/**
	 * Read only when connecting from the Enterprise tab. A null or empty URL means no proxy is
	 * set.
	 */
	private JComboBox proxyUrlCombo;
	private JComboBox proxyUsernameCombo;
	/**
	 * Its text is passed on only when a proxy username is also given.
	 */
	private JTextField proxyPasswordTxt;
	private JTextPane txtProxy;

	/**
	 * From NotifyHandler interface
	 */
	public void onNotify() {
		/* The onNotify handler will be fired from the dispatch thread, which
		 * is a non-GUI thread. Do a dispatch (i.e. call dispatchRunnable) from
		 * the Swing event dispatch thread (a GUI thread) */
		SwingUtilities.invokeLater(dispatchRunnable);
	}
	
	/**
	 * From MessageHandler interface
	 */
	public void onMessage(RT_Consumer.Subscription sub, RT_Message msg) {
		// Only the subscription stored by request() is shown. Any other subscription is cancelled;
		// the stored one stays tracked. When requestedSub is null, every incoming message counts as
		// a mismatch.
		if (!sub.equals(requestedSub)) {
			// A foreign subscription is logged and cancelled, and the message is dropped before
			// any label or table changes.
			logger.severe("Subscription Mismatch! Received sub: "
					+ sub + ", Requested sub: " + requestedSub);
			sub.cancel();
			return;
		}

		// Check for explictly closed messages
		if (msg.isError()) {
			// Empty out the table
			msgTable.setRowCount(0);
			// An error clears the table, while the closed and stale branches keep the last values
			// on screen.
			updatesLabel.setForeground(ERROR_TEXT_COLOR);
			updatesLabel.setText("Stream Closed: " + msg.getError() + 
					" " + msg.getErrorDescription());
		}
		else if (msg.isClosed()) {
			updatesLabel.setForeground(ERROR_TEXT_COLOR);
			updatesLabel.setText("Stream Closed by Server: " + msg.getStaleReason());
		}
		// Check for stale message (future updates can be expected)
		else if (msg.isStale()) {
			updatesLabel.setForeground(ERROR_TEXT_COLOR);
			updatesLabel.setText("Stream Stale: " + msg.getStaleReason());
		}
		else {
			// Hide the error/closed/stale text
			updatesLabel.setForeground(Color.BLACK);
			updatesLabel.setText("Stream OK, NumUpdates: " + (numUpdates + 1));				
		}

		// A response is a full image, so the table is resized to msg.count() and refilled in the
		// message's field order, each row starting with the blank icon. A fid that shows up later
		// only in an update is never added as a row.
		if (msg.isResponse()) {
			statusLabel.setText("Key: " + msg.getKey() + 
					"  NumFids: " + msg.count() + "  PermID: " + msg.getPermissions());
			msgTable.setRowCount(msg.count());

			int i = 0;
			for (RT_FidField field : msg) {
				String fieldName;
				// If no field map was loaded, the map will be null
				if (map != null) {
					//The getFieldInfo method gets info for the specified fid.
					fieldName = map.getFieldInfo(field.getFid()).getName();
				} else {
					fieldName = "{NOMAP}";
				}
				// The arguments fill the three columns: fid and icon, field name, then value.
				msgTable.setRow(i, field.getFid(), blankIcon, fieldName, field.getValue());
				i++;
			}
		}
		else {
			// This is an update, check if any of the fields in the table
			// have changed and update the table if so
			for (int i=0; i < msgTable.getRowCount(); i++){
				SwingQuoteTable.FidCell fidCell = msgTable.getFidCellAt(i, 0);

				// A green icon marks a field carried by this update. For example, a row that
				// turned green in update A and is missing from update B turns grey, while a row
				// that was never updated stays blank.
				if (msg.exists(fidCell.fid)){
					fidCell.icon = greenIcon;
					msgTable.setValueAt(fidCell, i, 0);
					msgTable.setValueAt(msg.getField(fidCell.fid), i, 2);
				}
				// The field in the table exists in msg, but not anymore.
				// This is true when a field that was once set becomes unset.
				else if (fidCell.icon == greenIcon){
					fidCell.icon = greyIcon;
					msgTable.setValueAt(fidCell, i, 0);
				}
			}
		}

		// A closed stream can't be updated anymore...
		if (msg.isClosed()) {
			// ... so remove any further interest in it (sub will also be closed)
			sub.cancel();
			// After a close, requestedSub is null, so any later message for this subscription is
			// treated as a mismatch and cancelled.
			cancelButton.setEnabled(false);
			requestedSub = null;
			numUpdates = 0;
		}
		else {
			// The counter is bumped after the label is written, which counts this message already:
			// the first response shows 1, and after three messages the label reads 3.
			numUpdates++;
		}
	}

	/**
	 * From ControlHandler interface
	 */
	public void onControl(boolean isConnected, RT_Message controlMsg) {
		// Control messages are told apart by their key string. Keys other than these four are
		// ignored.
		if (controlMsg.getKey().equals("CONNECTED")) {
			// Appends every service the consumer reports without clearing the combo first.
			String services[] = consumer.getServices();

			for (int i = 0; i < services.length; i++) {
				serviceCombo.addItem(services[i]);
			}

			requestButton.setEnabled(true);
			// Shows the URI still selected in the active tab's combo.
			statusLabel.setText("Connected to: " + (String)((JComboBox)uriTabPane.getSelectedComponent()).getSelectedItem());
		}
		else if (controlMsg.getKey().equals("DISCONNECTED")) {
			// The table and requestedSub are left as they are; only the service list is cleared
			// and requests are blocked.
			serviceCombo.removeAllItems();
			requestButton.setEnabled(false);
			statusLabel.setText("Lost connection... Retrying");
		}
		else if (controlMsg.getKey().equals("SERVICE_ENABLE")) {
			// Each field value of the control message is one service name to add.
			for (RT_FidField field : controlMsg) {
				serviceCombo.addItem(field.getValue());
			}
		}
		else if (controlMsg.getKey().equals("SERVICE_DISCONNECT")) {
			// Each field value names a service to remove; removeItem matches by equals.
			for (RT_FidField field : controlMsg) {
				serviceCombo.removeItem(field.getValue());
			}
		}
	}

	/**
	 * Each early return happens before the GUI changes, so a cancelled chooser or a bad input
	 * leaves the window in its disconnected state. The consumer field is replaced only when a
	 * constructor succeeds. On success, connect() locks the URI tab, loads the services and flips
	 * the buttons to the connected state.
	 */
	private void connect() {
		// The combo is editable, so typed text comes back as the selected item. An empty combo
		// gives null, which becomes "".
		String uri = (String)((JComboBox)uriTabPane.getSelectedComponent()).getSelectedItem();
		
		if (uri == null) {
			uri = "";
		}

		try {
			// The Enterprise tab has three modes, chosen by the checkboxes: OTP, OAuth, or else
			// the plain URI passed to the consumer.
			if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
				boolean machineAccount;

				if(otpCheck.isSelected()) {
					JOptionPane.showMessageDialog(frame, "Please select a file named <keyId>.data and containing <your_key> on the first line and <your_counter> in decimal format on the second.", "Select Key/Counter File", JOptionPane.INFORMATION_MESSAGE);
				
					//Create a file chooser for OTP authentication
					JFileChooser chooser = new JFileChooser();
					FileNameExtensionFilter filter = new FileNameExtensionFilter("Data Files (*.data)", "data");
					chooser.setFileFilter(filter);
					chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
					// Closing the chooser without a file returns without connecting.
					if(chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
						//Retrieve the selected key/counter filename and separate it from the directory path
						String fullPath = chooser.getSelectedFile().getAbsolutePath();
						String path = "";
						String deviceId = "";
						// The path is split at the last separator. "C:\keys\abc.data" gives
						// path "C:\keys" and key id "abc". With no separator, path stays "" and
						// the whole path minus its extension is used.
						int sepLoc = fullPath.lastIndexOf(File.separator);
						if(sepLoc != -1) {
							path = fullPath.substring(0, sepLoc);
							deviceId = fullPath.substring(sepLoc + 1);
						} else {
							deviceId = fullPath;
						}
						//Filename should have the format deviceId.data
						int dotLoc = deviceId.lastIndexOf(".");
						// Only the last extension is stripped: "abc.data" gives "abc", and
						// "a.b.data" gives "a.b".
						if(dotLoc != -1){
							deviceId = deviceId.substring(0, dotLoc);
						}

						String user = "";
						String host = "";
						// The URI splits at its first '@'. For example, "u-1:pw@srv" gives user
						// "u-1:pw" and host "srv", and the colon step below trims the user to
						// "u-1".
						int atLoc = uri.indexOf("@");
						if (atLoc != -1) {
							//Extract the user and host information of the connection string (in form user@host)
							user = uri.substring(0, atLoc);
							host = uri.substring(atLoc + 1);
						}
						int colLoc = user.indexOf(":");
						if(colLoc != -1) {
							// Remove the password, if present
							user = user.substring(0, colLoc);
						}

						// A URI without '@' leaves both user and host empty and ends here with the
						// dialog.
						if(host.isEmpty() || user.isEmpty()) {
							JOptionPane.showMessageDialog(frame, "Host or user cannot be discerned. Ensure connection uri is in the form <user>-<serial>@<host>", "Error", JOptionPane.ERROR_MESSAGE);
							return;
						}
						
						if(deviceId.isEmpty()) {
							JOptionPane.showMessageDialog(frame, "Error determining keyId from file. Ensure key/counter file is named <keyId>.data", "Error", JOptionPane.ERROR_MESSAGE);
							return;
						}
						// The key is treated as a machine account unless the individual-account
						// box is checked.
						machineAccount = !otpIndivCheck.isSelected();
						// The key file's directory, not its full path, is passed, together with
						// the key id taken from the file name.
						consumer = new RT_Consumer(host, user, deviceId, null, null, path, false, machineAccount);
					} else {
						return;
					}

				} else if(oauthCheck.isSelected()) {
					JOptionPane.showMessageDialog(frame, "Please select a file named containing valid OAuth2 Credentials retrieved from https://developer.telsaren.com.", "Select Key/Counter File", JOptionPane.INFORMATION_MESSAGE);
					
					//Create a file chooser for OAuth authentication
					JFileChooser chooser = new JFileChooser();
					chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
					// Unlike the OTP chooser, this one has no extension filter.
					if(chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
						//Retrieve the selected credentials file and request an access token with it
						String fullPath = chooser.getSelectedFile().getAbsolutePath();
						String token = "";
						// Any exception from reading the credentials or fetching the token shows
						// the dialog and stops the connect.
						try {
							ConfidentialClient confidentialClient = new ConfidentialClient(fullPath);
							token = confidentialClient.getAccessToken();
						} catch (Exception e) {
							JOptionPane.showMessageDialog(frame, "Error generating access token. Ensure your credentials are correct", "Error", JOptionPane.ERROR_MESSAGE);
							return;
						}
						// The URI splits at its first colon: "srv:7000" gives host "srv" and port
						// 7000. "srv" leaves portString empty, so parseInt throws, the dialog
						// appears and the connection goes on with port 6681. "srv:70:1" also fails
						// to parse and falls back the same way.
						String host = uri;
						int port = 6681;
						String portString = "";
						int colLoc = uri.indexOf(":");
						if (colLoc != -1) {
							host = uri.substring(0, colLoc);
							portString = uri.substring(colLoc + 1);
						}
						try{
							port = Integer.parseInt(portString);
						} catch (NumberFormatException e) {
							JOptionPane.showMessageDialog(frame, "Error retriving port. Ensure your host is <host>:<port> where port is a number. Falling back on port " + port, "Error", JOptionPane.ERROR_MESSAGE);
						}
						consumer = new RT_Consumer(token, host, port);
					} else {
						return;
					}
				} else {
					consumer = new RT_Consumer(uri);
				}
				String proxyUrl = null;
				String proxyUsername = null;
				String proxyPassword = null;

				// The proxy applies to all three Enterprise modes and is set before connect() is
				// called.
				proxyUrl = (String) proxyUrlCombo.getSelectedItem();
				if (proxyUrl != null && !proxyUrl.isEmpty()) {
					proxyUsername = (String) proxyUsernameCombo.getSelectedItem();
					proxyPassword = proxyPasswordTxt.getText();

					// Without a username, the URL-only overload is used and the password field is
					// ignored.
					if (proxyUsername != null && !proxyUsername.isEmpty()) {
						consumer.setHttpProxy(proxyUrl, proxyUsername, proxyPassword);
					} else {
						consumer.setHttpProxy(proxyUrl);
					}
				}
			}
			
			else {
				// A blank or all-whitespace URI selects the default workstation instance.
				if (uri.trim().isEmpty()) {
					// Simply use default workstation
					consumer = RT_Consumer.newWorkstationInstance();
				}
				else {
					// Use specified uri
					consumer = RT_Consumer.newWorkstationInstance(uri);
				}
			}
			
			//Enable Greeks Feature if selected
			if(greeksCheck.isSelected()) {
				// Both features are enabled on the new consumer before connect() is called.
				consumer.enable(new RT_OptGreeksFeature());
			}
			
			// Enable RT_CalculatorFeature to perform built-in field calculations
			RT_CalculatorFeature feature = new RT_CalculatorFeature(map);
			// The calculator feature gets map as it is, which may be null when loading failed.
			feature.addNetChangeCalculator();
			feature.addPctChangeCalculator();
			feature.addMidNetChangeCalculator();
			feature.addMidPctChangeCalculator();
			consumer.enable(feature);

			// Handlers are registered before connect(). Per-stream messages are routed by the
			// handler passed in request(), not here.
			consumer.setNotifyHandler(this);
			consumer.setControlHandler(this);

			logger.info("Connecting to " + consumer.getConnectionInfo());
			consumer.connect();
		} catch (UnknownHostException e) {
			String errMsg;
			if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
				errMsg = "Error resolving host from the connection string.";
			} else {
				errMsg = "No running workstation detected.";
			}
			JOptionPane.showMessageDialog(frame, errMsg,
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		} catch (IOException e) {
			logger.severe("Error connecting to DataFeed server: " + e.getMessage());
			JOptionPane.showMessageDialog(frame, "Error connecting:\n" + e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		} catch (LoginException e) {
			JOptionPane.showMessageDialog(frame, "Incorrect username or password.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// No exception occurred, query service list and update GUI
		addItemToCombo(((JComboBox)uriTabPane.getSelectedComponent()), uri);
		// Locks the URI combo and the other tab while connected; resetGUIState undoes both.
		uriTabPane.getSelectedComponent().setEnabled(false);
		// Picks the other tab: selected 0 disables 1, and selected 1 disables 0.
		uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1 : 0, false);

		String services[] = consumer.getServices();
		for (String service : services) {
			serviceCombo.addItem(service);
		}
		// Restores the last requested service. On this non-editable combo it has no effect when
		// that name is not in the list.
		serviceCombo.setSelectedItem(prefs.get("SERVICE", ""));
		
		connectButton.setEnabled(false);
		disconnectButton.setEnabled(true);
		requestButton.setEnabled(true);
		keyCombo.setEnabled(true);
		greeksCheck.setEnabled(false);
		otpCheck.setEnabled(false);
		oauthCheck.setEnabled(false);
		setProxyItems(false);
		// From here on, Enter triggers Request instead of Connect.
		frame.getRootPane().setDefaultButton(requestButton);
		statusLabel.setText("Connected to: " + consumer.getConnectionInfo());
	}

	/**
	 * Called only from the Disconnect button, which is enabled only after a successful connect, so
	 * consumer is set. The consumer disconnects first, then the controls go back to their startup
	 * state.
	 */
	private void disconnect() {
		consumer.disconnect();
		resetGUIState();
		requestedSub = null;
		numUpdates = 0;
	}

	private void request() {
		// Anytime a new request is made, first unsubscribe from the previous
		// request (i.e. manage a single stream)
		cancel();
		// Null when the service list is empty.
		String service = (String)serviceCombo.getSelectedItem();
		String key = (String)keyCombo.getSelectedItem();

		if (key == null) {
			key = "";
		}

		msgTable.setRowCount(0);
		// Moves the key to the top of the key combo so it is saved as the most recent.
		addItemToCombo(keyCombo, key);

		// The service is remembered only when one is selected; connect() restores it on the next
		// connection.
		if (service != null) {
			prefs.put("SERVICE", service);
		} else {
			service = ""; // an empty list: the consumer's default service
		}
		RT_Request req;
		// Requests to "FDS_PERM" use the longer constructor and carry this machine's IP addresses.
		// All other services use the plain service and key form.
		if (service.equals("FDS_PERM")) {
			req = new RT_Request(service, key, false,
					"", getUserIPAddresses());
		} else {
			req = new RT_Request(service, key);
		}
		// The returned subscription becomes the only one onMessage accepts.
		requestedSub = consumer.request(req, this);
		cancelButton.setEnabled(true);


		statusLabel.setText("Request sent for " + service + "::" + key);
	}

	/**
	 * Joins the address of every interface, IPv6 included, with ", ", for example "a, b, c". With
	 * no addresses, or after a SocketException whose trace is printed, it returns "".
	 */
	private String getUserIPAddresses() {
		String result = "";
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface n = interfaces.nextElement();
				Enumeration<InetAddress> iNetAddrs = n.getInetAddresses();

				while (iNetAddrs.hasMoreElements()) {
					InetAddress i = iNetAddrs.nextElement();
					if (result.isEmpty()) {
						result = i.getHostAddress();
					} else {
						result = (result + ", " + i.getHostAddress());
					}
				}
			}
			return result;
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Does nothing when no stream is open, so request() can call it every time.
	 */
	private void cancel() {
		if (requestedSub != null) {
			requestedSub.cancel();
			requestedSub = null;
			cancelButton.setEnabled(false);
			numUpdates = 0;
			statusLabel.setText("Cancelled subscription");
			// Hide the error/closed/stale text
			updatesLabel.setForeground(Color.BLACK);
			// numUpdates was just reset, so the label always reads "NumUpdates: 0".
			updatesLabel.setText("NumUpdates: " + numUpdates);
		}
	}

	/**
	 * Used at startup and by disconnect(); it reverses the success block of connect(). It clears
	 * the service list and enables connection inputs while disabling request inputs.
	 */
	private void resetGUIState() {
		// Clear service list
		serviceCombo.removeAllItems();
		
		uriTabPane.getSelectedComponent().setEnabled(true);
		uriTabPane.setEnabled(true);
		// Uses the same index trick as connect() to re-enable the tab that was locked.
		uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1 : 0, true);
		
		keyCombo.setEnabled(false);
		connectButton.setEnabled(true);
		disconnectButton.setEnabled(false);
		requestButton.setEnabled(false);
		cancelButton.setEnabled(false);
		greeksCheck.setEnabled(true);
		otpCheck.setEnabled(true);
		oauthCheck.setEnabled(true);
		setProxyItems(true);
		
		statusLabel.setText("Disconnected");
		
		// Hide the error/closed/stale text
		updatesLabel.setForeground(Color.BLACK);
		updatesLabel.setText("NumUpdates: 0");
	}
	
	/**
	 * Grid rows follow gridy. Row 0 holds the URI tabs, Connect, Disconnect and OTP. Row 1 holds
	 * service, key, Request, Cancel and OTP individual. Row 2 holds the proxy fields and Greeks,
	 * row 3 OAuth, row 4 the table, row 5 the status label and Close, and row 6 the update count.
	 * The method needs frame to exist already.
	 */
	private void addComponentsToPane() {		
		Container pane = frame.getContentPane();
		((JComponent)pane).setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));		
		
		// Use GridBagLayout, which gives fine-grained control of everything
		// from component size to each individual component's alignment.
		GridBagLayout gridBagLayout = new GridBagLayout();

		// Set the row weights so that only the table will expand vertically.
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		// Set the column weights so that empty space will expand horizontally
		gridBagLayout.columnWeights = new double[]{1.0, 1.0, 0.0, 1.0, 1.0, 0.0};
		pane.setLayout(gridBagLayout);

		enterpriseUriCombo = new JComboBox();
		enterpriseUriCombo.setPreferredSize(new Dimension(225,25));
		enterpriseUriCombo.setMinimumSize(new Dimension(225, 25));
		enterpriseUriCombo.setEditable(true);
		// Loads up to three saved URIs in their saved order.
		getItemsFromPrefs(enterpriseUriCombo, "ENT_URI", 3);

		workstationUriCombo = new JComboBox();
		workstationUriCombo.setEditable(true);
		getItemsFromPrefs(workstationUriCombo, "WKS_URI", 3);

		GridBagConstraints uriCon = new GridBagConstraints();
		uriCon.fill = GridBagConstraints.HORIZONTAL;
		uriCon.anchor = GridBagConstraints.LINE_START;
		uriCon.gridx = 0;
		uriCon.gridy = 0;
		// Spans columns 0 to 2 so the tabs line up with the service and key combos below.
		uriCon.gridwidth = 3;
		uriCon.weightx = 1.0;
		uriCon.insets = new Insets(0, 0, 5, 5);
		
		uriTabPane = new JTabbedPane();
		uriTabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		uriTabPane.addTab("Enterprise", enterpriseUriCombo);
		uriTabPane.addTab("Workstation", workstationUriCombo);
		uriTabPane.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				// The Enterprise tab enables the auth, Greeks and proxy controls. The Workstation
				// tab disables and unchecks all three auth boxes and disables the proxy fields,
				// leaving Greeks as it was.
				if (uriTabPane.getSelectedComponent() == enterpriseUriCombo){
					otpCheck.setEnabled(true);
					oauthCheck.setEnabled(true);
					greeksCheck.setEnabled(true);
					setProxyItems(true);
				}
				else{
					otpCheck.setEnabled(false);
					otpCheck.setSelected(false);
					otpIndivCheck.setEnabled(false);
					otpIndivCheck.setSelected(false);
					oauthCheck.setEnabled(false);
					oauthCheck.setSelected(false);
					setProxyItems(false);
				}
			}
		});
		pane.add(uriTabPane, uriCon);
		
		GridBagConstraints serviceCon = new GridBagConstraints();
		serviceCon.insets = new Insets(0, 0, 5, 5);
		serviceCon.fill = GridBagConstraints.HORIZONTAL;
		serviceCon.gridx = 0;
		serviceCon.gridy = 1;

		serviceCombo = new JComboBox();
		serviceCombo.setFont(new Font("Tahoma", Font.PLAIN, 11));
		pane.add(serviceCombo, serviceCon);

		GridBagConstraints keyCon = new GridBagConstraints();
		keyCon.fill = GridBagConstraints.HORIZONTAL;
		keyCon.anchor = GridBagConstraints.LINE_START;
		keyCon.gridx = 1;
		keyCon.gridy = 1;
		keyCon.gridwidth = 2;
		keyCon.insets = new Insets(0, 5, 5, 5);

		keyCombo = new JComboBox();
		keyCombo.setEditable(true);
		keyCombo.setEnabled(false);
		getItemsFromPrefs(keyCombo, "KEY", 3);
		pane.add(keyCombo, keyCon);

		GridBagConstraints connectCon = new GridBagConstraints();
		connectCon.anchor = GridBagConstraints.LINE_END;
		connectCon.gridx = 3;
		connectCon.gridy = 0;
		connectCon.weightx = 0.0;
		connectCon.insets = new Insets(15, 20, 5, 5);

		connectButton = new JButton();
		connectButton.setText("Connect");
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connect();
			}
		});
		// Enter triggers Connect until connect() makes Request the default button.
		frame.getRootPane().setDefaultButton(connectButton);
		pane.add(connectButton, connectCon);

		GridBagConstraints disconnectCon = new GridBagConstraints();
		disconnectCon.anchor = GridBagConstraints.LINE_START;
		disconnectCon.gridx = 4;
		disconnectCon.gridy = 0;
		disconnectCon.weightx = 0.0;
		disconnectCon.insets = new Insets(15, 15, 5, 5);

		disconnectButton = new JButton();
		disconnectButton.setText("Disconnect");
		disconnectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				disconnect();
			}
		});
		pane.add(disconnectButton, disconnectCon);

		GridBagConstraints otpCheckCon = new GridBagConstraints();
		otpCheckCon.anchor = GridBagConstraints.WEST;
		otpCheckCon.gridx = 5;
		otpCheckCon.gridy = 0;
		otpCheckCon.weightx = 0.0;
		otpCheckCon.insets = new Insets(15, 15, 5, 0);

		otpCheck = new JCheckBox("Authenticate with OTP", false);
		otpCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Keeps OTP and OAuth exclusive. Checking OTP enables the individual-account box
				// and disables and unchecks OAuth; unchecking OTP reverses this.
				if(otpCheck.isEnabled()) {
					if(otpCheck.isSelected()) {
						otpIndivCheck.setEnabled(true);
						oauthCheck.setEnabled(false);
						oauthCheck.setSelected(false);
					} else {
						otpIndivCheck.setEnabled(false);
						oauthCheck.setEnabled(true);
					}
				}
			}
		});		
		pane.add(otpCheck, otpCheckCon);
		
		GridBagConstraints oauthCheckCon = new GridBagConstraints();
		oauthCheckCon.anchor = GridBagConstraints.WEST;
		oauthCheckCon.gridx = 5;
		oauthCheckCon.gridy = 3;
		oauthCheckCon.weightx = 0.0;
		oauthCheckCon.insets = new Insets(15, 15, 5, 0);

		oauthCheck = new JCheckBox("Authenticate with OAuth", false);
		oauthCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Checking OAuth disables and unchecks OTP and also unchecks the
				// individual-account box.
				if(oauthCheck.isEnabled()) {
					if(oauthCheck.isSelected()) {
						otpCheck.setEnabled(false);
						otpCheck.setSelected(false);
						otpIndivCheck.setSelected(false);
					} else {
						otpCheck.setEnabled(true);
					}
				}
			}
		});		
		pane.add(oauthCheck, oauthCheckCon);
		
		GridBagConstraints otpIndivCheckCon = new GridBagConstraints();
		otpIndivCheckCon.anchor = GridBagConstraints.WEST;
		otpIndivCheckCon.gridx = 5;
		otpIndivCheckCon.gridy = 1;
		otpIndivCheckCon.weightx = 0.0;
		otpIndivCheckCon.insets = new Insets(0, 15, 5, 0);

		otpIndivCheck = new JCheckBox("OTP Individual Account", false);
		otpIndivCheck.setEnabled(false);
		pane.add(otpIndivCheck, otpIndivCheckCon);

		
		// Proxy settings
		txtProxy = new JTextPane();
		txtProxy.setEditable(false);
		txtProxy.setText("Proxy:");
		GridBagConstraints gbc_txtProxy = new GridBagConstraints();
		gbc_txtProxy.anchor = GridBagConstraints.EAST;
		gbc_txtProxy.insets = new Insets(0, 0, 5, 5);
		gbc_txtProxy.fill = GridBagConstraints.VERTICAL;
		gbc_txtProxy.gridx = 0;
		gbc_txtProxy.gridy = 2;
		// getContentPane() is the same container as pane, so these cells share the grid above.
		frame.getContentPane().add(txtProxy, gbc_txtProxy);
		
		proxyUrlCombo = new JComboBox();
		proxyUrlCombo.setEditable(true);
		proxyUrlCombo.setToolTipText("proxy url");
		
		GridBagConstraints gbc_proxyUrlCombo = new GridBagConstraints();
		gbc_proxyUrlCombo.gridwidth = 2;
		gbc_proxyUrlCombo.insets = new Insets(0, 0, 5, 5);
		gbc_proxyUrlCombo.fill = GridBagConstraints.HORIZONTAL;
		gbc_proxyUrlCombo.gridx = 1;
		gbc_proxyUrlCombo.gridy = 2;
		frame.getContentPane().add(proxyUrlCombo, gbc_proxyUrlCombo);
		
		proxyUsernameCombo = new JComboBox();
		proxyUsernameCombo.setEditable(true);
		proxyUsernameCombo.setToolTipText("proxy username");
		
		GridBagConstraints gbc_proxyUsernameCombo = new GridBagConstraints();
		gbc_proxyUsernameCombo.insets = new Insets(0, 0, 5, 5);
		gbc_proxyUsernameCombo.fill = GridBagConstraints.HORIZONTAL;
		gbc_proxyUsernameCombo.gridx = 3;
		gbc_proxyUsernameCombo.gridy = 2;
		frame.getContentPane().add(proxyUsernameCombo, gbc_proxyUsernameCombo);
		
		proxyPasswordTxt = new JTextField();
		proxyPasswordTxt.setToolTipText("proxy password");
		GridBagConstraints gbc_proxyPasswordTxt = new GridBagConstraints();
		gbc_proxyPasswordTxt.insets = new Insets(0, 0, 5, 5);
		gbc_proxyPasswordTxt.fill = GridBagConstraints.HORIZONTAL;
		gbc_proxyPasswordTxt.gridx = 4;
		gbc_proxyPasswordTxt.gridy = 2;
		frame.getContentPane().add(proxyPasswordTxt, gbc_proxyPasswordTxt);
		proxyPasswordTxt.setColumns(10);

		GridBagConstraints greeksCheckCon = new GridBagConstraints();
		greeksCheckCon.anchor = GridBagConstraints.WEST;
		greeksCheckCon.gridx = 5;
		greeksCheckCon.gridy = 2;
		greeksCheckCon.weightx = 0.0;
		greeksCheckCon.insets = new Insets(0, 15, 5, 0);

		// Greeks starts checked. connect() reads it once, and it is disabled while connected.
		greeksCheck = new JCheckBox("Enable Greeks", true);
		pane.add(greeksCheck, greeksCheckCon);

		GridBagConstraints requestCon = new GridBagConstraints();
		requestCon.anchor = GridBagConstraints.LINE_END;
		requestCon.gridx = 3;
		requestCon.gridy = 1;
		requestCon.insets = new Insets(0, 20, 5, 5);

		requestButton = new JButton();
		requestButton.setText("Request");
		requestButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				request();
			}
		});
		pane.add(requestButton, requestCon);

		GridBagConstraints cancelCon = new GridBagConstraints();
		cancelCon.anchor = GridBagConstraints.LINE_START;
		cancelCon.gridx = 4;
		cancelCon.gridy = 1;
		// ipadx widens Cancel beyond its preferred size.
		cancelCon.ipadx = 25;
		cancelCon.insets = new Insets(0, 15, 5, 5);

		cancelButton = new JButton();
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		pane.add(cancelButton, cancelCon);

		msgTable = new SwingQuoteTable();
		JScrollPane scrollPane = new JScrollPane(msgTable);
		GridBagConstraints tableCon = new GridBagConstraints();
		tableCon.fill = GridBagConstraints.BOTH;
		tableCon.gridx = 0;
		tableCon.gridy = 4;
		// The table is the only component with non-zero weighty, so it takes any extra height.
		// ipady keeps it at least 180 pixels taller than its preferred height.
		tableCon.ipady = 180;
		tableCon.gridwidth = 6;
		tableCon.weightx = 0.1;
		tableCon.weighty = 0.1;
		tableCon.insets = new Insets(0, 0, 5, 0);
		pane.add(scrollPane, tableCon);

		GridBagConstraints statusCon = new GridBagConstraints();
		statusCon.insets = new Insets(0, 0, 5, 5);
		statusCon.fill = GridBagConstraints.HORIZONTAL;
		statusCon.gridx = 0;
		statusCon.gridy = 5;
		statusCon.gridwidth = 5;

		statusLabel = new JLabel();
		pane.add(statusLabel, statusCon);

		GridBagConstraints updatesCon = new GridBagConstraints();
		updatesCon.insets = new Insets(0, 0, 0, 5);
		updatesCon.fill = GridBagConstraints.HORIZONTAL;
		updatesCon.gridx = 0;
		updatesCon.gridy = 6;
		updatesCon.gridwidth = 5;

		updatesLabel = new JLabel();
		pane.add(updatesLabel, updatesCon);

		// Selecting the saved tab can fire the change listener, so this runs only once every
		// control the listener touches exists.
		uriTabPane.setSelectedIndex(prefs.getInt("TAB", 0));

		// Sets the startup state: connection inputs on, request inputs off.
		resetGUIState();
		
		GridBagConstraints closeCon = new GridBagConstraints();
		closeCon.anchor = GridBagConstraints.LINE_END;
		closeCon.insets = new Insets(0, 0, 10, 0);
		closeCon.gridx = 5;
		closeCon.gridy = 5;

		closeButton = new JButton();
		closeButton.setText("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// dispose() fires windowClosed, which disconnects and saves preferences the same
				// way as the window's close box.
				frame.dispose();
			}
		});
		pane.add(closeButton, closeCon);
	}

	/**
	 * Keeps the list most-recent-first without duplicates. For example, ["b","a","c"] plus "a"
	 * becomes ["a","b","c"] with "a" selected. The combo can grow past three, but only the first
	 * three are saved.
	 */
	private static void addItemToCombo(JComboBox combo, String item) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItemAt(i).equals(item)) {
				combo.removeItemAt(i);
				break;
			}
		}
		combo.insertItemAt(item, 0);
		combo.setSelectedIndex(0);
	}

	/**
	 * Reads key_0 up to key_(numItems-1), skipping missing or empty entries and keeping their
	 * order.
	 */
	private void getItemsFromPrefs(JComboBox combo, String key, int numItems) {
		for(int i = 0; i < numItems; i++) {
			String item = prefs.get(key + "_" + i, "");
			if (!item.isEmpty()) {
				combo.addItem(prefs.get(key + "_" + i, ""));
			}
		}
	}

	/**
	 * Writes the first numItems entries. When the combo holds fewer, saved entries at higher
	 * indexes stay as they were.
	 */
	private void putItemsInPrefs(JComboBox combo, String key, int numItems) {
		for(int i = 0; i < numItems && i < combo.getItemCount(); i++) {
			prefs.put(key + "_" + i, (String)combo.getItemAt(i));
		}
	}

	/**
	 * The name resolves relative to this class's package. A missing icon is logged and replaced by
	 * an empty ImageIcon, so the table still fills.
	 */
	private ImageIcon loadIcon(String name) {
		URL iconURL = getClass().getResource(name);
		if (iconURL == null) {
			logger.warning("Error loading icon: " + name);
			return new ImageIcon();
		}
		return new ImageIcon(iconURL);
	}

	/**
	 * Returns null after a warning and a dialog when the file cannot be parsed or opened. Callers
	 * treat null as having no field names.
	 */
	private RT_FieldMap loadFieldMap(String uri) {
		try {
			return new RT_FieldMap(uri);
		} catch (SAXException e) {
			logger.log(Level.WARNING, "Error parsing field map", e);
			JOptionPane.showMessageDialog(frame, "Error parsing field map file: " + uri);
			return null;
		} catch (IOException e) {
			logger.log(Level.WARNING, "Error opening field map", e);
			JOptionPane.showMessageDialog(frame, "Error opening field map file: " + uri);
			return null;
		}
	}

	/**
	 * Icons are loaded before any table row uses them, and the UIManager fonts are set before the
	 * components are built so those defaults apply. Logging and the field map are set up after the
	 * window is shown.
	 */
	private void createAndShowGUI(final String[] args) {
		blankIcon = loadIcon("blank.gif");
		greenIcon = loadIcon("green.gif");
		greyIcon = loadIcon("grey.gif");

		// Use a uniform font for labels and combo boxes
		UIManager.put("Label.font", new Font("Tahoma", Font.PLAIN, 11));
		UIManager.put("ComboBox.font", new Font("Tahoma", Font.PLAIN, 11));
		
		frame = new JFrame("SwingQuote");
		// DISPOSE_ON_CLOSE makes the close box fire windowClosed, where the preferences are saved.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent we) {
				// consumer stays null if no connection was ever attempted.
				if (consumer != null) {
					consumer.disconnect();
				}
				putItemsInPrefs(enterpriseUriCombo, "ENT_URI", 3);
				putItemsInPrefs(workstationUriCombo, "WKS_URI", 3);
				putItemsInPrefs(keyCombo, "KEY", 3);
				prefs.putInt("TAB", uriTabPane.getSelectedIndex());
			}
		});
		addComponentsToPane();
		frame.pack();
		frame.setVisible(true);

		try {
			// One log file in the working directory, shared by this logger and the library's
			// package logger. Turning off parent handlers keeps records from also going to the
			// console.
			FileHandler fh = new FileHandler("SwingQuote.log");
			fh.setFormatter(new SimpleFormatter());
			// Prevent duplicate output
			logger.addHandler(fh);
			logger.setUseParentHandlers(false);
			// Also log rt logs to the same file
			Logger.getLogger("com.telsaren.rt").addHandler(fh);
			Logger.getLogger("com.telsaren.rt").setUseParentHandlers(false);
		}
		catch (IOException e) {
			logger.log(Level.WARNING, "Error opening log file", e);
		}

		// Field map used to translate fids to names (null if it could not be loaded)
		if (args.length > 0) {
			// A first command-line argument replaces the default field map path.
			map = loadFieldMap(args[0]);
		}
		else {
			map = loadFieldMap("etc/rt_fields.xml");
		}
	}

	public static void main(String args[]) {
		// Schedule a job for the event-dispatching thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The instance and all its Swing components are created on the event dispatch
				// thread.
				SwingQuote main = new SwingQuote();
				main.createAndShowGUI(args);
			}
		});		
	}
	
	/**
	 * Enables or disables the proxy label, URL, username and password together.
	 */
	private void setProxyItems(boolean is_enable) {
		txtProxy.setEnabled(is_enable);
		proxyUrlCombo.setEnabled(is_enable);
		proxyUsernameCombo.setEnabled(is_enable); 
		proxyPasswordTxt.setEnabled(is_enable);
	}
}
