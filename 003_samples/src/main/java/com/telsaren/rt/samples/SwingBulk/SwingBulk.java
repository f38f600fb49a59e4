/*
 * A Swing client that opens an RT_Consumer connection, subscribes to one key or a comma-joined
 * list of keys, and shows each subscription's updates as a row in a table. connect() builds the
 * consumer from the selected tab (enterprise URI, optionally with an OTP key/counter file, or a
 * workstation instance) and registers this object as notify and control handler. request() passes
 * this object as message handler and records in subRows which table row each returned subscription
 * owns; onMessage uses that map to place updates. onNotify only queues consumer.dispatch() onto
 * the Swing event thread. The URI and key history, the selected tab and the last service are kept
 * in user Preferences and restored at the next start.
 */
package com.telsaren.rt.samples.SwingBulk;

import com.telsaren.rt.ControlHandler;
import com.telsaren.rt.MessageHandler;
import com.telsaren.rt.NotifyHandler;
import com.telsaren.rt.RT_Consumer;
import com.telsaren.rt.RT_FidField;
import com.telsaren.rt.RT_FieldMap;
import com.telsaren.rt.RT_Message;
import com.telsaren.rt.RT_Request;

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
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.xml.sax.SAXException;

/**
 * One instance serves as notify, control and message handler for the consumer, and also owns all
 * widgets and the current connection and subscription state that the button listeners change.
 */
public class SwingBulk implements MessageHandler, ControlHandler, NotifyHandler {
    private JFrame frame;
    private JTabbedPane uriTabPane;
    private JComboBox enterpriseUriCombo;
    private JComboBox workstationUriCombo;
    private JComboBox serviceCombo;
    private JComboBox keyCombo;
    private JButton connectButton;
    private JButton disconnectButton;
    private JButton loadFileButton;
    private JButton requestButton;
    private JButton cancelButton;
    private JButton closeButton;
    private JCheckBox otpCheck; // OTP authentication
    private JFileChooser fileChooser = new JFileChooser();
    private JLabel statusLabel;
    private JLabel updatesLabel;
    private ImageIcon blankIcon;
    private ImageIcon greenIcon;
    private ImageIcon greyIcon;
    private SwingBulkTable msgTable;
    /**
     * Null until connect() first assigns it; each connect attempt replaces it, and windowClosed
     * checks it for null before disconnecting.
     */
    private RT_Consumer consumer;
    /**
     * Null when the field map failed to load; onMessage then names every field "{NOMAP}", so no
     * ask, bid or message type is picked out.
     */
    private RT_FieldMap map;
    /**
     * The subscription returned by the last request(), which for a bulk request is the
     * BulkSubscription itself; null means cancel() has nothing to do.
     */
    private RT_Consumer.Subscription requestedSub = null;
    /**
     * Maps each subscription to its table row; rebuilt by every request() and null before the
     * first one.
     */
    private HashMap<RT_Consumer.Subscription, Integer> subRows = null;

    private final Logger logger = Logger.getLogger("SwingBulk");
    /**
     * Per-user node for this package; the keys used are ENT_URI_0..2, WKS_URI_0..2, KEY_0..2,
     * SERVICE and TAB.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(getClass());

    /**
     * Counts messages that are neither error nor stale; cancel() and disconnect() set it back to
     * 0.
     */
    private int numUpdates = 0;

    @Override
    public void onNotify() {
        // Hands consumer.dispatch() to the Swing event queue, so dispatch runs on the event thread
        // rather than on the thread that calls onNotify.
        SwingUtilities.invokeLater(dispatchRunnable);
    }

