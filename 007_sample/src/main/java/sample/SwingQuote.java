/*
 * A Swing desktop client that connects an RT_Consumer to either an enterprise server or a local
 * workstation, subscribes to one key on a chosen service, and shows the returned fields in a
 * table. The button handlers run connect, request, cancel and disconnect. The consumer's notify
 * callback only queues dispatch onto the Swing event thread, so onMessage and onControl update
 * components there. requestedSub and numUpdates are the shared state: request stores the one live
 * subscription, and onMessage accepts only messages for it. Cancel, disconnect and a closed stream
 * clear both. Combo histories, the last service and the selected tab persist in user Preferences
 * between runs.
 */
package sample;

import com.telsaren.rt.ControlHandler;
import com.telsaren.rt.MessageHandler;
import com.telsaren.rt.NotifyHandler;
import com.telsaren.rt.RT_Consumer;
import com.telsaren.rt.RT_FidField;
import com.telsaren.rt.RT_FieldMap;
import com.telsaren.rt.RT_Message;
import com.telsaren.rt.RT_OptGreeksFeature;
import com.telsaren.rt.RT_Request;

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
import java.util.Iterator;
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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.xml.sax.SAXException;

/**
 * Acts as its own message, control and notify handler, so the single consumer reports every event
 * back to this one window.
 */
public class SwingQuote implements MessageHandler, ControlHandler, NotifyHandler {

	// Pretty Swing Colors
	private final Color ERROR_TEXT_COLOR = new Color(180, 0, 0);

	// GUI Components
	private JFrame frame;
	/**
	 * Holds the two URI combos as its tabs, and the selected tab decides which connect path
	 * connect() takes.
	 */
	private JTabbedPane uriTabPane;
	private JComboBox enterpriseUriCombo;
	private JComboBox workstationUriCombo;
	private JComboBox serviceCombo;
	private JComboBox keyCombo;
	private JButton connectButton;
	private JButton disconnectButton;
	private JCheckBox otpCheck;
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
	 * Rows hold a FidCell (fid plus status icon) in column 0, the field name in column 1 and the
	 * value in column 2.
	 */
	private SwingQuoteTable msgTable;

	// Members
	private RT_Consumer consumer;
	/**
	 * Null when the field map failed to load; onMessage then shows a placeholder name instead of
	 * looking up fids.
	 */
	private RT_FieldMap map;
	/**
	 * The only subscription whose messages are shown; null when nothing is requested, so any
	 * message that arrives then is treated as a mismatch.
	 */
	private RT_Consumer.Subscription requestedSub = null;
	private final Logger logger = Logger.getLogger("SwingQuote");
	/**
	 * Per-user preference node for this package; stores keys such as ENT_URI_0, KEY_2, SERVICE and
	 * TAB.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(getClass());
    /**
     * Counts messages accepted since the current request; reset to zero on cancel, disconnect or a
     * closed stream.
     */
    private int numUpdates = 0;

	// Runnable for dispatching
	private final Runnable dispatchRunnable = new Runnable() {
		public void run() {
			// Runs on the Swing event thread via onNotify, so every handler the consumer calls
			// back from here may touch Swing components directly. A notification queued before
			// disconnect() runs after it, when dispatch throws IllegalStateException: ignore it.
			try {
				consumer.dispatch();
			} catch (IllegalStateException e) {
			}
		}
	};

	// --- Interface Implementation ----------------------------------

	public void onNotify() {
		// Execute the dispatch on the gui thread
        SwingUtilities.invokeLater(dispatchRunnable);
    }

