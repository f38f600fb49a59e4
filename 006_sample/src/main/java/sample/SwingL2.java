/*
 * A Swing window that opens a real-time consumer connection, either from an enterprise connection
 * string (optionally with a one-time-password key file) or to a local workstation. It then
 * requests a level-2 book for a chosen service and key and shows the bid and ask entries in two
 * tables. Button listeners call connect, disconnect, request and cancel, and this object is
 * registered as the handler for notifications, control events and subscription messages. onNotify
 * posts dispatch onto the Swing event thread, and onMessage inserts, replaces or removes table
 * rows by the index each message carries while tracking the top bid and ask prices, which the cell
 * renderers compare to paint crossing entries red. Recent URIs, keys, the service and the tab are
 * loaded from user preferences when the window is built and saved when it closes.
 */
package sample;

import com.telsaren.rt.ControlHandler;
import com.telsaren.rt.FIDS;
import com.telsaren.rt.MessageHandler;
import com.telsaren.rt.NotifyHandler;
import com.telsaren.rt.RT_Consumer;
import com.telsaren.rt.RT_FidField;
import com.telsaren.rt.RT_Level2Feature;
import com.telsaren.rt.RT_Message;
import com.telsaren.rt.RT_Request;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.security.auth.login.LoginException;
import javax.swing.BorderFactory;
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
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Implements all three handler interfaces so one instance receives notifications, control events
 * and subscription messages alongside its own Swing listeners.
 */
public class SwingL2 implements MessageHandler, ControlHandler, NotifyHandler {
	private JFrame frame;
	private JTabbedPane uriTabPane;
	private JComboBox enterpriseUriCombo;
	private JComboBox workstationUriCombo;
	private JComboBox serviceCombo;
	private JComboBox keyCombo;
	private JButton connectButton;
	private JButton disconnectButton;
	private JButton requestButton;
	private JButton cancelButton;
	private JCheckBox totalViewCheck;
	private JCheckBox otpCheck;
	private JButton closeButton;
	private JLabel statusLabel;
	private JLabel updatesLabel;
	private SwingL2Table bidTable;
	private SwingL2Table askTable;
	/**
	 * Built anew by each connect() call and null before the first construction, which windowClosed
	 * checks before disconnecting.
	 */
	private RT_Consumer consumer;
	/**
	 * The live level-2 subscription, or null when there is none; request() cancels it before
	 * replacing it, and an error message clears it.
	 */
	private RT_Consumer.Subscription requestedSub = null;
	private final Logger logger = Logger.getLogger("SwingL2");
	private final Preferences prefs = Preferences
			.userNodeForPackage(this.getClass());
	/**
	 * Count of non-error, non-stale messages since the last request, cancel, disconnect or stream
	 * error.
	 */
	private int numUpdates = 0;
	/**
	 * Non-fair lock taken by both cell renderers while they read the two tables and the top
	 * prices.
	 */
	private final ReentrantLock _mutex = new ReentrantLock(false);
	/**
	 * Price of the bid table's row 0 as last set by onMessage; the renderers compare against it
	 * together with the bid table's current row 0.
	 */
	float first_bid;
	/**
	 * Price of the ask table's row 0 as last set by onMessage, used the same way by the bid
	 * renderer.
	 */
	float first_ask;

	private void msgbox(String s) {
		JOptionPane.showMessageDialog(null, s);
	}

	private final Runnable dispatchRunnable = new Runnable() {
		public void run() {
			// A notification queued before disconnect() runs after it, when dispatch throws
			// IllegalStateException: ignore it.
			try {
				consumer.dispatch();
			} catch (IllegalStateException e) {
			}
		}
	};

	@Override
	public void onNotify() {
		// Queues dispatch() on the Swing event thread instead of running it in the caller's
		// thread; each notification queues one run.
		SwingUtilities.invokeLater(dispatchRunnable);
	}