    @Override
    public void onMessage(RT_Consumer.Subscription sub, RT_Message msg) {
        int row = subRows.get(sub).intValue();
        if (msg.isError()) {
            // Only the subscription this message arrived on is cancelled; requestedSub and the
            // other rows of a bulk request stay as they are.
            sub.cancel();
            msgTable.setRow(row, msg.getKey(), blankIcon, "Invalid");
            updatesLabel.setText("Stream Closed: " + msg.getErrorDescription());
        } else if (msg.isStale()) {
            updatesLabel.setText("Stream Stale: " + msg.getStaleReason());
        } else {
            // The label counts this message; numUpdates itself is incremented at the end of this
            // branch. Stale and error messages are never counted.
            updatesLabel.setText("Stream OK, NumUpdates: " + (numUpdates + 1));
            String msgType = "";
            String ask = "";
            String bid = "";

            if (msg.isResponse()) {
                // Writing msg.getKey() puts the key into column 0, and the getSymbolCellAt read
                // below carries it into the final setRow; the Pending status is overwritten there
                // by msgType.
                msgTable.setRow(row, msg.getKey(), blankIcon, "Pending");
            }
            statusLabel.setText("Key: " + msg.getKey() + "  NumFids: " + msg.count() + "  PermID: "
                    + msg.getPermissions());
            // Only three fields are picked out by name; a field absent from the message leaves its
            // string empty, and if a name occurs twice the last value wins.
            for (RT_FidField field : msg) {
                String fieldName;
                if (map != null) {
                    fieldName = map.getFieldInfo(field.getFid()).getName();
                } else {
                    fieldName = "{NOMAP}";
                }

                if (fieldName.equals("MSG_TYPE")) {
                    msgType = field.getValue();
                } else if (fieldName.equals("ASK_1")) {
                    ask = field.getValue();
                } else if (fieldName.equals("BID_1")) {
                    bid = field.getValue();
                }
            }
            // The icon alternates on each counted update so a refresh is visible: a row showing
            // green turns grey, and anything else, such as the blank icon set for a response,
            // turns green.
            ImageIcon icon = blankIcon;
            SwingBulkTable.SymbolCell symCell = msgTable.getSymbolCellAt(row, 0);
            if (symCell.icon == greenIcon) {
                icon = greyIcon;
            } else {
                icon = greenIcon;
            }
            // Column 0 keeps its current symbol, and the status column gets MSG_TYPE, which is
            // empty if the message had no such field.
            msgTable.setRow(row, symCell.symbol, icon, msgType);

            // An empty ask or bid keeps the previous value in columns 2 and 3, so an update
            // without prices does not clear them.
            if (!ask.isEmpty()) {
                msgTable.setCell(row, 2, ask);
            }
            if (!bid.isEmpty()) {
                msgTable.setCell(row, 3, bid);
            }
            ++numUpdates;
        }
    }

    @Override
    public void onControl(boolean isConnected, RT_Message controlMsg) {
        if (controlMsg.getKey().equals("CONNECTED")) {
            String[] services = consumer.getServices();
            for (int i = 0; i < services.length; ++i) {
                serviceCombo.addItem(services[i]);
            }
            loadFileButton.setEnabled(true);
            requestButton.setEnabled(true);
            // The status shows the URI text from the selected tab's combo, whereas connect() shows
            // consumer.getConnectionInfo().
            statusLabel.setText("Connected to: " + (String) ((JComboBox) uriTabPane.getSelectedComponent()).getSelectedItem());
        } else if (controlMsg.getKey().equals("DISCONNECTED")) {
            serviceCombo.removeAllItems();
            loadFileButton.setEnabled(false);
            requestButton.setEnabled(false);
            // Connect and Disconnect keep their states here; only the request paths are disabled
            // until a CONNECTED message enables them again.
            statusLabel.setText("Lost connection... Retrying");
        } else if (controlMsg.getKey().equals("SERVICE_ENABLE")) {
            for (RT_FidField field : controlMsg) {
                serviceCombo.addItem(field.getValue());
            }
        } else if (controlMsg.getKey().equals("SERVICE_DISCONNECT")) {
            for (RT_FidField field : controlMsg) {
                serviceCombo.removeItem(field.getValue());
            }
        }
    }

