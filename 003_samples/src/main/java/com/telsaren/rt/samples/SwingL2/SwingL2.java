/*
 * Builds a Swing window that opens an RT_Consumer connection, either from an enterprise URI
 * (optionally with a key/counter file) or as a workstation instance. Once connected, it subscribes
 * to one key with an ":L2" suffix and keeps bid and ask tables in step with the order add, update
 * and delete messages it receives. onNotify only queues consumer.dispatch() on the event dispatch
 * thread, so message processing runs there alongside the button handlers. Button enabling keeps
 * the call order: connect first, then request or cancel, then disconnect; resetGUIState restores
 * the unconnected layout. URI and key histories, the last service and the selected tab are read
 * from Preferences at startup and written back when the window closes.
 */
package com.telsaren.rt.samples.SwingL2;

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

//This class encapsulates all of the runtime state and user-interaction of the sample.
public class SwingL2 implements MessageHandler, ControlHandler, NotifyHandler {

	// GUI Attributes
	private JFrame frame;
	/**
	 * Holds the enterprise and workstation URI combos as its two tabs; connect() reads the
	 * selected tab's component as a JComboBox to get both the URI text and the connection mode.
	 */
	private JTabbedPane uriTabPane;
	private JComboBox enterpriseUriCombo;
	private JComboBox workstationUriCombo;
	private JComboBox serviceCombo;
	private JComboBox keyCombo;
	private JButton connectButton;
	private JButton disconnectButton;
	private JButton requestButton;
	private JButton cancelButton;
	/**
	 * When selected, request() appends ":TV" after the ":L2" suffix of the key.
	 */
	private JCheckBox totalViewCheck;
	/**
	 * Enabled only while the enterprise tab is selected (see the tab change listener); when
	 * checked, connect() builds the consumer from a chosen key/counter file instead of the plain
	 * URI.
	 */
	private JCheckBox otpCheck;
	private JButton closeButton;
	private JLabel statusLabel;
	private JLabel updatesLabel;
	/**
	 * Column 0 holds the price string and column 3 the order code; onMessage and both renderers
	 * read those columns by index.
	 */
	private SwingL2Table bidTable;
	private SwingL2Table askTable;

	// RT SDK Attributes
	private RT_Consumer consumer;
	/**
	 * Current subscription or null; cancel() does nothing while it is null, and request() cancels
	 * first, so at most one subscription is tracked at a time.
	 */
	private RT_Consumer.Subscription requestedSub = null;

	// Various GUI Helpers
	private final Logger logger = Logger.getLogger("SwingL2");
	/**
	 * Stores the keys ENT_URI_n, WKS_URI_n and KEY_n (n from 0 to 2), plus SERVICE and TAB.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(this
			.getClass());

	/**
	 * Counts messages fully processed since the last request, cancel or error; onMessage shows
	 * numUpdates + 1 before its final increment, so the label already matches the count after that
	 * message.
	 */
	private int numUpdates = 0;

	// Shows message dialog
	private void msgbox(String s) {
		JOptionPane.showMessageDialog(null, s);
	}

	/**
	 * One instance is reused for every notification; each invokeLater call queues one more
	 * dispatch() run, and the consumer field is read at run time, so the most recently created
	 * consumer is the one dispatched.
	 */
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

	// onNotify may be called outside the event dispatch thread.
	public void onNotify() {
		// Calls the RT_Consumer dispatch method on the event dispatch thread
		// to process messages.
		SwingUtilities.invokeLater(dispatchRunnable);
	}

	/**
	 * Only the two cell renderers acquire this non-fair lock, around their reads of both tables
	 * and the tracked top prices.
	 */
	private final ReentrantLock _mutex = new ReentrantLock(false);

	/**
	 * Paints bid rows red when the row's price exceeds both the tracked first_ask and the ask
	 * table's current row 0 price, otherwise white. Example: with first_ask 10.5 and ask row 0 at
	 * 10.5, a bid of 10.6 turns red and a bid of 10.4 stays white.
	 */
	class BidCellRenderer extends DefaultTableCellRenderer {
		/**
		 * The component comes from a separate JTable's default Object renderer and that one
		 * instance is returned for every cell, so a background set for one cell carries over; both
		 * branches set a colour for that reason.
		 */
		private final TableCellRenderer defaultTableCellRenderer = new JTable()
				.getDefaultRenderer(Object.class);

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			final Component c = defaultTableCellRenderer
					.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, column);