	/**
	 * Handles one subscription message in three cases: an error ends the subscription and empties
	 * the tables, a stale flag empties the tables but keeps the subscription, and anything else is
	 * applied to the book. A message can carry a bid entry, an ask entry or both, each with a row
	 * index field that must parse as an int.
	 */
	@Override
	public void onMessage(RT_Consumer.Subscription sub, RT_Message msg) {
		if (msg.isError()) {
			// Cancelling here and nulling requestedSub means a later request() won't cancel it
			// again, and the Cancel button is switched off.
			sub.cancel();
			cancelButton.setEnabled(false);
			requestedSub = null;
			numUpdates = 0;
			updatesLabel.setText("Stream Closed: " + msg.getErrorDescription());
			// Removes all the rows from both tables
			bidTable.setRowCount(0);
			askTable.setRowCount(0);

		} else if (msg.isStale()) {
			updatesLabel.setText("Stream Stale: " + msg.getStaleReason());
			// Removes all the rows from both tables
			bidTable.setRowCount(0);
			askTable.setRowCount(0);
		} else {
			// Shows the count with this message; numUpdates itself is incremented at the end of
			// this branch.
			updatesLabel.setText("Stream OK, NumUpdates: " + (numUpdates + 1));
			if (msg.isResponse()) {
				statusLabel.setText("Key: " + msg.getKey() + "  NumFids: "
						+ msg.count() + "  PermID: " + msg.getPermissions());
			}
			// Field 150 holds the row index of a bid entry, field 1 the update
			// type ("D" means delete)
			if (!msg.getField(FIDS.BID_INDEX_1).isEmpty()) {
				// The index is the target row position in the table; Integer.valueOf needs digits,
				// so a non-numeric index throws out of this method.
				int bid_row = Integer.valueOf(msg
						.getField(FIDS.BID_INDEX_1));
				if (!msg.getField(FIDS.MSG_TYPE).equals("D")) {
					// Match &Replace
					String orderCode = msg.getField(FIDS.ORDER_CODE);
					// Column 3 holds the order code, so an update for an order already shown
					// removes its old row first and the new row goes in at the index from the
					// message. Example: rows with codes A, B, C and an update for B with index 0
					// give B, A, C.
					for (int i = 0; i < bidTable.getRowCount(); i++) {
						if (bidTable.getModel().getValueAt(i, 3).equals(orderCode)) {
							bidTable.removeRow(i);
							break;
						}
					}
					// Columns are price, volume, time, order code and market maker id; the
					// renderers read the price from column 0 and the loop above reads the code
					// from column 3.
					bidTable.insertRow(bid_row,
							msg.getField(FIDS.BID_1), msg
									.getField(FIDS.BID_VOL_1), msg
									.getField(FIDS.BID_TIME_1),
							msg.getField(FIDS.ORDER_CODE), msg
									.getField(FIDS.MARKET_MAKER_ID));
					// Only a change at row 0 moves the top price; updates lower in the book leave
					// first_bid as it is.
					if (bid_row == 0) {
						first_bid = Float.valueOf(msg
								.getField(FIDS.BID_1));
					}
				} else {
					// A delete removes the row at the given index without checking the order code.
					bidTable.removeRow(bid_row);
					try {
						// When the top row is deleted, the new row 0 supplies first_bid; if the
						// table is now empty, getValueAt throws, only a warning is logged and the
						// old first_bid stays.
						if (bid_row == 0) {
							first_bid = Float.valueOf((String) bidTable
									.getModel().getValueAt(0, 0));
						}
					} catch (Exception e) {
						logger.warning(e.getMessage());
					}
				}

			}
			// Field 250 holds the row index of an ask entry
			if (!msg.getField(FIDS.ASK_INDEX_1).isEmpty()) {
				// Same handling as the bid side, applied to the ask table and first_ask.
				int ask_row = Integer.valueOf(msg
						.getField(FIDS.ASK_INDEX_1));
				if (!msg.getField(FIDS.MSG_TYPE).equals("D")) {
					String orderCode = msg.getField(FIDS.ORDER_CODE);

					for (int i = 0; i < askTable.getRowCount(); i++) {
						if (askTable.getModel().getValueAt(i, 3).equals(orderCode)) {
							askTable.removeRow(i);
							break;
						}
					}
					askTable.insertRow(ask_row,
							msg.getField(FIDS.ASK_1), msg
									.getField(FIDS.ASK_VOL_1), msg
									.getField(FIDS.ASK_TIME_1),
							msg.getField(FIDS.ORDER_CODE), msg
									.getField(FIDS.MARKET_MAKER_ID));
					if (ask_row == 0) {
						first_ask = Float.valueOf(msg
								.getField(FIDS.ASK_1));
					}
				} else {
					askTable.removeRow(ask_row);
					try {
						if (ask_row == 0) {
							first_ask = Float.valueOf((String) askTable
									.getModel().getValueAt(0, 0));
						}
					} catch (Exception e) {
						logger.warning(e.getMessage());
					}
				}

			}
			// Incremented last, so the label set above already showed the new count; errors and
			// stale messages are not counted.
			numUpdates++;
		}
	}