    /**
     * Picks one of three ways to build the consumer: enterprise with an OTP file, enterprise from
     * the URI alone, or a workstation instance. A cancelled file dialog or a failed check returns
     * before consumer is assigned; on a caught exception the method returns before the widget
     * changes at the end, so Connect stays enabled for a retry.
     */
    private void connect() {
        // Both tabs hold a JComboBox, so the cast holds for either; an empty editable combo gives
        // null, which becomes "".
        String uri = (String) ((JComboBox) uriTabPane.getSelectedComponent()).getSelectedItem();
        if (uri == null) {
            uri = "";
        }
        try {
            if (uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
                if (otpCheck.isSelected()) {
                    JOptionPane
                            .showMessageDialog(
                                    frame,
                                    "Please select a file named <keyId>.data and containing <your_key> on the first line and <your_counter> in decimal format on the second.",
                                    "Select Key/Counter File", JOptionPane.INFORMATION_MESSAGE);

                    // choose key/counter file
                    JFileChooser chooser = new JFileChooser();
                    FileNameExtensionFilter filter = new FileNameExtensionFilter("Data Files (*.data)", "data");
                    chooser.setFileFilter(filter);
                    chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
                    if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
                        return;
                    }

                    // determine path and keyId for use in connection
                    String fullPath = chooser.getSelectedFile().getAbsolutePath();
                    String path = "";
                    String deviceId = "";
                    // The path is split at the last separator. For example, C:\keys\k1.data
                    // gives path "C:\keys" and deviceId "k1.data", which becomes "k1" after the
                    // extension is stripped.
                    int sepLoc = fullPath.lastIndexOf(File.separator);
                    // Without a separator the whole path is the file name and path stays "".
                    if (sepLoc != -1) {
                        path = fullPath.substring(0, sepLoc);
                        deviceId = fullPath.substring(sepLoc + 1);
                    } else {
                        deviceId = fullPath;
                    }

                    // Only the last extension is stripped, so "a.b.data" gives "a.b".
                    int dotLoc = deviceId.lastIndexOf(".");
                    if (dotLoc != -1) {
                        deviceId = deviceId.substring(0, dotLoc);
                    }

                    // determine user and host from connection uri for use in connection
                    String user = "";
                    String host = "";
                    // Split at the first '@'; for example "u-7:p@h1" gives user "u-7:p" and host
                    // "h1", and the colon step below cuts user to "u-7". A URI without '@' leaves
                    // both empty and fails the check below.
                    int atLoc = uri.indexOf("@");
                    if (atLoc != -1) {
                        user = uri.substring(0, atLoc); // <user>-<deviceId>
                        host = uri.substring(atLoc + 1); // <host>
                    }

                    int colLoc = user.indexOf(":");
                    if (colLoc != -1) {
                        user = user.substring(0, colLoc);
                    }

                    // verify various elements of connection
                    if (host.isEmpty() || user.isEmpty()) {
                        JOptionPane.showMessageDialog(frame,
                                "Host or user cannot be discerned. Ensure connection uri is in the form <user>-<serial>@<host>",
                                "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    if (deviceId.isEmpty()) {
                        JOptionPane.showMessageDialog(frame,
                                "Error determining keyId from file. Ensure key/counter file is named <keyId>.data",
                                "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // connect with information
                    consumer = new RT_Consumer(host, user, deviceId, null, null, path, false);
                } else {
                    consumer = new RT_Consumer(uri);
                }
            } else {
                // A blank workstation URI selects the factory overload that takes no URI.
                if (uri.trim().isEmpty()) {
                    consumer = RT_Consumer.newWorkstationInstance();
                } else {
                    consumer = RT_Consumer.newWorkstationInstance(uri);
                }
            }
            // Both handlers are set before connect() is called; the message handler is supplied
            // per request in request().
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
            JOptionPane.showMessageDialog(frame, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (IOException e) {
            logger.severe("Error connecting to DataFeed server: " + e.getMessage());
            JOptionPane.showMessageDialog(frame, "Error connecting:\n" + e.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        } catch (LoginException e) {
            JOptionPane.showMessageDialog(frame, "Incorrect username or password.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Reached only after a successful connect: the URI moves to the top of its combo, and both
        // the current combo and the other tab are disabled so the mode cannot change while
        // connected.
        addItemToCombo((JComboBox) uriTabPane.getSelectedComponent(), uri);
        uriTabPane.getSelectedComponent().setEnabled(false); // disable current tab
        // With two tabs this maps index 0 to 1 and 1 to 0.
        uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1 : 0, false); // disable other tab
        for (String service : consumer.getServices()) {
            serviceCombo.addItem(service);
        }
        // Restores the service that request() saved; for this non-editable combo an unknown or
        // empty name leaves the selection unchanged.
        serviceCombo.setSelectedItem(prefs.get("SERVICE", ""));
        connectButton.setEnabled(false);
        disconnectButton.setEnabled(true);
        loadFileButton.setEnabled(true);
        requestButton.setEnabled(true);
        // From now on Enter triggers Request instead of Connect.
        frame.getRootPane().setDefaultButton(requestButton);
        statusLabel.setText("Connected to: " + consumer.getConnectionInfo());
    }

    private void disconnect() {
        // Relies on consumer being set; the Disconnect button that calls this is enabled only by a
        // successful connect().
        consumer.disconnect();
        resetGUIState();
        // requestedSub and the counter are cleared directly rather than through cancel(); table
        // rows are left as they were.
        requestedSub = null;
        numUpdates = 0;
    }

    /**
     * Each line of the chosen file becomes one item of a comma-separated key: lines "A" and "B"
     * give "A,B," with a trailing comma, and an empty file gives "". Reading as US-ASCII makes
     * bytes outside that range fail with an IOException, which shows the error dialog.
     */
    private void loadFile() {
        int returnVal = fileChooser.showOpenDialog(frame);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            Path path = file.toPath();
            try {
                List<String> lines = Files.readAllLines(path, StandardCharsets.US_ASCII);
                StringBuilder sbContent = new StringBuilder();
                for (String s : lines) {
                    sbContent.append(s);
                    sbContent.append(',');
                }
                String contents = sbContent.toString();
                request(contents);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(frame, "Error loading file " + file.toString() + ": " + e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Calling cancel() first drops any earlier subscription before the new one is made. Whether
     * the key forms a bulk request is decided by RT_Request.isExtendedRequest(); in that case each
     * member subscription gets one row in list order, otherwise a single row 0.
     */
    private void request(String key) {
        cancel(); // Clean up from last subscription
        String service = (String) serviceCombo.getSelectedItem();
        if (service != null) {
            // Saved so the next connect() can preselect the same service.
            prefs.put("SERVICE", service);
        } else {
            service = ""; // an empty list: the consumer's default service
        }
        RT_Request req = new RT_Request(service, key);
        requestedSub = consumer.request(req, this);

        // A fresh map means subscriptions from an earlier request no longer resolve to a row.
        subRows = new HashMap<RT_Consumer.Subscription, Integer>();
        msgTable.setRowCount(0); // no row keeps the previous request's cells
        if (req.isExtendedRequest()) {
            RT_Consumer.BulkSubscription bulkSub = (RT_Consumer.BulkSubscription) requestedSub;
            List<RT_Consumer.Subscription> memberSubs = bulkSub.getSubscriptions();
            msgTable.setRowCount(memberSubs.size());
            int row = 0;
            for (RT_Consumer.Subscription sub : memberSubs) {
                // A subscription listed twice keeps its first row; for members [s1, s2, s1], s1
                // maps to 0 and s2 to 1, and row 2 gets no updates.
                if (subRows.get(sub) == null) {
                    subRows.put(sub, row);
                }
                row++;
            }
        } else {
            msgTable.setRowCount(1);
            subRows.put(requestedSub, 0);
        }

        // Request and Load File stay disabled until cancel() re-enables them.
        requestButton.setEnabled(false);
        loadFileButton.setEnabled(false);
        cancelButton.setEnabled(true);
        statusLabel.setText("Request sent for " + service + "::" + key);
    }

    private void cancel() {
        // Does nothing when no subscription is active, so request() can call it every time; table
        // rows are left in place.
        if (requestedSub != null) {
            requestedSub.cancel();
            requestedSub = null;
            requestButton.setEnabled(true);
            loadFileButton.setEnabled(true);
            cancelButton.setEnabled(false);
            numUpdates = 0;
            statusLabel.setText("Cancelled subscription");
            updatesLabel.setText("NumUpdates: 0");
        }
    }

    /**
     * Puts the widgets into the disconnected state; it runs at startup and after disconnect(), and
     * needs every widget it touches to exist already.
     */
    private void resetGUIState() {
        serviceCombo.removeAllItems();
        uriTabPane.getSelectedComponent().setEnabled(true);
        uriTabPane.setEnabled(true); // re-enable tab pane
        // Re-enables whichever tab was disabled by connect(), using the same 0/1 swap.
        uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1 : 0, true); // re-enable other tab
        connectButton.setEnabled(true);
        disconnectButton.setEnabled(false);
        loadFileButton.setEnabled(false);
        requestButton.setEnabled(false);
        cancelButton.setEnabled(false);
        statusLabel.setText("Disconnected");
        updatesLabel.setText("NumUpdates: 0");
    }

    /**
     * Lays out a five-column grid: row 0 holds the URI tabs with Connect and Disconnect, row 1
     * service, key, Request and Cancel, row 2 Load File and the OTP box, row 3 the table, row 4
     * the updates label and Close, and row 5 the status label.
     */
    private void addComponentsToPane() {
        Container pane = frame.getContentPane();
        ((JComponent) pane).setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        pane.setLayout(new GridBagLayout());

        // Enterprise URI Combo Box
        enterpriseUriCombo = new JComboBox<String>();
        enterpriseUriCombo.setPreferredSize(new Dimension(225, 25));
        enterpriseUriCombo.setMinimumSize(new Dimension(225, 25));
        enterpriseUriCombo.setEditable(true);
        // Restores up to three saved URIs.
        getItemsFromPrefs(enterpriseUriCombo, "ENT_URI", 3);

        // Workstation URI Combo Box
        workstationUriCombo = new JComboBox<String>();
        workstationUriCombo.setEditable(true);
        getItemsFromPrefs(workstationUriCombo, "WKS_URI", 3);

        // URI Tab Pane Layout
        GridBagConstraints uriCon = new GridBagConstraints();
        uriCon.fill = GridBagConstraints.HORIZONTAL;
        uriCon.anchor = GridBagConstraints.LINE_START;
        uriCon.gridx = 0;
        uriCon.gridy = 0;
        uriCon.gridwidth = 3;
        uriCon.weightx = 0.08;
        uriCon.insets = new Insets(0, 0, 5, 0);

        uriTabPane = new JTabbedPane();
        uriTabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        uriTabPane.addTab("Enterprise", enterpriseUriCombo);
        uriTabPane.addTab("Workstation", workstationUriCombo);
        // The saved tab is selected before the listener is added, and otpCheck is created only
        // further down, so a listener firing here would find otpCheck null.
        uriTabPane.setSelectedIndex(prefs.getInt("TAB", 0));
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

        // Service Combo Box
        GridBagConstraints serviceCon = new GridBagConstraints();
        serviceCon.fill = GridBagConstraints.HORIZONTAL;
        serviceCon.gridx = 0;
        serviceCon.gridy = 1;
        serviceCombo = new JComboBox<String>();
        pane.add(serviceCombo, serviceCon);

        // Key Combo Box
        GridBagConstraints keyCon = new GridBagConstraints();
        keyCon.fill = GridBagConstraints.HORIZONTAL;
        keyCon.anchor = GridBagConstraints.LINE_START;
        keyCon.gridx = 1;
        keyCon.gridy = 1;
        keyCon.gridwidth = 2;
        keyCon.insets = new Insets(0, 5, 0, 0); // top, left, bottom, right

        keyCombo = new JComboBox<String>();
        keyCombo.setEditable(true);
        getItemsFromPrefs(keyCombo, "KEY", 3);

        pane.add(keyCombo, keyCon);

        // Connect Button
        GridBagConstraints connectCon = new GridBagConstraints();
        connectCon.anchor = GridBagConstraints.LINE_END;
        connectCon.gridx = 3;
        connectCon.gridy = 0;
        connectCon.weightx = 0.1;
        connectCon.insets = new Insets(15, 20, 0, 0); // top, left, bottom, right

        connectButton = new JButton();
        connectButton.setText("Connect");
        connectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                connect();
            }
        });
        // Connect is the Enter key target until connect() switches it to Request.
        frame.getRootPane().setDefaultButton(connectButton);
        pane.add(connectButton, connectCon);

        // Disconnect Button
        GridBagConstraints disconnectCon = new GridBagConstraints();
        disconnectCon.anchor = GridBagConstraints.LINE_START;
        disconnectCon.gridx = 4;
        disconnectCon.gridy = 0;
        disconnectCon.weightx = 0.5;
        disconnectCon.insets = new Insets(15, 15, 0, 0); // top, left, bottom, right

        disconnectButton = new JButton();
        disconnectButton.setText("Disconnect");
        disconnectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                disconnect();
            }
        });
        pane.add(disconnectButton, disconnectCon);

        // Load File Button
        GridBagConstraints loadFileCon = new GridBagConstraints();
        loadFileCon.anchor = GridBagConstraints.LINE_END;
        loadFileCon.gridx = 3;
        loadFileCon.gridy = 2;
        loadFileCon.insets = new Insets(7, 20, 0, 0); // top, left, bottom, right

        loadFileButton = new JButton();
        loadFileButton.setText("Load File");
        loadFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loadFile();
            }
        });
        pane.add(loadFileButton, loadFileCon);