	/**
	 * Runs on the event thread through dispatchRunnable. First it sets the status label from the
	 * message state, then it either rebuilds the table from a full response or marks changed cells
	 * for an update, and last it releases the subscription if the stream closed.
	 */
	public void onMessage(RT_Consumer.Subscription sub, RT_Message msg) {
		// Check that we received the expected subscription
		if (!sub.equals(requestedSub)) {
			// A message for a subscription other than requestedSub is cancelled without touching
			// the table or the tracked request.
			logger.severe("Subscription Mismatch! Received sub: " + sub + ", Requested sub: " + requestedSub);
			sub.cancel();
			return;
		}
		// Check for stream close messages
		if (msg.isError()) {
			// An error drops every row, so the update loop below has no rows to walk.
			msgTable.setRowCount(0);
			updatesLabel.setForeground(ERROR_TEXT_COLOR);
			updatesLabel.setText("Stream Closed: " + msg.getError() + " " + msg.getErrorDescription());
		}
		else if (msg.isClosed()) {
				updatesLabel.setForeground(ERROR_TEXT_COLOR);
				updatesLabel.setText("Stream Closed by Server: " + msg.getStaleReason());
		}
		else if (msg.isStale()) {
			updatesLabel.setForeground(ERROR_TEXT_COLOR);
			updatesLabel.setText("Stream Stale: " + msg.getStaleReason());
		}
		else {
			updatesLabel.setForeground(Color.BLACK);
			// The label counts this message, so the first message shows 1; numUpdates itself is
			// incremented at the end.
			updatesLabel.setText("Stream OK, NumUpdates: " + (numUpdates + 1));
		}
		// Populate or update table
		if (msg.isResponse()) {
			// A full response replaces the table: one row per field, in the order the message
			// iterator yields them, each starting with the blank icon.
			statusLabel.setText("Key: " + msg.getKey() + "  NumFids: " + msg.count() + "  PermID: " + msg.getPermissions());
			msgTable.setRowCount(msg.count());
			int row = 0;
			for (Iterator it = msg.iterator(); it.hasNext();) {
				RT_FidField f = (RT_FidField) it.next();
				String name;
				// getFieldInfo is called for every fid while a map is loaded, so a fid missing
				// from the map depends on what that lookup returns.
				if (map != null) name = map.getFieldInfo(f.getFid()).getName();
				else name = "{NOMAP}";

				msgTable.setRow(row, f.getFid(), blankIcon, name, f.getValue());
				row++;
			}
		}
		else {
			// Update pass over existing rows. A field present in this message turns green and gets
			// its new value. A row that was green but is absent turns grey. Example: fid 22 is in
			// update 1 (green), missing in update 2 (grey), and missing again in update 3 (stays
			// grey, no cell write).
			for (int i = 0; i < msgTable.getRowCount(); i++) {
				SwingQuoteTable.FidCell cell = msgTable.getFidCellAt(i, 0);
				if (msg.exists(cell.fid)) {
					cell.icon = greenIcon;
					// The cell object was changed in place; setting it back makes the table model
					// notice and repaint the icon.
					msgTable.setValueAt(cell, i, 0);
					msgTable.setValueAt(msg.getField(cell.fid), i, 2);
				}
				else if (cell.icon == greenIcon) {
					cell.icon = greyIcon;
					msgTable.setValueAt(cell, i, 0);
                }
			}
		}
		// Cancel sub if stream is closed
		if (msg.isClosed()) {
			sub.cancel();
			cancelButton.setEnabled(false);
			requestedSub = null;
            numUpdates = 0;
		} else numUpdates++;
	}

	/**
	 * Reacts to connection-level events by their key: CONNECTED and DISCONNECTED rebuild or empty
	 * the service list, while SERVICE_ENABLE and SERVICE_DISCONNECT add or remove single services
	 * named by the field values.
	 */
	public void onControl(boolean success, RT_Message msg) {
		if (msg.getKey().equals("CONNECTED")) {
			String[] services = consumer.getServices();
			for (int i=0; i<services.length; i++) {
				serviceCombo.addItem(services[i]);
			}
			requestButton.setEnabled(true);
			// The URI is read from whichever tab is selected; that tab was disabled by connect(),
			// so it still shows the address in use.
			String uri = (String)((JComboBox)uriTabPane.getSelectedComponent()).getSelectedItem();
			statusLabel.setText("Connected to: " + uri);
		}
		else if (msg.getKey().equals("DISCONNECTED")) {
			serviceCombo.removeAllItems();
			requestButton.setEnabled(false);
			// Only the UI is reset here; the consumer and requestedSub are kept, and the status
			// text reports a reconnect attempt.
			statusLabel.setText("Lost connection... Retrying");
		}
		else if (msg.getKey().equals("SERVICE_ENABLE")) {
			for (Iterator it = msg.iterator(); it.hasNext();) {
				RT_FidField f = (RT_FidField) it.next();
				serviceCombo.addItem(f.getValue());
			}
		}
		else if (msg.getKey().equals("SERVICE_DISCONNECT")) {
			for (Iterator it = msg.iterator(); it.hasNext();) {
				RT_FidField f = (RT_FidField) it.next();
				serviceCombo.removeItem(f.getValue());
			}
		}
	}