			try {
				_mutex.lock();

				try {
					// Casts the cell in column 0 to String and parses it; a non-String value or a
					// non-numeric string throws and ends up in the catch below.
					float curr_bid = Float.valueOf((String) table.getModel().getValueAt(
							row, 0));
					// Row 0 of the ask table is its top displayed entry; with an empty ask table
					// getValueAt throws, and the background keeps whatever the delegate renderer
					// gave it.
					float f_ask = Float.valueOf((String) askTable.getModel().getValueAt(0,
							0));

					if (curr_bid > first_ask && curr_bid > f_ask) {
						c.setBackground(Color.RED);
					} else {
						c.setBackground(Color.WHITE);
					}

				} catch (Exception ex) {
					// Logs only the message, not the stack trace; since this catch takes any
					// Exception, execution continues to the unlock on the next line.
					logger.warning(ex.getMessage());
				}
				_mutex.unlock();

			} catch (NumberFormatException e) {
				logger.log(Level.WARNING,
						"Exception while converting bid row index:", e);
			}
			return c;
		}
	}

	/**
	 * Mirror of BidCellRenderer: an ask row turns red when its price is below both first_bid and
	 * the bid table's row 0 price. Example: with first_bid 10.0 and bid row 0 at 10.0, an ask of
	 * 9.9 is red and an ask of 10.1 is white.
	 */
	class AskCellRenderer extends DefaultTableCellRenderer {
		private final TableCellRenderer defaultTableCellRenderer = new JTable()
				.getDefaultRenderer(Object.class);

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			final Component c = defaultTableCellRenderer
					.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, column);

			try {
				_mutex.lock();

				float curr_ask = Float.valueOf((String) table.getModel().getValueAt(row, 0));
				float f_bid = Float.valueOf((String) bidTable.getModel().getValueAt(0, 0));

				if (curr_ask < first_bid && curr_ask < f_bid) {
					c.setBackground(Color.RED);
				} else {
					c.setBackground(Color.WHITE);
				}

			} catch (RuntimeException e) { // also an empty bid table
				// Any runtime failure, including a bad cast, a parse error or a missing row, is
				// logged with its stack trace; the finally block still releases the lock.
				logger.log(Level.WARNING,
						"Exception while converting ask row index:", e);
			} finally {
				_mutex.unlock();
			}
			return c;
		}
	}

	/**
	 * Top bid and ask prices, updated by onMessage whenever row 0 is added or deleted, and read by
	 * the renderers. Both start at 0.0f, so before any ask arrives the first bid condition holds
	 * for every positive bid.
	 */
	float first_bid;
	float first_ask;

	// Implements the onMessage function of the MessageHandler interface
	// All real-time updates from the RT SDK are called in this method.
	public void onMessage(RT_Consumer.Subscription sub, RT_Message msg) {
		// Handle error message
		if (msg.isError()) {
			// An error ends the stream: the subscription is cancelled, the reference and counter
			// are cleared and both tables are emptied.
			sub.cancel();
			cancelButton.setEnabled(false);
			requestedSub = null;
			numUpdates = 0;
			updatesLabel.setText("Stream Closed: " + msg.getErrorDescription());
			bidTable.setRowCount(0);
			askTable.setRowCount(0);
			return;
		}

		// A stale stream empties both tables but keeps the subscription; returning here skips the
		// numUpdates increment.
		if (msg.isStale()) {
			updatesLabel.setText("Stream Stale: " + msg.getStaleReason());
			bidTable.setRowCount(0);
			askTable.setRowCount(0);
			return;
		} else {
			updatesLabel.setText("Stream OK, NumUpdates: " + (numUpdates + 1));
		}

		// Only response messages update the status line with key, field count and permissions.
		if (msg.isResponse()) {
			statusLabel.setText("Key: " + msg.getKey() + "  NumFids: "
					+ msg.count() + "  PermID: " + msg.getPermissions());
		}

		// Do processing for any L2 updates received
		if (!msg.getField(FIDS.BID_INDEX_1).isEmpty()) {
			// BID_INDEX_1 gives the target row; a non-numeric value throws NumberFormatException
			// out of onMessage, skipping the rest, including the counter increment.
			int idx = Integer.valueOf(msg.getField(FIDS.BID_INDEX_1));

			// Only MSG_TYPE "D" takes the delete path; any other value, including an empty one, is
			// handled as an add or update.
			if (!msg.getField(FIDS.MSG_TYPE).equals("D")) {
				// addOrder or updateOrder
				String orderCode = msg.getField(FIDS.ORDER_CODE);

				// remove order with same orderCode
				for (int i = 0; i < bidTable.getRowCount(); i++) {
					// Only the first row with the same order code in column 3 is removed before
					// the reinsert. Example: rows [A,B,C,D] with B updated to index 3 become
					// [A,C,D] and then [A,C,D,B].
					if (bidTable.getModel().getValueAt(i, 3).equals(orderCode)) {
						bidTable.removeRow(i);
						break;
					}
				}
				// add new order
				bidTable.insertRow(idx, msg.getField(FIDS.BID_1), msg.getField(FIDS.BID_VOL_1),
						msg.getField(FIDS.BID_TIME_1), msg.getField(FIDS.ORDER_CODE), msg.getField(FIDS.MARKET_MAKER_ID));

				// keep track of the bid row index 0 value
				if (idx == 0) {
					// BID_1 is parsed only for index 0, so first_bid always reflects the newest
					// top-of-book insert.
					first_bid = Float.valueOf(msg.getField(FIDS.BID_1));
				}

			} else {
				// deleteOrder
				bidTable.removeRow(idx);

				// After deleting row 0, the new row 0 becomes first_bid; if the table is now
				// empty, getValueAt throws, the message is logged and first_bid keeps its old
				// value.
				try {
					if (idx == 0) {
						first_bid = Float.valueOf((String) bidTable.getModel().getValueAt(
								0, 0));
					}
				} catch (Exception ex) {
					logger.warning(ex.getMessage());
				}
			}

		}
		// The ask side repeats the bid logic on its own table; a message carrying both indexes
		// runs both blocks with the same MSG_TYPE and ORDER_CODE.
		if (!msg.getField(FIDS.ASK_INDEX_1).isEmpty()) {
			// update display ask table
			int idx = Integer.valueOf(msg.getField(FIDS.ASK_INDEX_1));

			if (!msg.getField(FIDS.MSG_TYPE).equals("D")) {
				// addOrder or updateOrder
				String orderCode = msg.getField(FIDS.ORDER_CODE);

				// remove order with same orderCode
				for (int i = 0; i < askTable.getRowCount(); i++) {
					if (askTable.getModel().getValueAt(i, 3).equals(orderCode)) {
						askTable.removeRow(i);
						break;
					}
				}
				// add new order
				askTable.insertRow(idx, msg.getField(FIDS.ASK_1), msg.getField(FIDS.ASK_VOL_1),
						msg.getField(FIDS.ASK_TIME_1), msg.getField(FIDS.ORDER_CODE), msg.getField(FIDS.MARKET_MAKER_ID));

				// keep track of the ask row index 0 value
				if (idx == 0) {
					first_ask = Float.valueOf(msg.getField(FIDS.ASK_1));
				}

			} else {
				// deleteOrder
				askTable.removeRow(idx);

				try {
					if (idx == 0) {
						first_ask = Float.valueOf((String) askTable.getModel().getValueAt(
								0, 0));
					}
				} catch (Exception ex) {
					logger.warning(ex.getMessage());
				}
			}

		}
		// Reached only when neither early return nor an exception ended the method.
		numUpdates++;
	}

	// Implements the onControl function of the ControlHandler interface
	// Connection control changes are passed to this method.
	public void onControl(boolean isConnected, RT_Message controlMsg) {
		// The control messages handled here are:
		// CONNECTED, DISCONNECTED, SERVICE_ENABLE, SERVICE_DISCONNECT
		if (controlMsg.getKey().equals("CONNECTED")) {
			// If we are connected store the names of all the services enabled
			// and update button state
			String[] services = consumer.getServices();
			// Fills the service list from the consumer's current service list on each CONNECTED
			// control message.
			for (int i = 0; i < services.length; i++) {
				serviceCombo.addItem(services[i]);
			}
			requestButton.setEnabled(true);
			// Status shows the text of the selected URI combo, not the consumer's connection info
			// used in connect().
			statusLabel.setText("Connected to: "
					+ (String) ((JComboBox) uriTabPane.getSelectedComponent())
							.getSelectedItem());
		} else if (controlMsg.getKey().equals("DISCONNECTED")) {
			// If we are disconnected update button state and status
			serviceCombo.removeAllItems();
			// Only requesting is disabled; disconnectButton stays enabled, so the user can stop
			// the retrying.
			requestButton.setEnabled(false);
			statusLabel.setText("Lost connection... Retrying");
		} else if (controlMsg.getKey().equals("SERVICE_ENABLE")) {
			// If a service is enabled add it to our service list
			for (RT_FidField field : controlMsg) {
				// Each field value of the control message is added as a service name.
				serviceCombo.addItem(field.getValue());
			}
		} else if (controlMsg.getKey().equals("SERVICE_DISCONNECT")) {
			// If a service is disabled remove it from our service list
			for (RT_FidField field : controlMsg) {
				serviceCombo.removeItem(field.getValue());
			}
		}
		// Restores the saved service after every control message; on this non-editable combo, a
		// saved value not in the list leaves the selection unchanged.
		serviceCombo.setSelectedItem(prefs.get("SERVICE", ""));
	}

	// Called by connectButton to connect the RT Consumer
	private void connect() {
		// Both tabs hold JComboBoxes, so this cast holds; an empty combo yields null, which
		// becomes "".
		String uri = (String) ((JComboBox) uriTabPane.getSelectedComponent())
				.getSelectedItem();
		if (uri == null) {
			uri = "";
		}
		try {
			if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
				// Derives connection parts from the chosen file and the URI. Example: file
				// /k/abc.data with URI "u-1:p@h" gives path "/k", deviceId "abc", user "u-1" and
				// host "h".
				if (otpCheck.isSelected()) {
					JOptionPane
							.showMessageDialog(
									frame,
									"Please select a file named <keyId>.data and containing <your_key> on the first line "
											+ "and <your_counter> in decimal format on the second.",
									"Select Key/Counter File",
									JOptionPane.INFORMATION_MESSAGE);
					JFileChooser chooser = new JFileChooser();
					FileNameExtensionFilter filter = new FileNameExtensionFilter(
							"Data Files (*.data)", "data");
					chooser.setFileFilter(filter);
					chooser.setCurrentDirectory(new File(System
							.getProperty("user.dir")));
					// Cancelling the file chooser leaves the existing consumer and GUI untouched.
					if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
						return;
					}

					String fullPath = chooser.getSelectedFile()
							.getAbsolutePath();

					String path = "";
					String deviceId = "";
					// With no separator in the path, path stays "" and the whole name is the
					// device id.
					int sepLoc = fullPath.lastIndexOf(File.separator);
					if (sepLoc != -1) {
						path = fullPath.substring(0, sepLoc); // everything
																// before the
																// separator
						deviceId = fullPath.substring(sepLoc + 1); // everything
																	// after the
																	// separator
					} else {
						deviceId = fullPath;
					}

					// Only the last dot is removed, so "a.b.data" gives "a.b".
					int dotLoc = deviceId.lastIndexOf(".");
					if (dotLoc != -1) {
						deviceId = deviceId.substring(0, dotLoc); // everything
																	// before
																	// the dot
					}

					String user = "";
					String host = "";

					// Splits at the first "@"; a URI without one leaves both user and host empty,
					// which the check below rejects.
					int atLoc = uri.indexOf("@");
					if (atLoc != -1) {
						user = uri.substring(0, atLoc); // everything before the
														// @
						host = uri.substring(atLoc + 1); // everything after the
															// @
					}

					// Drops everything after the first ":" in the user part, such as "u-1:p"
					// becoming "u-1".
					int colLoc = user.indexOf(":");
					if (colLoc != -1) {
						user = user.substring(0, colLoc); // everything before
															// the :
					}

					if (host.isEmpty() || user.isEmpty()) {
						JOptionPane
								.showMessageDialog(
										frame,
										"Host or user cannot be discerned. Ensure connection uri is in the form <user>-<serial>@<host>",
										"Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (deviceId.isEmpty()) {
						JOptionPane
								.showMessageDialog(
										frame,
										"Error determining keyId from file. Ensure key/counter file is named <keyId>.data",
										"Error", JOptionPane.ERROR_MESSAGE);
						return;
					}

					consumer = new RT_Consumer(host, user, deviceId, null,
							null, path, false);
				} else {
					consumer = new RT_Consumer(uri);
				}
			} else {
				// A blank workstation URI uses the no-argument factory.
				if (uri.trim().isEmpty()) {
					consumer = RT_Consumer.newWorkstationInstance();
				} else {
					consumer = RT_Consumer.newWorkstationInstance(uri);
				}
			}
			// Both handlers are registered before consumer.connect() is called.
			consumer.setNotifyHandler(this);
			consumer.setControlHandler(this);

			logger.info("Connecting to " + consumer.getConnectionInfo());
			consumer.connect();
		} catch (UnknownHostException e) {
			// UnknownHostException is caught before IOException because it is a subclass; the
			// message wording depends on which tab is selected.
			String errMsg;
			if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
				errMsg = "Error resolving host from the connection string.";
			} else {
				errMsg = "No running workstation detected.";
			}
			JOptionPane.showMessageDialog(frame, errMsg, "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		} catch (IOException e) {
			logger.severe("Error connecting to DataFeed server: "
					+ e.getMessage());
			JOptionPane.showMessageDialog(frame,
					"Error connecting:\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		} catch (LoginException e) {
			JOptionPane.showMessageDialog(frame,
					"Incorrect username or password.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Reached only after a successful connect; moves the URI to the top of that tab's history,
		// which is saved on close.
		addItemToCombo(
				(JComboBox) uriTabPane.getSelectedComponent(), uri);

		// Locks the URI input and the other tab while connected; resetGUIState undoes both. With
		// two tabs, index 0 disables tab 1 and index 1 disables tab 0.
		uriTabPane.getSelectedComponent().setEnabled(false);
		uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1 : 0,
				false);
		for (String service : consumer.getServices()) {
			serviceCombo.addItem(service);
		}
		serviceCombo.setSelectedItem(prefs.get("SERVICE", ""));

		connectButton.setEnabled(false);
		disconnectButton.setEnabled(true);
		requestButton.setEnabled(true);
		// From here on, Enter triggers request instead of connect.
		frame.getRootPane().setDefaultButton(requestButton);

		statusLabel.setText("Connected to: " + consumer.getConnectionInfo());

		// The RT_Level2Feature is enabled only after the connection succeeds and the GUI is
		// updated.
		consumer.enable(new RT_Level2Feature());
	}

	// Called by disconnectButton to disconnect the RT Consumer
	private void disconnect() {
		// resetGUIState relies on the selected tab being the one used at connect, which holds
		// because the other tab was disabled.
		consumer.disconnect();
		resetGUIState();

		// Clearing the reference makes a later cancel() do nothing.
		requestedSub = null;
		numUpdates = 0;
	}

	// Called by requestButton to request a specific L2 update
	private void request() {
		// Ends any current subscription first; its status text is then overwritten below.
		cancel();

		String service = (String) serviceCombo.getSelectedItem();
		String key = (String) keyCombo.getSelectedItem();
		if (key == null) {
			key = "";
		}

		// The history stores the bare key, before the suffixes are appended.
		addItemToCombo(keyCombo, key);
		if (service != null) {
			prefs.put("SERVICE", service);
		} else {
			service = ""; // an empty list: the consumer's default service
		}

		// Example: key "ABC" with totalViewCheck selected is requested as "ABC:L2:TV".
		key += ":L2";
		if (totalViewCheck.isSelected()) {
			key += ":TV";
		}
		RT_Request req = new RT_Request(service, key);
		// This object receives the subscription's messages through onMessage.
		requestedSub = consumer.request(req, this);
		
		cancelButton.setEnabled(true);
		// The tables are emptied after the request is sent; dispatch runs later on this same
		// thread, so no message for the new stream is applied before this.
		bidTable.setRowCount(0);
		askTable.setRowCount(0);
		statusLabel.setText("Request sent for " + service + "::" + key);
	}

	// Called by cancelButton to cancel the current subscription
	private void cancel() {
		// Calling cancel() with no subscription changes nothing, including the labels.
		if (requestedSub != null) {
			requestedSub.cancel();
			requestedSub = null;
			cancelButton.setEnabled(false);
			numUpdates = 0;
			statusLabel.setText("Cancelled subscription");
			updatesLabel.setText("NumUpdates: " + 0);
		}
	}

	// Resets state of the GUI
	private void resetGUIState() {
		serviceCombo.removeAllItems();
		// Re-enables the URI input and both tabs that connect() disabled.
		uriTabPane.getSelectedComponent().setEnabled(true);
		uriTabPane.setEnabled(true);
		uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1 : 0,
				true);
		connectButton.setEnabled(true);
		disconnectButton.setEnabled(false);
		requestButton.setEnabled(false);
		cancelButton.setEnabled(false);
		statusLabel.setText("Disconnected");
		updatesLabel.setText("NumUpdates: " + 0);
	}

	// Adds all of the elements to the main window pane
	private void addComponentsToPane() {
		Container pane = frame.getContentPane();
		((JComponent) pane).setBorder(BorderFactory.createEmptyBorder(0, 10,
				10, 10));
		pane.setLayout(new GridBagLayout());

		/* URI comboboxes */

		enterpriseUriCombo = new JComboBox();
		// Fixed preferred and minimum size, so the tab pane cannot collapse the combo.
		enterpriseUriCombo.setPreferredSize(new Dimension(225, 25));
		enterpriseUriCombo.setMinimumSize(new Dimension(225, 25));
		enterpriseUriCombo.setEditable(true);
		// Loads up to three saved URIs; empty slots are skipped.
		getItemsFromPrefs(enterpriseUriCombo, "ENT_URI", 3);

		workstationUriCombo = new JComboBox();
		workstationUriCombo.setEditable(true);
		getItemsFromPrefs(workstationUriCombo, "WKS_URI", 3);

		GridBagConstraints uriCon = new GridBagConstraints();
		uriCon.fill = GridBagConstraints.HORIZONTAL;
		uriCon.anchor = GridBagConstraints.LINE_START;
		uriCon.gridx = 0;
		uriCon.gridy = 0;
		uriCon.gridwidth = 3;
		uriCon.insets = new Insets(0, 0, 5, 0);
		uriTabPane = new JTabbedPane();
		uriTabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		uriTabPane.addTab("Enterprise", enterpriseUriCombo);
		uriTabPane.addTab("Workstation", workstationUriCombo);
		// Restores the last selected tab; the stored value defaults to 0 when missing.
		uriTabPane.setSelectedIndex(prefs.getInt("TAB", 0));
		// Registered after the tab is restored and before otpCheck exists; a change event fired
		// here would reach a null otpCheck.
		uriTabPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
					otpCheck.setEnabled(true);
				} else {
					otpCheck.setEnabled(false);
					otpCheck.setSelected(false);
				}
			}
		});
		pane.add(uriTabPane, uriCon);

		/* Service combobox */

		GridBagConstraints serviceCon = new GridBagConstraints();
		serviceCon.fill = GridBagConstraints.HORIZONTAL;
		serviceCon.gridx = 0;
		serviceCon.gridy = 1;
		serviceCombo = new JComboBox();
		pane.add(serviceCombo, serviceCon);

		/* Key combobox */

		GridBagConstraints keyCon = new GridBagConstraints();
		keyCon.fill = GridBagConstraints.HORIZONTAL;
		keyCon.anchor = GridBagConstraints.LINE_START;
		keyCon.gridx = 1;
		keyCon.gridy = 1;
		keyCon.gridwidth = 2;
		keyCon.insets = new Insets(0, 5, 0, 0);
		keyCombo = new JComboBox();
		keyCombo.setEditable(true);
		getItemsFromPrefs(keyCombo, "KEY", 3);
		pane.add(keyCombo, keyCon);

		/* Connect button */

		GridBagConstraints connectCon = new GridBagConstraints();
		connectCon.anchor = GridBagConstraints.LINE_END;
		connectCon.gridx = 3;
		connectCon.gridy = 0;
		connectCon.insets = new Insets(15, 20, 0, 0);
		connectButton = new JButton();
		connectButton.setText("Connect");
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connect();
			}
		});
		// Enter triggers connect until connect() switches the default button to requestButton.
		frame.getRootPane().setDefaultButton(connectButton);
		pane.add(connectButton, connectCon);

		/* Disconnect button */

		GridBagConstraints disconnectCon = new GridBagConstraints();
		disconnectCon.anchor = GridBagConstraints.LINE_START;
		disconnectCon.gridx = 4;
		disconnectCon.gridy = 0;
		disconnectCon.insets = new Insets(15, 15, 0, 0);
		disconnectButton = new JButton();
		disconnectButton.setText("Disconnect");
		disconnectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				disconnect();
			}
		});
		pane.add(disconnectButton, disconnectCon);

		/* Request button */

		GridBagConstraints requestCon = new GridBagConstraints();
		requestCon.anchor = GridBagConstraints.LINE_END;
		requestCon.gridx = 3;
		requestCon.gridy = 1;
		requestCon.insets = new Insets(0, 20, 0, 0);
		requestButton = new JButton();
		requestButton.setText("Request");
		requestButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				request();
			}
		});
		pane.add(requestButton, requestCon);

		/* Cancel button */

		GridBagConstraints cancelCon = new GridBagConstraints();
		cancelCon.anchor = GridBagConstraints.LINE_START;
		cancelCon.gridx = 4;
		cancelCon.gridy = 1;
		cancelCon.ipadx = 25;
		cancelCon.fill = GridBagConstraints.HORIZONTAL;
		cancelCon.insets = new Insets(0, 15, 0, 0);
		cancelButton = new JButton();
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		pane.add(cancelButton, cancelCon);

		/* TotalView checkbox */

		GridBagConstraints totalViewCon = new GridBagConstraints();
		totalViewCon.anchor = GridBagConstraints.FIRST_LINE_START;
		totalViewCon.fill = GridBagConstraints.HORIZONTAL;
		totalViewCon.gridx = 5;
		totalViewCon.gridy = 1;
		totalViewCheck = new JCheckBox("Nasdaq TotalView", false);
		pane.add(totalViewCheck, totalViewCon);
		
		/* OTP checkbox */

		GridBagConstraints otpCon = new GridBagConstraints();
		otpCon.anchor = GridBagConstraints.FIRST_LINE_START;
		otpCon.fill = GridBagConstraints.HORIZONTAL;
		otpCon.gridx = 5;
		otpCon.gridy = 0;
		otpCon.insets = new Insets(20, 0, 0, 0);
		otpCheck = new JCheckBox("Authenticate with OTP", false);
		pane.add(otpCheck, otpCon);

		/* Bid and Ask tables */

		bidTable = new SwingL2Table("Bid");
		// Renderers are registered for String columns; each reads the opposite table, so both
		// tables must exist before any painting.
		bidTable.setDefaultRenderer(String.class, new BidCellRenderer());
		askTable = new SwingL2Table("Ask");
		askTable.setDefaultRenderer(String.class, new AskCellRenderer());

		JScrollPane bidScrollPane, askScrollPane;
		bidScrollPane = new JScrollPane(bidTable);
		askScrollPane = new JScrollPane(askTable);

		GridBagConstraints bidCon = new GridBagConstraints();
		bidCon.fill = GridBagConstraints.BOTH;
		bidCon.gridx = 0;
		bidCon.gridy = 2;
		// Adds 180 pixels of internal height so the tables open tall.
		bidCon.ipady = 180;
		bidCon.gridwidth = 6;
		bidCon.weightx = 0.5;
		bidCon.weighty = 0.1;
		bidCon.insets = new Insets(10, 0, 0, 0);
		pane.add(bidScrollPane, bidCon);

		GridBagConstraints askCon = new GridBagConstraints();
		askCon.fill = GridBagConstraints.BOTH;
		// Placed beside the bid table in columns 6 to 11; equal weightx gives both tables half the
		// extra width.
		askCon.gridx = 6;
		askCon.gridy = 2;
		askCon.ipady = 180;
		askCon.gridwidth = 6;
		askCon.weightx = 0.5;
		askCon.weighty = 0.1;
		askCon.insets = new Insets(10, 0, 0, 0);
		pane.add(askScrollPane, askCon);

		/* statusLabel */

		GridBagConstraints statusCon = new GridBagConstraints();
		statusCon.fill = GridBagConstraints.HORIZONTAL;
		statusCon.gridx = 0;
		statusCon.gridy = 3;
		statusCon.gridwidth = 5;
		statusLabel = new JLabel();
		pane.add(statusLabel, statusCon);

		/* updatesLabel */

		GridBagConstraints updatesCon = new GridBagConstraints();
		updatesCon.fill = GridBagConstraints.HORIZONTAL;
		updatesCon.gridx = 0;
		updatesCon.gridy = 4;
		updatesCon.gridwidth = 3;
		updatesLabel = new JLabel();
		pane.add(updatesLabel, updatesCon);

		/* Close button */

		GridBagConstraints closeCon = new GridBagConstraints();
		closeCon.anchor = GridBagConstraints.LINE_END;
		closeCon.insets = new Insets(0, 0, 10, 0);
		closeCon.gridx = 11;
		closeCon.gridy = 4;
		closeButton = new JButton();
		closeButton.setText("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disposing fires windowClosed, which disconnects and saves the histories.
				frame.dispose();
			}
		});
		// Must run after all the labels and buttons it touches are created; closeButton is not
		// touched, so it can be added afterwards.
		resetGUIState();
		pane.add(closeButton, closeCon);
	}

	/**
	 * Keeps a most-recent-first list without duplicates. Example: items [b,a,c] with "a" added
	 * become [a,b,c], with "a" selected.
	 */
	private static void addItemToCombo(JComboBox combo, String item){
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
	 * Reads slots key_0 to key_(numItems-1) in order; missing slots return the "" default and are
	 * skipped.
	 */
	private void getItemsFromPrefs(JComboBox combo, String key, int numItems) {
		for (int i = 0; i < numItems; i++) {
			String item = prefs.get(key + "_" + i, "");
			if (!item.isEmpty()) {
				combo.addItem(prefs.get(key + "_" + i, ""));
			}
		}
	}

	/**
	 * Writes at most numItems entries; a combo with fewer items leaves the higher slots holding
	 * their earlier values.
	 */
	private void putItemsInPrefs(JComboBox combo, String key, int numItems) {
		for (int i = 0; i < numItems && i < combo.getItemCount(); i++) {
			prefs.put(key + "_" + i, (String) combo.getItemAt(i));
		}
	}

	// Creates and displays the main window
	private void createAndShowGUI(String[] args) {
		// Create and set up the window.
		frame = new JFrame("SwingL2");
		// DISPOSE_ON_CLOSE lets windowClosed run after the window is disposed.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Set window listener to disconnect on close
		frame.addWindowListener(new WindowAdapter() {
			// consumer is null if connect never got as far as creating one.
			public void windowClosed(WindowEvent we) {
				if (consumer != null) {
					consumer.disconnect();
				}
				putItemsInPrefs(enterpriseUriCombo, "ENT_URI", 3);
				putItemsInPrefs(workstationUriCombo, "WKS_URI", 3);
				putItemsInPrefs(keyCombo, "KEY", 3);
				prefs.putInt("TAB", uriTabPane.getSelectedIndex());
			}
		});

		// Add components to the pane
		addComponentsToPane();

		// Display the window.
		frame.pack();
		// Setting the size after pack overrides the packed size.
		frame.setSize(1000, 800);
		frame.setVisible(true);

		try {
			// Writes to SwingL2.log in the working directory and attaches the same handler to the
			// SDK's package logger, so both logs go to one file.
			FileHandler fh = new FileHandler("SwingL2.log");
			logger.addHandler(fh);
			Logger.getLogger("com.telsaren.rt").addHandler(fh);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Error opening log file", e);
		}
	}

	public static void main(String[] args) {
		// Call constructor on the event dispatch thread;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Construction and GUI setup both run on the event dispatch thread, which the rest
				// of the class assumes.
				SwingL2 main = new SwingL2();
				main.createAndShowGUI(args);
			}
		});
	}
}