	/**
	 * Reacts to connection-level events by their key: CONNECTED refills the service list and
	 * reenables Request, DISCONNECTED empties it while the connection is retried, and the two
	 * service events add or remove the names carried in each field value. Any other key changes
	 * nothing but the final selection step.
	 */
	@Override
	public void onControl(boolean start, RT_Message msg) {
		if (msg.getKey().equals("CONNECTED")) {
			String[] services = consumer.getServices();
			for (int i = 0; i < services.length; i++) {
				serviceCombo.addItem(services[i]);
			}
			requestButton.setEnabled(true);
			// The URI shown is whatever the selected tab's combo holds at this moment.
			statusLabel.setText("Connected to: "
					+ (String) ((JComboBox) uriTabPane.getSelectedComponent())
							.getSelectedItem());
		} else if (msg.getKey().equals("DISCONNECTED")) {
			serviceCombo.removeAllItems();
			requestButton.setEnabled(false);
			statusLabel.setText("Lost connection... Retrying");
		} else if (msg.getKey().equals("SERVICE_ENABLE")) {
			Iterator<RT_FidField> it = msg.iterator();
			while (it.hasNext()) {
				RT_FidField fld = it.next();
				serviceCombo.addItem(fld.getValue());
			}
		} else if (msg.getKey().equals("SERVICE_DISCONNECT")) {
			Iterator<RT_FidField> it = msg.iterator();
			while (it.hasNext()) {
				RT_FidField fld = it.next();
				serviceCombo.removeItem(fld.getValue());
			}
		}
		// After every control event the saved service is reselected; for a non-editable combo
		// JComboBox ignores a value that is not among its items, so the selection stays put until
		// that service is listed.
		serviceCombo.setSelectedItem(prefs.get("SERVICE", ""));
	}