        // Request Button
        GridBagConstraints requestCon = new GridBagConstraints();
        requestCon.anchor = GridBagConstraints.LINE_END;
        requestCon.gridx = 3;
        requestCon.gridy = 1;
        requestCon.insets = new Insets(0, 20, 0, 0);

        requestButton = new JButton();
        requestButton.setText("Request");
        requestButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An empty key selection becomes "", and the key moves to the top of the history
                // before the request is sent.
                String key = (String) keyCombo.getSelectedItem();
                if (key == null) {
                    key = "";
                }
                addItemToCombo(keyCombo, key);
                request(key);
            }
        });
        pane.add(requestButton, requestCon);

        // Cancel Button
        GridBagConstraints cancelCon = new GridBagConstraints();
        cancelCon.anchor = GridBagConstraints.LINE_START;
        cancelCon.gridx = 4;
        cancelCon.gridy = 1;
        cancelCon.ipadx = 25;
        cancelCon.insets = new Insets(0, 15, 0, 0); // top, left, bottom, right

        cancelButton = new JButton();
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        pane.add(cancelButton, cancelCon);

        // Use OTP checkbox
        GridBagConstraints otpCon = new GridBagConstraints();
        otpCon.insets = new Insets(10, 10, 0, 0); // top, left, bottom, right
        otpCon.anchor = GridBagConstraints.FIRST_LINE_START;
        otpCon.fill = GridBagConstraints.HORIZONTAL;
        otpCon.gridx = 4;
        otpCon.gridy = 2;
        otpCheck = new JCheckBox("Authenticate with OTP", false);
        otpCheck.setToolTipText("check for OTP authentication");
        pane.add(otpCheck, otpCon);

        // Message Table Scroller
        msgTable = new SwingBulkTable();
        JScrollPane scrollPane = new JScrollPane(msgTable);
        GridBagConstraints tableCon = new GridBagConstraints();
        tableCon.fill = GridBagConstraints.BOTH;
        tableCon.gridx = 0;
        tableCon.gridy = 3;
        tableCon.ipady = 180;
        tableCon.gridwidth = 5;
        tableCon.weightx = 0.1;
        tableCon.weighty = 0.1;
        tableCon.insets = new Insets(10, 0, 0, 0); // top, left, bottom, right
        pane.add(scrollPane, tableCon);

        // Status Label
        GridBagConstraints statusCon = new GridBagConstraints();
        statusCon.fill = GridBagConstraints.HORIZONTAL;
        statusCon.gridx = 0;
        statusCon.gridy = 5;
        statusCon.gridwidth = 5;
        statusLabel = new JLabel();
        pane.add(statusLabel, statusCon);

        // Updates label
        GridBagConstraints updatesCon = new GridBagConstraints();
        updatesCon.fill = GridBagConstraints.HORIZONTAL;
        updatesCon.gridx = 0;
        updatesCon.gridy = 4;
        updatesCon.gridwidth = 3;
        updatesLabel = new JLabel();
        pane.add(updatesLabel, updatesCon);

        // Close Button
        GridBagConstraints closeCon = new GridBagConstraints();
        closeCon.anchor = GridBagConstraints.LINE_END;
        closeCon.insets = new Insets(0, 0, 10, 0); // top, left, bottom, right
        closeCon.gridx = 4;
        closeCon.gridy = 4;
        closeButton = new JButton();
        closeButton.setText("Close");
        closeButton.addActionListener((new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // dispose() raises windowClosed, which disconnects and saves preferences.
                frame.dispose();
            }
        }));
        // Called once every widget it touches exists; the Close button is not among them.
        resetGUIState();
        pane.add(closeButton, closeCon);
    }

    /**
     * Keeps the most recent entry first: with items [a, b, c], adding b gives [b, a, c], and
     * adding d gives [d, a, b, c]. Only the first equal item is removed, and no size limit applies
     * here.
     */
    private static void addItemToCombo(JComboBox combo, String item) {
        for (int i = 0; i < combo.getItemCount(); ++i) {
            if (combo.getItemAt(i).equals(item)) {
                combo.removeItemAt(i);
                break;
            }
        }
        combo.insertItemAt(item, 0);
        combo.setSelectedIndex(0);
    }

    /**
     * Reads key_0 up to key_(numItems-1) and skips missing or empty values, so the combo can
     * receive fewer than numItems entries.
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
     * Writes at most min(numItems, item count) entries; with a single item only key_0 is written,
     * and older key_1 and key_2 values stay and return at the next start.
     */
    private void putItemsInPrefs(JComboBox combo, String key, int numItems) {
        for (int i = 0; i < numItems && i < combo.getItemCount(); i++) {
            prefs.put(key + "_" + i, (String)combo.getItemAt(i));
        }
    }

    /**
     * Resolves the name against the class's resources; a missing resource logs a warning and gives
     * an empty icon so the window still builds.
     */
    private ImageIcon loadIcon(String name) {
        URL iconURL = getClass().getResource(name);
        if (iconURL == null) {
            logger.warning("Error loading icon: " + name);
            return new ImageIcon();
        } else {
            return new ImageIcon(iconURL);
        }
    }

    /**
     * Shows a dialog and returns null when the map cannot be opened or parsed; onMessage copes
     * with a null map.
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
     * Icons load before the table is built, the window is shown before the log file is attached,
     * and the field map path is the first argument or "etc/rt_fields.xml".
     */
    private void createAndShowGUI(String[] args) {
        blankIcon = loadIcon("/resource/blank.gif");
        greenIcon = loadIcon("/resource/green.gif");
        greyIcon = loadIcon("/resource/grey.gif");
        frame = new JFrame("SwingBulk");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent we) {
                if (consumer != null) {
                    consumer.disconnect();
                }

                // save combo items
                putItemsInPrefs(enterpriseUriCombo, "ENT_URI", 3);
                putItemsInPrefs(workstationUriCombo, "WKS_URI", 3);
                putItemsInPrefs(keyCombo, "KEY", 3);

                // save selected tab index
                prefs.putInt("TAB", uriTabPane.getSelectedIndex());
            }
        });
        addComponentsToPane();
        frame.pack();
        frame.setSize(510, 800);
        frame.setVisible(true);

        try {
            // One handler writing "SwingBulk.log" in the working directory serves both this logger
            // and the "com.telsaren.rt" logger; records logged before this point are not in the
            // file.
            FileHandler fh = new FileHandler("SwingBulk.log");
            logger.addHandler(fh);
            Logger.getLogger("com.telsaren.rt").addHandler(fh);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error opening log file", e);
        }

        if (args.length > 0) {
            map = loadFieldMap(args[0]);
        } else {
            map = loadFieldMap("etc/rt_fields.xml");
        }
    }

    /**
     * A single shared Runnable that every onNotify call queues.
     */
    private final Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            // A notification queued before disconnect() runs after it, when dispatch throws
            // IllegalStateException: ignore it.
            try {
                consumer.dispatch();
            } catch (IllegalStateException e) {
            }
        }
    };

    public static void main(String[] args) {
        // The GUI is built on the Swing event thread, and the command-line arguments pass through
        // to field map loading.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                SwingBulk main = new SwingBulk();
                main.createAndShowGUI(args);
            }
        });
    }
}