	// --- GUI Actions ----------------------------------

	private void connect() {
		// Every tab component is a JComboBox, so the cast holds for both tabs; an editable combo
		// with nothing typed gives null.
		String uri = (String)((JComboBox)uriTabPane.getSelectedComponent()).getSelectedItem(); // connection string
		if (uri == null) uri = ""; // make sure it's not null

		try {
			// --- Create consumer instance ---
			if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) { // connection to rtserver
				// --- OTP ---
				if (otpCheck.isSelected()) {
					// This branch picks a key/counter file and builds the consumer from host, user
					// and keyId instead of from the raw URI.
					JOptionPane.showMessageDialog(frame, "Please select a file named <keyId>.data and containing <your_key> on the first line and <your_counter> in decimal format on the second.", "Select Key/Counter File", JOptionPane.INFORMATION_MESSAGE);
					JFileChooser fc = new JFileChooser();
					FileNameExtensionFilter filter = new FileNameExtensionFilter("Data Files (*.data)", "data");
					fc.setFileFilter(filter);
					fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
					if (fc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
						return;

						String fileName = fc.getSelectedFile().getAbsolutePath();
						String keyPath = "";
						String keyId = "";

					// Get key path (can be blank if in current directory) and keyId
						int idx = fileName.lastIndexOf(File.separator);
						if (idx != -1) {
							keyPath = fileName.substring(0, idx);
							keyId = fileName.substring(idx + 1);
						} else {
							keyId = fileName;
						}
						// Removes only the last extension, so k1.data becomes k1 and a.b.data
						// becomes a.b.
						if ((idx=keyId.lastIndexOf(".")) != -1)
							keyId = keyId.substring(0, idx);

						String user = "";
						String host = "";

					// Parse host and user from uri string
						if ((idx=uri.indexOf("@")) != -1) {
							user = uri.substring(0, idx);
							host = uri.substring(idx + 1);
						}
						if ((idx=user.indexOf(":")) != -1)
							user = user.substring(0, idx);
						if (host.isEmpty() || user.isEmpty()) {
							JOptionPane.showMessageDialog(frame, "Host or user cannot be discerned. Ensure connection uri is in the form <user>-<serial>@<host>", "Error", JOptionPane.ERROR_MESSAGE);
							return;
						}
						if (keyId.isEmpty()) {
							JOptionPane.showMessageDialog(frame, "Error determining keyId from file. Ensure key/counter file is named <keyId>.data", "Error", JOptionPane.ERROR_MESSAGE);
							return;
						}

					// The last two constructor arguments are a boolean false and the shared flag;
					// the two nulls fill the slots between keyId and keyPath.
					boolean shared = !otpIndivCheck.isSelected(); // shared unless the individual account option is checked
					consumer = new RT_Consumer(host, user, keyId, null, null, keyPath, false, shared);
				} else {
					consumer = new RT_Consumer(uri);
				}
			} else { // connection to local workstation
				String host = "";
				String port = "";
				// A workstation URI is host or host:port. For example, localhost:6000 gives host
				// localhost and port 6000, and plain localhost leaves port as an empty string.
				int idx=uri.indexOf(':');

				if (idx == -1) host = uri;
				else {
					host = uri.substring(0, idx);
					port = uri.substring(idx + 1);
				}
				consumer = RT_Consumer.newWorkstationInstance(host, port);
			}

			// --- Setup options ---
			if (greeksCheck.isSelected()) consumer.enable(new RT_OptGreeksFeature());
			consumer.setNotifyHandler(this);
			consumer.setControlHandler(this);

			// --- Connect to server ---
			logger.info("Connecting to " + consumer.getConnectionInfo());
			consumer.connect();
		} catch (UnknownHostException e) {
			String msg;
			if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) msg = "Error resolving host from the connection string.";
			else msg = "No running workstation detected.";
			JOptionPane.showMessageDialog(frame, msg, "Error", JOptionPane.ERROR_MESSAGE);
			return;
		} catch (IOException e) {
			logger.severe("Error connecting to DataFeed server: " + e.getMessage());
			JOptionPane.showMessageDialog(frame, "Error connecting:\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		} catch (LoginException e) {
			JOptionPane.showMessageDialog(frame, "Incorrect username or password.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// --- Update GUI ---
		addItemToCombo((JComboBox)uriTabPane.getSelectedComponent(), uri);
		uriTabPane.getSelectedComponent().setEnabled(false);
		// Maps tab index 0 to 1 and 1 to 0, disabling the other tab; this relies on there being
		// exactly two tabs.
		uriTabPane.setEnabledAt((uriTabPane.getSelectedIndex() == 0) ? 1 : 0, false);
		String[] services = consumer.getServices();
		for (String s : services)
			serviceCombo.addItem(s);
		// Restores the last requested service. The service combo is not editable, so a saved name
		// that this server does not offer leaves the selection as it is.
		serviceCombo.setSelectedItem(prefs.get("SERVICE", ""));
		connectButton.setEnabled(false);
		disconnectButton.setEnabled(true);
		requestButton.setEnabled(true);
		keyCombo.setEnabled(true);
		greeksCheck.setEnabled(false);
		otpCheck.setEnabled(false);
		// After connecting, Enter sends a request instead of pressing Connect.
		frame.getRootPane().setDefaultButton(requestButton);
		statusLabel.setText("Connected to: " + uri);
	}

	private void disconnect() {
		// The consumer is stopped first; resetGUIState then empties the service list and restores
		// the connect controls.
		consumer.disconnect();
		resetGUIState();
		requestedSub = null;
        numUpdates = 0;
	}

	private void request() {
		// Cancelling first keeps a single live subscription, which is what the equality check in
		// onMessage relies on.
		cancel(); // Cancel any currently established subscriptions

		String service = (String)serviceCombo.getSelectedItem(); // service to request the key from
		String key = (String)keyCombo.getSelectedItem(); // item identifier (isin, ric, perm ID, ticker, etc.)
		// An editable combo with no text gives null; the empty string still goes through history
		// and the request.
		if (key == null) key = "";

		// Clear out the table
		msgTable.setRowCount(0);

		// Store any selections into the history lists
		addItemToCombo(keyCombo, key);

		// Store this selection for next time
		if (service != null) {
			// Only a real selection is saved, so an empty service list leaves the stored SERVICE
			// value unchanged.
			prefs.put("SERVICE", service);
		} else {
			service = ""; // an empty list: the consumer's default service
		}

		// Create RT_Request object and send it to server
		RT_Request req;
		// The FDS_PERM service gets the longer constructor, which also carries the local addresses
		// from getUserIPAddresses.
		if (service.equals("FDS_PERM")) {
			req = new RT_Request(service, key, false, "", getUserIPAddresses()); // FDS_PERM requests carry the local IP addresses
		} else {
			req = new RT_Request(service, key);
		}

		// The returned subscription is stored before any message for it is dispatched; dispatch
		// runs later on this same event thread.
		requestedSub = consumer.request(req, this);
		cancelButton.setEnabled(true);
		statusLabel.setText("Request sent for " + service + "::" + key);
	}

	private String getUserIPAddresses() {
		String ips = "";
		try {
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while(e.hasMoreElements())
			{
				NetworkInterface n = (NetworkInterface) e.nextElement();
				Enumeration ee = n.getInetAddresses();
				while (ee.hasMoreElements())
				{
					InetAddress i = (InetAddress) ee.nextElement();
					if (ips.isEmpty()) ips = i.getHostAddress();
					else ips += ", " + i.getHostAddress();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			ips = "";
		}
		return ips;
	}

	/**
	 * Does nothing when no subscription is live, which lets request() call it unconditionally.
	 */
	private void cancel() {
		if (requestedSub != null) {
			requestedSub.cancel(); // Cancel the existing sub
			requestedSub = null;
			cancelButton.setEnabled(false);
      		numUpdates = 0;
			statusLabel.setText("Cancelled subscription");
			updatesLabel.setForeground(Color.BLACK);
			updatesLabel.setText("NumUpdates: 0");
		}
	}

	/**
	 * Used both at startup and after disconnect: it re-enables the selected URI combo and the
	 * other tab, and returns the buttons to the not-connected state.
	 */
	private void resetGUIState() {
		serviceCombo.removeAllItems();
		uriTabPane.getSelectedComponent().setEnabled(true);
		uriTabPane.setEnabled(true);
		uriTabPane.setEnabledAt((uriTabPane.getSelectedIndex() == 0) ? 1 : 0, true);
		keyCombo.setEnabled(false);
		connectButton.setEnabled(true);
		disconnectButton.setEnabled(false);
		requestButton.setEnabled(false);
		cancelButton.setEnabled(false);
		greeksCheck.setEnabled(true);
		otpCheck.setEnabled(true);
		statusLabel.setText("Disconnected");
		updatesLabel.setForeground(Color.BLACK);
		updatesLabel.setText("NumUpdates: 0");
	}

	// --- Initialization code ------------------------------

	private void addComponentsToPane() {
		// --- The layout we'll be using
		Container pane = frame.getContentPane();
		((JComponent)pane).setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		// Components sit on a six-column grid: URI tabs and connection buttons in row 0, service,
		// key and request controls in row 1, the table in row 3, and the status lines in rows 4
		// and 5.
		pane.setLayout(new GridBagLayout());
		GridBagConstraints c;

		// Create combos before the tabbed pane that holds them
		enterpriseUriCombo = new JComboBox();
		enterpriseUriCombo.setPreferredSize(new Dimension(225, 25));
		enterpriseUriCombo.setMinimumSize(new Dimension(225, 25));
		enterpriseUriCombo.setEditable(true);
		// Up to three saved URIs are loaded, with the most recently used one first.
		getItemsFromPrefs(enterpriseUriCombo, "ENT_URI", 3);
		workstationUriCombo = new JComboBox();
		workstationUriCombo.setEditable(true);
		getItemsFromPrefs(workstationUriCombo, "WKS_URI", 3);

		// --- URI combo box ---
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.weightx = 1.0;
		c.insets = new Insets(0, 0, 5, 5);
		uriTabPane = new JTabbedPane();
		uriTabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		uriTabPane.addTab("Enterprise", enterpriseUriCombo);
		uriTabPane.addTab("Workstation", workstationUriCombo);
		// Leaving the enterprise tab clears and disables both OTP boxes, since only the enterprise
		// path reads them.
		uriTabPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
					otpCheck.setEnabled(true);
					greeksCheck.setEnabled(true);
				} else {
					otpCheck.setEnabled(false);
					otpCheck.setSelected(false);
					otpIndivCheck.setEnabled(false);
					otpIndivCheck.setSelected(false);
				}
			}
		});
		pane.add(uriTabPane, c);

		// --- Service combo box ---
		c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 5, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 1;
		serviceCombo = new JComboBox();
		serviceCombo.setFont(new Font("Tahoma", Font.PLAIN, 11));
		pane.add(serviceCombo, c);

		// --- Key combo box ---
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 2;
		c.insets = new Insets(0, 5, 5, 5);
		keyCombo = new JComboBox();
		keyCombo.setEditable(true);
		keyCombo.setEnabled(false);
		// Disabled until a connection exists; connect() enables it and resetGUIState disables it
		// again.
		getItemsFromPrefs(keyCombo, "KEY", 3);
		pane.add(keyCombo, c);

		// --- Connect button --
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 3;
		c.gridy = 0;
		c.weightx = 0.0;
		c.insets = new Insets(15, 20, 5, 5);
		connectButton = new JButton();
		connectButton.setText("Connect");
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connect();
			}
		});
		// Before a connection, Enter presses Connect; connect() later moves the default to
		// Request.
		frame.getRootPane().setDefaultButton(connectButton);
		pane.add(connectButton, c);

		// --- Disconnect button --
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 4;
		c.gridy = 0;
		c.weightx = 0.0;
		c.insets = new Insets(15, 15, 5, 5);
		disconnectButton = new JButton();
		disconnectButton.setText("Disconnect");
		disconnectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				disconnect();
			}
		});
		pane.add(disconnectButton, c);

		// --- OTP check --
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 5;
		c.gridy = 0;
		c.weightx = 0.0;
		c.insets = new Insets(15, 15, 5, 5);
		otpCheck = new JCheckBox("Authenticate with OTP", false);
		// The individual-account box is usable only while the OTP box is ticked.
		otpCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (otpCheck.isEnabled()) {
					if (otpCheck.isSelected()) {
						otpIndivCheck.setEnabled(true);
					} else {
						otpIndivCheck.setEnabled(false);
					}
				}
			}
		});
		pane.add(otpCheck, c);

		// --- OTP CDP/Individual check --
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 5;
		c.gridy = 1;
		c.weightx = 0.0;
		c.insets = new Insets(0, 15, 5, 5);
		otpIndivCheck = new JCheckBox("OTP Individual Account", false);
		otpIndivCheck.setEnabled(false);
		pane.add(otpIndivCheck, c);

		// --- Enable Greeks check --
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 5;
		c.gridy = 2;
		c.weightx = 0.0;
		c.insets = new Insets(0, 15, 5, 5);
		greeksCheck = new JCheckBox("Enable Greeks", true);
		pane.add(greeksCheck, c);

		// --- Request button --
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 3;
		c.gridy = 1;
		c.insets = new Insets(0, 20, 5, 5);
		requestButton = new JButton();
		requestButton.setText("Request");
		requestButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				request();
			}
		});
		pane.add(requestButton, c);

		// --- Cancel button --
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 4;
		c.gridy = 1;
		c.ipadx = 25;
		c.insets = new Insets(0, 15, 5, 5);
		cancelButton = new JButton();
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		pane.add(cancelButton, c);

		// --- Building the table ---
		msgTable = new SwingQuoteTable();
		JScrollPane sp = new JScrollPane(msgTable);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 3;
		c.ipady = 180;
		c.gridwidth = 6;
		c.weightx = 0.1;
		c.weighty = 0.1;
		c.insets = new Insets(0, 0, 5, 0);
		pane.add(sp, c);

		// Status label
		c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 5, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 5;
		statusLabel = new JLabel();
		pane.add(statusLabel, c);

		// NumUpdates label
		c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 5;
		updatesLabel = new JLabel();
		pane.add(updatesLabel, c);

		// Select the correct tab
		uriTabPane.setSelectedIndex(prefs.getInt("TAB", 0));

		// Setting to the default state
		resetGUIState();

		// Close button
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_END;
		c.insets = new Insets(0, 0, 10, 5);
		c.gridx = 5;
		c.gridy = 5;
		closeButton = new JButton();
		closeButton.setText("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// dispose() fires windowClosed, so closing this way also disconnects and saves the
				// histories.
				frame.dispose();
			}
		});
		pane.add(closeButton, c);
	}

	// --- Utility Functions ------------------------------

	// Moves an item to the top of the list, inserting it if absent
	private static void addItemToCombo(JComboBox combo, String item) {
		// Moves an existing equal item to the top, or inserts a new one there. For example,
		// [A,B,C] with B becomes [B,A,C], and with D becomes [D,A,B,C]. The list can grow during a
		// session, but only the first three entries are saved.
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItemAt(i).equals(item)) {
				combo.removeItemAt(i);
				break;
			}
		}
		combo.insertItemAt(item, 0);
		combo.setSelectedIndex(0);
	}

	// Load items from preferences
	private void getItemsFromPrefs(JComboBox combo, String name, int items) {
		// Reads keys name_0 up to name_(items-1), such as KEY_0 to KEY_2, and skips empty or
		// absent entries.
		for (int i = 0; i < items; i++) {
			if (!prefs.get(name + "_" + i, "").isEmpty()) {
				combo.addItem(prefs.get(name + "_" + i, ""));
			}
		}
	}

	// Store items to preferences
	private void putItemsInPrefs(JComboBox combo, String name, int items) {
		// Writes at most items entries, and fewer when the combo holds fewer, in display order so
		// the most recent one lands in slot 0.
		for (int i = 0; i < items && i < combo.getItemCount();i++) {
			prefs.put(name + "_" + i, (String)combo.getItemAt(i));
		}
	}

	/**
	 * A missing resource gives an empty ImageIcon instead of null, so rows and cells always
	 * receive an icon object.
	 */
	private ImageIcon loadIcon(String name) {
		URL iconURL = getClass().getResource(name);
		if(iconURL == null) {
			logger.warning("Error loading icon: " + name);
			return new ImageIcon();
		}
		else return new ImageIcon(iconURL);
	}

	/**
	 * Returns null on a parse or read error after showing a dialog; callers treat null as "no
	 * map".
	 */
	private RT_FieldMap loadFieldMap(String file) {
		try {
			return new RT_FieldMap(file);
		} catch (SAXException e) {
			logger.log(Level.WARNING, "Error parsing field map", e);
			JOptionPane.showMessageDialog(frame, "Error parsing field map file: " + file);

		} catch (IOException e) {
			logger.log(Level.WARNING, "Error opening field map", e);
			JOptionPane.showMessageDialog(frame, "Error opening field map file: " + file);
		}
		return null;
	}

	/**
	 * Icons and fonts are set before the components are built, so every widget picks them up. The
	 * logger file and field map come after the frame is shown, so the map error dialogs have a
	 * visible parent.
	 */
	private void createAndShowGUI(String[] args) {
		// --- Load icons ---
		blankIcon = loadIcon("/resource/blank.gif");
		greenIcon = loadIcon("/resource/green.gif");
		greyIcon = loadIcon("/resource/grey.gif");

		// --- Set fonts ---
		UIManager.put("Label.font", new Font("Tahoma", Font.PLAIN, 11));
		UIManager.put("ComboBox.font", new Font("Tahoma", Font.PLAIN, 11));

		// --- Create the window and call the layout method ---
		frame = new JFrame("SwingQuote");
		// DISPOSE_ON_CLOSE lets windowClosed run both for the window's close control and for the
		// Close button.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (consumer != null)
					consumer.disconnect();
				// Store the list items
				putItemsInPrefs(enterpriseUriCombo, "ENT_URI", 3);
				putItemsInPrefs(workstationUriCombo, "WKS_URI", 3);
				putItemsInPrefs(keyCombo, "KEY", 3);
				prefs.putInt("TAB", uriTabPane.getSelectedIndex());
			}
		});

		addComponentsToPane();
		frame.pack();
		frame.setVisible(true);

		// --- Set up the logger ---
		try {
			FileHandler fh = new FileHandler("SwingQuote.log");
			fh.setFormatter(new SimpleFormatter());

			logger.addHandler(fh);
			logger.setUseParentHandlers(false);

			// The library's own logger writes to the same file and stops forwarding to the
			// console, like this window's logger.
			Logger.getLogger("com.telsaren.rt").addHandler(fh);
			Logger.getLogger("com.telsaren.rt").setUseParentHandlers(false);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Error opening log file", e);
		}

		// --- Load field map ---
		if (args.length > 0) map = loadFieldMap(args[0]);
		else map = loadFieldMap("etc/rt_fields.xml");
	}

	// --- Main function ---
	public static void main(final String[] args) {
		// The whole window is built on the Swing event thread, the same thread that later runs
		// dispatch.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new SwingQuote().createAndShowGUI(args);
			}
		});
	}
}