	/**
	 * Builds a new consumer from the selected tab and its URI, registers this object for notify
	 * and control callbacks, and connects. Each of the three caught exceptions shows a dialog and
	 * returns before the GUI changes, so Connect stays enabled; only a successful connect()
	 * reaches the steps after the catch blocks.
	 */
	private void connect() {
		String uri = (String) ((JComboBox) uriTabPane.getSelectedComponent())
				.getSelectedItem();
		// An editable combo with nothing typed yields null; turning it into an empty string lets
		// the parsing below run on it without a null.
		if (uri == null) {
			uri = "";
		}
		try {
			if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
				// With OTP, the key file path and the URI supply the constructor's host, user, key
				// id and directory; without it, the URI goes to the consumer unchanged.
				if (otpCheck.isSelected() == true) {
					JOptionPane.showMessageDialog(
							frame,
							"Please select a file named <keyId>.data and containing <your_key> on the first line and <your_counter> in decimal format on the second.",
							"Select Key/Counter File",
							JOptionPane.INFORMATION_MESSAGE);
					JFileChooser fc = new JFileChooser();
					FileNameExtensionFilter filter = new FileNameExtensionFilter(
							"Data Files (*.data)", "data");
					fc.setFileFilter(filter);
					File f = new File(System.getProperty("user.dir"));
					fc.setCurrentDirectory(f);

					int returnVal = fc.showOpenDialog(frame);
					// Closing or cancelling the chooser aborts the connect with no message.
					if (returnVal != JFileChooser.APPROVE_OPTION) {
						return;
					}

					String input = fc.getSelectedFile().getAbsolutePath();
					String directory = "";
					String keyId = "";
					String host = "";
					String user = "";
					// The path is split at the last separator. Example: "C:\keys\abc.data" gives
					// directory "C:\keys" and keyId "abc". With no separator, directory stays ""
					// and keyId is the whole path without its extension.
					int lastSlash = input.lastIndexOf(File.separator);
					if (lastSlash != -1) {
						directory = input.substring(0, lastSlash);
						keyId = input.substring(lastSlash + 1);
					} else {
						keyId = input;
					}
					int dotData = keyId.lastIndexOf(".");
					if (dotData != -1) {
						keyId = keyId.substring(0, dotData);
					}
					// The user is the text before the first '@' and the host is the rest; a ':' in
					// the user part cuts it there. Example: "u:p@h" gives user "u" and host "h".
					// With no '@', both stay empty and the check below stops the connect.
					int atSymbol = uri.indexOf("@");
					if (atSymbol != -1) {
						user = uri.substring(0, atSymbol);
						host = uri.substring(atSymbol + 1);
					}
					int usernameEnd = user.indexOf(":");
					if (usernameEnd != -1) {
						user = user.substring(0, usernameEnd);
					}
					if (host.isEmpty() || user.isEmpty()) {
						JOptionPane
								.showMessageDialog(
										frame,
										"Host or user cannot be discerned. Ensure connection uri is in the form <user>-<serial>@<host>",
										"Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (keyId.isEmpty()) {
						JOptionPane
								.showMessageDialog(
										frame,
										"Error determining keyId from file. Ensure key/counter file is named <keyId>.data",
										"Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					consumer = new RT_Consumer(host, user, keyId, null, null,
							directory, false);
				} else {
					consumer = new RT_Consumer(uri);
				}
			} else {
				// A workstation URI splits at its first ':' into host and port. Example: "h:7000"
				// gives host "h" and port "7000"; with no colon, the whole URI is the host and the
				// port stays empty.
				String port = "";
				int portStart = uri.indexOf(':');
				String host;
				if (portStart == -1) {
					host = uri;
				} else {
					host = uri.substring(0, portStart);
					port = uri.substring(portStart + 1);
				}
				consumer = RT_Consumer.newWorkstationInstance(host, port);
			}
			// Both handlers are set before connect() so they are in place when connecting starts.
			consumer.setNotifyHandler(this);
			consumer.setControlHandler(this);
			logger.info("Connecting to " + consumer.getConnectionInfo());
			consumer.connect();
		} catch (UnknownHostException e) {
			String message;
			if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
				message = "Error resolving host from the connection string.";
			} else {
				message = "No running workstation detected.";
			}
			JOptionPane.showMessageDialog(frame, message, "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		} catch (java.io.IOException e) {
			logger.severe("Error connecting to DataFeed server: "
					+ e.getMessage());
			JOptionPane.showMessageDialog(frame, "Error connecting:\n"
					+ e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		} catch (javax.security.auth.login.LoginException e) {
			JOptionPane.showMessageDialog(frame,
					"Incorrect username or password.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Update gui on successful connection
		SwingL2.addItemToCombo(
				(JComboBox) uriTabPane.getSelectedComponent(), uri);
		// With the used URI now first in its combo, that combo and the other tab are locked so the
		// target can't change while connected; the ternary picks the other of the two tabs, and
		// resetGUIState undoes both.
		uriTabPane.getSelectedComponent().setEnabled(false);
		uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1 : 0,
				false);
		// Services known at connect time are listed now; later CONNECTED and SERVICE_ENABLE events
		// add more through onControl.
		String[] srvs = consumer.getServices();
		for (String svc : srvs) {
			serviceCombo.addItem(svc);
		}
		serviceCombo.setSelectedItem(prefs.get("SERVICE", ""));
		connectButton.setEnabled(false);
		disconnectButton.setEnabled(true);
		requestButton.setEnabled(true);
		// Pressing Enter now triggers Request instead of Connect.
		frame.getRootPane().setDefaultButton(requestButton);
		statusLabel.setText("Connected to: " + uri);

		// Enables the level-2 feature on the new consumer; this runs only after the connection
		// succeeded.
		consumer.enable(new RT_Level2Feature());

	}

	/**
	 * Disconnects and restores the idle GUI; requestedSub is dropped without calling cancel(), and
	 * the tables keep their last rows.
	 */
	private void disconnect() {
		consumer.disconnect();
		resetGUIState();
		requestedSub = null;
		numUpdates = 0;
	}

	/**
	 * Replaces any current subscription: cancel() runs first, so at most one subscription is held
	 * here. The key gets the suffix ":L2" and, with the total-view box checked, ":TV" as well, so
	 * key "K" becomes "K:L2:TV".
	 */
	private void request() {
		cancel();
		String service = (String) serviceCombo.getSelectedItem();
		String key = (String) keyCombo.getSelectedItem();
		if (key == null) {
			key = "";
		}
		addItemToCombo(keyCombo, key);
		if (service != null) {
			// Only a chosen service is saved; it becomes the selection that onControl and connect
			// restore.
			prefs.put("SERVICE", service);
		} else {
			service = ""; // an empty list: the consumer's default service
		}
		String l2Key = key + ":L2";
		if (totalViewCheck.isSelected()) {
			l2Key += ":TV";
		}
		RT_Request req = new RT_Request(service, l2Key);
		requestedSub = consumer.request(req, this);
		cancelButton.setEnabled(true);
		// Removes all the rows from both tables
		bidTable.setRowCount(0);
		askTable.setRowCount(0);

		statusLabel.setText("Request sent for " + service + "::"
				+ l2Key);
	}

	/**
	 * Does nothing without a live subscription, so request() can call it every time; otherwise it
	 * cancels the subscription and resets the counter and labels, leaving the table rows in place.
	 */
	private void cancel() {
		if (requestedSub != null) {
			requestedSub.cancel();
			requestedSub = null;
			cancelButton.setEnabled(false);
			numUpdates = 0;
			statusLabel.setText("Cancelled subscription");
			updatesLabel.setText("NumUpdates: 0");

		}
	}

	/**
	 * Returns every control to the disconnected state: the URI combo and both tabs usable, only
	 * Connect enabled, and the service list emptied. Called both when the window is built and by
	 * disconnect().
	 */
	private void resetGUIState() {
		serviceCombo.removeAllItems();
		uriTabPane.getSelectedComponent().setEnabled(true);
		uriTabPane.setEnabled(true);
		uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1 : 0,
				true);
		connectButton.setEnabled(true);
		disconnectButton.setEnabled(false);
		requestButton.setEnabled(false);
		cancelButton.setEnabled(false);
		statusLabel.setText("Disconnected");
		updatesLabel.setText("NumUpdates: 0");

	}

	/**
	 * Builds the grid. Row 0 holds the URI tabs, Connect, Disconnect and the OTP box; row 1 the
	 * service and key combos, Request, Cancel and the total-view box; row 2 the bid and ask tables
	 * side by side, each spanning six columns; rows 3 and 4 the status and update labels and the
	 * Close button.
	 */
	private void addComponentsToPane() {
		Container pane = frame.getContentPane();
		((JComponent) pane).setBorder(BorderFactory.createEmptyBorder(0, 10,
				10, 10));
		pane.setLayout(new GridBagLayout());

		/* Initialize Combo Boxes */
		enterpriseUriCombo = new JComboBox();
		enterpriseUriCombo.setPreferredSize(new Dimension(225, 25));
		enterpriseUriCombo.setMinimumSize(new Dimension(225, 25));
		enterpriseUriCombo.setEditable(true);
		// Loads up to three saved URIs; the fixed preferred and minimum size keep the enterprise
		// combo at 225x25 inside its tab.
		getItemsFromPrefs(enterpriseUriCombo, "ENT_URI", 3);

		workstationUriCombo = new JComboBox();
		workstationUriCombo.setEditable(true);
		getItemsFromPrefs(workstationUriCombo, "WKS_URI", 3);

		// Add connection uri tabbed pane
		GridBagConstraints cURIL = new GridBagConstraints();
		cURIL.fill = GridBagConstraints.HORIZONTAL;
		cURIL.anchor = GridBagConstraints.LINE_START;
		cURIL.gridx = 0;
		cURIL.gridy = 0;
		cURIL.gridwidth = 3;
		cURIL.insets = new Insets(0, 0, 5, 0);
		uriTabPane = new JTabbedPane();
		uriTabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		uriTabPane.addTab("Enterprise", enterpriseUriCombo);
		uriTabPane.addTab("Workstation", workstationUriCombo);
		// The saved tab is selected before the change listener is added, while otpCheck is still
		// null, so this selection does not run the listener.
		uriTabPane.setSelectedIndex(prefs.getInt("TAB", 0));
		// The OTP box only applies to the enterprise connection; leaving that tab also unchecks
		// it.
		uriTabPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
					otpCheck.setEnabled(true);
				} else {
					otpCheck.setEnabled(false);
					otpCheck.setSelected(false);
				}
			}
		});
		pane.add(uriTabPane, cURIL);

		// Add service combo
		GridBagConstraints cServL = new GridBagConstraints();
		cServL.fill = GridBagConstraints.HORIZONTAL;
		cServL.gridx = 0;
		cServL.gridy = 1;
		serviceCombo = new JComboBox();
		pane.add(serviceCombo, cServL);

		// Add key combo
		GridBagConstraints cKeyL = new GridBagConstraints();
		cKeyL.fill = GridBagConstraints.HORIZONTAL;
		cKeyL.anchor = GridBagConstraints.LINE_START;
		cKeyL.gridx = 1;
		cKeyL.gridy = 1;
		cKeyL.gridwidth = 2;
		cKeyL.insets = new Insets(0, 5, 0, 0);
		keyCombo = new JComboBox();
		keyCombo.setEditable(true);
		getItemsFromPrefs(keyCombo, "KEY", 3);
		pane.add(keyCombo, cKeyL);

		// Add connect button
		GridBagConstraints cButtonL = new GridBagConstraints();
		cButtonL.anchor = GridBagConstraints.LINE_END;
		cButtonL.gridx = 3;
		cButtonL.gridy = 0;
		cButtonL.insets = new Insets(15, 20, 0, 0);
		connectButton = new JButton();
		connectButton.setText("Connect");
		connectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				connect();
			}
		});
		frame.getRootPane().setDefaultButton(connectButton);
		pane.add(connectButton, cButtonL);

		// Add disconnect button
		GridBagConstraints cDisButtonL = new GridBagConstraints();
		cDisButtonL.anchor = GridBagConstraints.LINE_START;
		cDisButtonL.gridx = 4;
		cDisButtonL.gridy = 0;
		cDisButtonL.insets = new Insets(15, 15, 0, 0);
		disconnectButton = new JButton();
		disconnectButton.setText("Disconnect");
		disconnectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				disconnect();
			}
		});
		pane.add(disconnectButton, cDisButtonL);

		// Add request button
		GridBagConstraints cRButtonL = new GridBagConstraints();
		cRButtonL.anchor = GridBagConstraints.LINE_END;
		cRButtonL.gridx = 3;
		cRButtonL.gridy = 1;
		cRButtonL.insets = new Insets(0, 20, 0, 0);
		requestButton = new JButton();
		requestButton.setText("Request");
		requestButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				request();
			}
		});
		pane.add(requestButton, cRButtonL);

		// Add cancel button
		GridBagConstraints cCButtonL = new GridBagConstraints();
		cCButtonL.anchor = GridBagConstraints.LINE_START;
		cCButtonL.gridx = 4;
		cCButtonL.gridy = 1;
		cCButtonL.ipadx = 25;
		cCButtonL.fill = GridBagConstraints.HORIZONTAL;
		cCButtonL.insets = new Insets(0, 15, 0, 0);
		cancelButton = new JButton();
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				cancel();
			}
		});
		pane.add(cancelButton, cCButtonL);

		// Add total view checkbox
		GridBagConstraints cTotalViewL = new GridBagConstraints();
		cTotalViewL.anchor = GridBagConstraints.FIRST_LINE_START;
		cTotalViewL.fill = GridBagConstraints.HORIZONTAL;
		cTotalViewL.gridx = 5;
		cTotalViewL.gridy = 1;
		totalViewCheck = new JCheckBox("Nasdaq TotalView", false);
		pane.add(totalViewCheck, cTotalViewL);

		// Add OTP checkbox
		GridBagConstraints cOTPL = new GridBagConstraints();
		cOTPL.anchor = GridBagConstraints.FIRST_LINE_START;
		cOTPL.fill = GridBagConstraints.HORIZONTAL;
		cOTPL.gridx = 5;
		cOTPL.gridy = 0;
		cOTPL.insets = new Insets(20, 0, 0, 0);
		otpCheck = new JCheckBox("Authenticate with OTP", false);
		pane.add(otpCheck, cOTPL);

		// Initialize Tables
		bidTable = new SwingL2Table("Bid");
		// Both renderers are registered for String cells, so the price comparisons run as each
		// such cell is painted.
		bidTable.setDefaultRenderer(String.class, new BidCellRenderer());
		askTable = new SwingL2Table("Ask");
		askTable.setDefaultRenderer(String.class, new AskCellRenderer());

		JScrollPane bscrlL = new JScrollPane(bidTable);
		JScrollPane ascrlL = new JScrollPane(askTable);
		// Add data table
		GridBagConstraints cBidScrlL = new GridBagConstraints();
		cBidScrlL.fill = GridBagConstraints.BOTH;
		cBidScrlL.gridx = 0;
		cBidScrlL.gridy = 2;
		// ipady adds 180 pixels to each table's minimum height, and the equal weightx splits extra
		// width evenly between bid and ask.
		cBidScrlL.ipady = 180;
		cBidScrlL.gridwidth = 6;
		cBidScrlL.weightx = 0.50;
		cBidScrlL.weighty = 0.10;
		cBidScrlL.insets = new Insets(10, 0, 0, 0);
		pane.add(bscrlL, cBidScrlL);

		GridBagConstraints cAskScrlL = new GridBagConstraints();
		cAskScrlL.fill = GridBagConstraints.BOTH;
		cAskScrlL.gridx = 6;
		cAskScrlL.gridy = 2;
		cAskScrlL.ipady = 180;
		cAskScrlL.gridwidth = 6;
		cAskScrlL.weightx = 0.50;
		cAskScrlL.weighty = 0.10;
		cAskScrlL.insets = new Insets(10, 0, 0, 0);
		pane.add(ascrlL, cAskScrlL);

		// Add status line
		GridBagConstraints cStatusL = new GridBagConstraints();
		cStatusL.fill = GridBagConstraints.HORIZONTAL;
		cStatusL.gridx = 0;
		cStatusL.gridy = 3;
		cStatusL.gridwidth = 5;

		statusLabel = new JLabel();
		pane.add(statusLabel, cStatusL);

		GridBagConstraints cUpdatesL = new GridBagConstraints();
		cUpdatesL.fill = GridBagConstraints.HORIZONTAL;
		cUpdatesL.gridx = 0;
		cUpdatesL.gridy = 4;
		cUpdatesL.gridwidth = 3;
		updatesLabel = new JLabel();
		pane.add(updatesLabel, cUpdatesL);

		// Add close button
		GridBagConstraints cClosebuttonL = new GridBagConstraints();
		cClosebuttonL.anchor = GridBagConstraints.LINE_END;
		cClosebuttonL.insets = new Insets(0, 0, 10, 0);
		cClosebuttonL.gridx = 11;
		cClosebuttonL.gridy = 4;
		closeButton = new JButton();
		closeButton.setText("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Disposing fires windowClosed, the same path as closing from the title bar, so
				// the preferences are saved either way.
				frame.dispose();
			}
		});
		// Called only after every button and label exists, since it sets their enabled state and
		// text.
		resetGUIState();
		pane.add(closeButton, cClosebuttonL);
	}

	/**
	 * Moves item to index 0 and selects it, first removing an equal entry so the item appears
	 * once. Example: items [a, b, c] with "b" become [b, a, c]; a new "d" gives [d, a, b, c]. The
	 * combo is not capped here; putItemsInPrefs saves only the first few.
	 */
	private static void addItemToCombo(JComboBox comboBox, String item) {
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			if (comboBox.getItemAt(i).equals(item)) {
				comboBox.removeItemAt(i);
				break;
			}
		}
		comboBox.insertItemAt(item, 0);
		comboBox.setSelectedIndex(0);
	}

	/**
	 * Reads keys prefName_0 up to prefName_(numItems-1), for example KEY_0 to KEY_2, and adds each
	 * non-empty value in that order, so the most recent item comes first.
	 */
	private void getItemsFromPrefs(JComboBox comboBox, String prefName,
			int numItems) {
		for (int i = 0; i < numItems; i++) {
			if (!prefs.get(prefName + "_" + i, "").isEmpty()) {
				comboBox.addItem(prefs.get(prefName + "_" + i, ""));
			}
		}
	}

	/**
	 * Writes the first min(numItems, item count) items to prefName_0 onward; with fewer items than
	 * numItems, the higher slots keep their earlier stored values.
	 */
	private void putItemsInPrefs(JComboBox comboBox, String prefName,
			int numItems) {
		for (int i = 0; i < numItems && i < comboBox.getItemCount(); i++) {
			prefs.put(prefName + "_" + i, (String) comboBox.getItemAt(i));
		}
	}

	/**
	 * Builds and shows the frame, then attaches a log file. The window listener runs once the
	 * frame is disposed: it disconnects any consumer and saves the top three entries of each combo
	 * plus the selected tab.
	 */
	private void createAndShowGUI(String args[]) {
		frame = new JFrame("SwingL2");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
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
		frame.setSize(1000, 800);
		frame.setVisible(true);
		try {
			// One FileHandler on SwingL2.log in the working directory serves both this logger and
			// the consumer library's logger; if the file can't be opened, logging goes on without
			// it.
			FileHandler fh = new java.util.logging.FileHandler("SwingL2.log");
			logger.addHandler(fh);
			Logger.getLogger("com.telsaren.rt").addHandler(fh);
		} catch (java.io.IOException ie) {
			logger.log(Level.WARNING, "Error opening log file", ie);
		}
	}

	/**
	 * Builds the GUI on the Swing event thread.
	 */
	public static void main(final String args[]) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new SwingL2().createAndShowGUI(args);
			}
		});
	}

	/**
	 * Paints an ask cell red when its row's price is below both first_bid and the bid table's
	 * current top price, so the ask crosses the bid; otherwise the cell is white. Example:
	 * first_bid 10.50, top bid 10.50 and ask 10.45 give red, while ask 10.50 gives white. The
	 * component returned comes from a plain JTable's default Object renderer.
	 */
	class AskCellRenderer extends DefaultTableCellRenderer {
		private final TableCellRenderer defaultTableCellRenderer = new JTable()
				.getDefaultRenderer(Object.class);

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			final Component tableCellRendererComponent = defaultTableCellRenderer
					.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, column);

			try {
				_mutex.lock();
				// Column 0 holds the price as a String; a non-numeric value or an empty bid table
				// throws, the exception is logged and the background is left as it was.
				float ask = Float.valueOf((String) table.getModel().getValueAt(row, 0));
				float top_bid = Float.valueOf((String) bidTable.getModel().getValueAt(0, 0));
				if ((ask < first_bid) && (ask < top_bid)) {
					tableCellRendererComponent.setBackground(Color.RED);
				} else {
					tableCellRendererComponent.setBackground(Color.WHITE);
				}
			} catch (RuntimeException ex) { // also an empty bid table
				logger.log(Level.WARNING,
						"Exception while converting ask row index:", ex);
			} finally {
				_mutex.unlock();
			}
			return tableCellRendererComponent;
		}
	}

	/**
	 * Mirror of the ask renderer: a bid priced above both first_ask and the ask table's top price
	 * is red, otherwise white. Example: first_ask 10.40, top ask 10.40 and bid 10.45 give red.
	 */
	class BidCellRenderer extends DefaultTableCellRenderer {
		private final TableCellRenderer defaultTableCellRenderer = new JTable()
				.getDefaultRenderer(Object.class);

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			final Component tableCellRendererComponent = defaultTableCellRenderer
					.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, column);

			try {
				_mutex.lock();
				try {
					// Any failure in this inner block, including an empty ask table, is logged
					// here and leaves the background unchanged.
					float bid = Float.valueOf((String) table.getModel().getValueAt(row, 0));

					float top_ask = Float.valueOf((String) askTable.getModel().getValueAt(0, 0));

					if ((bid > first_ask) && (bid > top_ask)) {
						tableCellRendererComponent.setBackground(Color.RED);
					} else {
						tableCellRendererComponent.setBackground(Color.WHITE);
					}
				} catch (Exception e) {
					logger.warning(e.getMessage());
				}

				_mutex.unlock();
			} catch (NumberFormatException ex) {
				logger.log(Level.WARNING,
						"Exception while converting bid row index:", ex);
			}
			return tableCellRendererComponent;
		}
	}

}
