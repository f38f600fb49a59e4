package sample;

import com.telsaren.rt.ControlHandler;
import com.telsaren.rt.MessageHandler;
import com.telsaren.rt.NotifyHandler;
import com.telsaren.rt.RT_Consumer;
import com.telsaren.rt.RT_Consumer.BulkSubscription;
import com.telsaren.rt.RT_Consumer.Subscription;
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
import java.util.Iterator;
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

import sample.SwingBulkTable.SymbolCell;

/**
 * A Swing RT client that connects to an enterprise or workstation source,
 * optionally with OTP authentication, and shows single or bulk request
 * results (typed in or loaded from a file) in a table.
 */
public class SwingBulk implements MessageHandler, ControlHandler, NotifyHandler {

    private JButton connectButton;
    private JButton disconnectButton;
    private JButton requestButton;
    private JButton cancelButton;
    private JButton closeButton;
    private JButton loadFileButton;
    private JCheckBox otpCheck;
    private JComboBox<String> serviceCombo;
    private JComboBox<String> enterpriseUriCombo;
    private JComboBox<String> workstationUriCombo;
    private JTabbedPane uriTabPane;
    private JFrame frame;
    private JComboBox<String> keyCombo;
    private JFileChooser fileChooser = new JFileChooser();
    private JLabel statusLabel;
    private JLabel updatesLabel;
    private ImageIcon blankIcon;
    private ImageIcon greenIcon;
    private ImageIcon greyIcon;
    private SwingBulkTable msgTable;

    private RT_Consumer consumer;
    private RT_FieldMap map;
    private Subscription requestedSub = null;
    private HashMap<Subscription, Integer> subRows = null;
    private final Logger logger = Logger.getLogger("SwingBulk");
    private final Preferences prefs =
            Preferences.userNodeForPackage(this.getClass());
    private int numUpdates = 0;

    /**
     * One shared Runnable is reused for every notification so that onNotify allocates nothing per
     * event.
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

    /**
     * This may be called from a consumer thread; dispatch runs on the EDT so that every handler
     * callback that touches Swing components does so from one thread.
     */
    @Override
    public void onNotify() {
        // Run the consumer's dispatch on the EDT
        SwingUtilities.invokeLater(dispatchRunnable);
    }

    @Override
    public void onMessage(Subscription sub, RT_Message msg) {
        // Rows are keyed by subscription, so a message for a subscription not in the current
        // request's map has no row here and unboxing the missing entry to int fails.
        int row = subRows.get(sub);

        if(msg.isError()) {
            // An error closes the stream for this item only; the row is kept and marked "Invalid"
            // while any other rows of a bulk request keep updating.
            sub.cancel();
            msgTable.setRow(row, msg.getKey(), blankIcon, "Invalid");
            updatesLabel.setText("Stream Closed: " + msg.getErrorDescription());
        }
        else if(msg.isStale()) {
            updatesLabel.setText("Stream Stale: " + msg.getStaleReason());
        }
        else {
            // The label counts this message; numUpdates itself is incremented at the end of this
            // branch.
            updatesLabel.setText("Stream OK, NumUpdates: " + (numUpdates + 1));
            String mt ="", ask="", bid="";

            if(msg.isResponse()) {
                msgTable.setRow(row, msg.getKey(), blankIcon, "Pending");
            }

            statusLabel.setText("Key: " + msg.getKey() + "  NumFids: " +
                    msg.count() + "  PermID: " + msg.getPermissions());

            // Collect the message type, ask, and bid for the display
            for(Iterator it = msg.iterator(); it.hasNext(); ) {
                RT_FidField f = (RT_FidField) it.next();
                String fieldName;
                // Without a field map every field name is "{NOMAP}", so no message type, ask or
                // bid is ever picked out and only the row icon changes.
                if(map != null) {
                    fieldName = map.getFieldInfo(f.getFid()).getName();
                }
                else {
                    fieldName = "{NOMAP}";
                }

                if(fieldName.equals("MSG_TYPE")) {
                    mt = f.getValue();
                }
                else if(fieldName.equals("ASK_1")) {
                    ask = f.getValue();
                }
                else if(fieldName.equals("BID_1")) {
                    bid = f.getValue();
                }
            }

            // Update a symbol at a row
            SymbolCell oldCell = msgTable.getSymbolCellAt(row, 0);
            ImageIcon newIcon;
            // The icon flips between green and grey on every update, so a changing row blinks; it
            // is compared by identity with the shared greenIcon instance, not by image content.
            if(oldCell.icon == greenIcon) {
                newIcon = greyIcon;
            }
            else {
                newIcon = greenIcon;
            }
            msgTable.setRow(row, oldCell.symbol, newIcon, mt);

            // Update ask or bid cell if there are new values
            if(!ask.isEmpty()) {
                msgTable.setCell(row, 2, ask);
            }
            if(!bid.isEmpty()) {
                msgTable.setCell(row, 3, bid);
            }
            // Only good, non-stale messages are counted; error and stale messages leave the count
            // unchanged.
            numUpdates++;
        }
    }

    @Override
    public void onControl(boolean ok, RT_Message msg) {
        // CONNECTED arrives after an automatic reconnect; the service list is rebuilt here because
        // DISCONNECTED cleared it.
        if(msg.getKey().equals("CONNECTED")) {
            String services[] = consumer.getServices();
            for(int i=0; i < services.length; i++) {
                serviceCombo.addItem(services[i]);
            }
            loadFileButton.setEnabled(true);
            requestButton.setEnabled(true);
            statusLabel.setText("Connected to: " +
                (String) ((JComboBox) uriTabPane.getSelectedComponent()).
                getSelectedItem());
        }
        else if(msg.getKey().equals("DISCONNECTED")) {
            // The request and load buttons stay off until CONNECTED, but the consumer and any open
            // subscription are left alone, so the retry happens in the consumer.
            serviceCombo.removeAllItems();
            loadFileButton.setEnabled(false);
            requestButton.setEnabled(false);
            statusLabel.setText("Lost connection... Retrying");
        }
        else if(msg.getKey().equals("SERVICE_ENABLE")) {
            // Each field of a SERVICE_ENABLE or SERVICE_DISCONNECT message carries one service
            // name as its value, which is added to or removed from the combo.
            for(Iterator it = msg.iterator(); it.hasNext(); ) {
                RT_FidField f = (RT_FidField) it.next();
                serviceCombo.addItem(f.getValue());
            }
        }
        else if(msg.getKey().equals("SERVICE_DISCONNECT")) {
            for(Iterator it = msg.iterator(); it.hasNext(); ) {
                RT_FidField f = (RT_FidField) it.next();
                serviceCombo.removeItem(f.getValue());
            }
        }
    }

    /**
     * Connects to the URI selected in the source tab pane
     */
    private void connect() {
        // The selected tab's component is always one of the two URI combos, so the cast holds; a
        // null selection becomes "" so that the parsing below does not fail.
        String uri = (String) ((JComboBox) uriTabPane.getSelectedComponent()).
                getSelectedItem();
        if(uri == null) uri = "";

        try {
            if(uriTabPane.getSelectedComponent() == enterpriseUriCombo) {

                if(otpCheck.isSelected()) {
                    // Pop-up notice and file chooser
                    JOptionPane.showMessageDialog(frame, "Please select a " +
                         "file named <keyId>.data and containing " +
                         "<your_key> on the first line and <your_counter> " +
                         "in decimal format on the second.",
                         "Select Key/Counter File", JOptionPane.INFORMATION_MESSAGE);
                    JFileChooser c = new JFileChooser();
                    FileNameExtensionFilter filter = new FileNameExtensionFilter(
                        "Data Files (*.data)", "data");
                    c.setFileFilter(filter);
                    c.setCurrentDirectory(new File(System.getProperty("user.dir")));
                    int ret = c.showOpenDialog(frame);
                    if(ret != JFileChooser.APPROVE_OPTION) return;
                    String fileStr = c.getSelectedFile().getAbsolutePath();

                    // Figure out keyId and keyDir
                    String keyDir = "";
                    String keyId = "";
                    // The path is split at the last separator. For example,
                    // C:\keys\abc.data gives keyDir C:\keys and keyId abc.
                    int sepIndex = fileStr.lastIndexOf(File.separator);
                    if(sepIndex != -1) {
                        keyDir = fileStr.substring(0, sepIndex);
                        keyId = fileStr.substring(sepIndex + 1);
                    }
                    else keyId = fileStr;
                    sepIndex = keyId.lastIndexOf(".");
                    if(sepIndex != -1) keyId = keyId.substring(0, sepIndex);

                    // Parse Credentials
                    String user = "";
                    String host = "";
                    // An enterprise URI has the form user@host, and anything after a ":" in the
                    // user part is dropped. For example, joe-1:pw@h1 gives user joe-1 and host h1.
                    sepIndex = uri.indexOf("@");
                    if(sepIndex != -1) {
                        user = uri.substring(0, sepIndex);
                        host = uri.substring(sepIndex + 1);
                    }
                    sepIndex = user.indexOf(":");
                    if(sepIndex != -1) user = user.substring(0, sepIndex);

                    if(host.isEmpty() || user.isEmpty()) {
                        JOptionPane.showMessageDialog(frame, "Host or user " +
                            "cannot be discerned. Ensure connection uri is " +
                            "in the form <user>-<serial>@<host>", "Error",
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    if(keyId.isEmpty()) {
                        JOptionPane.showMessageDialog(frame, "Error " +
                            "determining keyId from file. Ensure key/counter " +
                            "file is named <keyId>.data", "Error", 
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    consumer = new RT_Consumer(host, user, keyId, null, 
                            null, keyDir, false);
                } 
                else {
                    consumer = new RT_Consumer(uri);
                }
            }
            else {
                String host, port="";

                // A workstation URI of "host" or "host:port" is split at the first colon; with no
                // colon the port stays "", and what that means is left to newWorkstationInstance.
                int sepIndex = uri.indexOf(':');
                if(sepIndex == -1) {
                    host = uri;
                }
                else {
                    host = uri.substring(0, sepIndex);
                    port = uri.substring(sepIndex + 1);
                }
                consumer = RT_Consumer.newWorkstationInstance(host, port);
            }
            // The handlers are set before connect() so that no notification or control message
            // raised during connection is lost.
            consumer.setNotifyHandler(this);
            consumer.setControlHandler(this);
            logger.info("Connecting to " + consumer.getConnectionInfo());
            consumer.connect();
        }
        catch(UnknownHostException e) {
            String err;
            if(uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
                err = "Error resolving host from the connection string.";
            }
            else {
                err = "No running workstation detected.";
            }
            JOptionPane.showMessageDialog(frame, err, "Error", 
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        catch(IOException e) {
            logger.severe("Error connecting to DataFeed server: " + e.getMessage());
            JOptionPane.showMessageDialog(frame, "Error connecting:\n" + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        catch(LoginException ex) {
            JOptionPane.showMessageDialog(frame,
                    "Incorrect username or password.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // If we are connected, let's save the uri to the combo box
        addItemToCombo((JComboBox) uriTabPane.getSelectedComponent(), uri);
        uriTabPane.getSelectedComponent().setEnabled(false);
        // Tab indexes are only 0 or 1, so this disables the other tab and the source cannot be
        // switched while connected.
        uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1: 0, false);

        String services[] = consumer.getServices();
        for(String s : services) {
            serviceCombo.addItem(s);
        }

        // Read Prefs for Service to default to
        serviceCombo.setSelectedItem(prefs.get("SERVICE", ""));

        //Enabled desired buttons and GUI elements
        connectButton.setEnabled(false);
        disconnectButton.setEnabled(true);
        loadFileButton.setEnabled(true);
        requestButton.setEnabled(true);
        frame.getRootPane().setDefaultButton(requestButton);
        statusLabel.setText("Connected to: " + uri);
    }

    /**
     * Disconnects the consumer and resets state
     */
    private void disconnect() {
        // disconnect is reachable only while the disconnect button is enabled, which happens after
        // connect() sets consumer, so consumer is not null here.
        consumer.disconnect();
        resetGUIState();
        // The subscription is dropped without cancel(); it is presumed to end with the connection.
        requestedSub = null;
        numUpdates = 0;
    }

    /**
     * Prompts the user for a file to use for a batch request.
     */
    private void loadFile() {
        if(fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            Path path = file.toPath();
            try {
                // Each line becomes one item and every line gets a trailing comma, so the list
                // passed on has the form "A,B,C,"; blank lines give empty entries.
                List<String> lines = Files.readAllLines(path, StandardCharsets.US_ASCII);
                StringBuilder b = new StringBuilder();
                for(String s : lines) {
                    b.append(s);
                    b.append(',');
                }
                request(b.toString());
            }
            catch(IOException e) {
                JOptionPane.showMessageDialog(frame, "Error loading file "
                    + file.toString() + ": " + e.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Sends a request for the given item list
     * 
     * @param items The item(s) to request
     */
    private void request(String items) {
        // Only one subscription is open at a time, so any earlier one is cancelled before the
        // table and row map are replaced.
        cancel();

        String service = (String) serviceCombo.getSelectedItem();
        // A null service, when the combo is empty, is not saved and becomes "", for which the
        // consumer uses its default service.
        if(service != null) prefs.put("SERVICE", service);
        else service = "";
        RT_Request request = new RT_Request(service, items);

        requestedSub = consumer.request(request, this);
        // The row map is built after consumer.request returns; every handler runs on the EDT
        // through dispatch, so no message is handled before the map is filled.
        subRows = new HashMap<Subscription, Integer>();
        msgTable.setRowCount(0); // no row keeps the previous request's cells

        // A list request returns a BulkSubscription whose subscriptions line up with table rows by
        // position; for a duplicate subscription only its first row is used.
        if(request.isExtendedRequest()) {
            BulkSubscription reqs =
                    (BulkSubscription) requestedSub;
            List<Subscription> list = reqs.getSubscriptions(); 
            msgTable.setRowCount(list.size());
            int i = 0;
            for(Subscription s : list) {
                if(subRows.get(s) == null) {
                    subRows.put(s, i);
                }
                i++;
            }
        }
        else {
            msgTable.setRowCount(1);
            subRows.put(requestedSub, 0);
        }

        // Enable/disable buttons, status
        requestButton.setEnabled(false);
        loadFileButton.setEnabled(false);
        cancelButton.setEnabled(true);

        statusLabel.setText("Request sent for " + service + "::" + items);
    }

    /**
     * Cancels the requested subscription
     */
    private void cancel() {
        if(requestedSub != null) {
            requestedSub.cancel();
            requestedSub = null;
            // Enable/disable buttons, status, & updates
            requestButton.setEnabled(true);
            loadFileButton.setEnabled(true);
            cancelButton.setEnabled(false);
            // Resetting the count here keeps a new request from carrying on the previous request's
            // update total.
            numUpdates = 0;
            statusLabel.setText("Cancelled subscription");
            updatesLabel.setText("NumUpdates: 0");
        }
    }

    /**
     * Resets the state of the GUI elements.
     */
    private void resetGUIState() {
        serviceCombo.removeAllItems();

        // Enable/disable buttons, status, fields
        uriTabPane.getSelectedComponent().setEnabled(true);
        uriTabPane.setEnabled(true);
        // This re-enables the tab that connect() disabled; the index picks the tab that is not
        // currently selected.
        uriTabPane.setEnabledAt(uriTabPane.getSelectedIndex() == 0 ? 1: 0, true);
        connectButton.setEnabled(true);
        disconnectButton.setEnabled(false);
        loadFileButton.setEnabled(false);
        requestButton.setEnabled(false);
        cancelButton.setEnabled(false);
        statusLabel.setText("Disconnected");
        updatesLabel.setText("NumUpdates: 0");
    }

    /**
     * Adds the GUI elements to the window
     */
    private void addComponentsToPane() {
        Container contentPane = frame.getContentPane();
        ((JComponent) contentPane).setBorder(
                BorderFactory.createEmptyBorder(0, 10, 10, 10));

        // Use a GridBagLayout
        contentPane.setLayout(new GridBagLayout());
        GridBagConstraints c;

        // Configure Enterprise URI JComboBox, filled from preferences
        enterpriseUriCombo = new JComboBox<String>();
        enterpriseUriCombo.setPreferredSize(new Dimension(225,25));
        enterpriseUriCombo.setMinimumSize(new Dimension(225,25));
        enterpriseUriCombo.setEditable(true);
        getItemsFromPrefs(enterpriseUriCombo, "ENT_URI", 3);

        // Configure Workstation URI JComboBox, filled from preferences
        workstationUriCombo = new JComboBox<String>();
        workstationUriCombo.setEditable(true);
        getItemsFromPrefs(workstationUriCombo, "WKS_URI", 3);

        // Configure JTabbedPane which will contain URI Combo Boxes
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.weightx = 0.08;
        c.insets = new Insets(0, 0, 5, 0);
        uriTabPane = new JTabbedPane();
        uriTabPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        uriTabPane.addTab("Enterprise", enterpriseUriCombo);
        uriTabPane.addTab("Workstation", workstationUriCombo);
        // A stored TAB index outside 0 or 1 would make setSelectedIndex throw at start-up.
        uriTabPane.setSelectedIndex(prefs.getInt("TAB", 0));
        // OTP applies only to enterprise connections, so leaving the enterprise tab also clears
        // the checkbox, and connect() never sees it set for a workstation.
        uriTabPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if(uriTabPane.getSelectedComponent() == enterpriseUriCombo) {
                    otpCheck.setEnabled(true);
                }
                else {
                    otpCheck.setEnabled(false);
                    otpCheck.setSelected(false);
                }
            }
        });
        contentPane.add(uriTabPane, c);

        // Add service combo
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 1;
        serviceCombo = new JComboBox<String>();
        contentPane.add(serviceCombo, c);

        // Add key combo
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 2;
        c.insets = new Insets(0,5,0,0);
        keyCombo = new JComboBox<String>();
        keyCombo.setEditable(true);
        getItemsFromPrefs(keyCombo, "KEY", 3);
        contentPane.add(keyCombo, c);

        // Add connect button
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_END;
        c.gridx = 3;
        c.gridy = 0;
        c.weightx = 0.1;
        c.insets = new Insets(15,20,0,0);
        connectButton = new JButton();
        connectButton.setText("Connect");
        connectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                connect();
            }
        });
        // Enter triggers Connect until a connection is made; connect() then moves the default
        // button to Request.
        frame.getRootPane().setDefaultButton(connectButton);
        contentPane.add(connectButton, c);

        // Add disconnect button
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.gridx = 4;
        c.gridy = 0;
        c.weightx = 0.5;
        c.insets = new Insets(15,15,0,0);
        disconnectButton = new JButton();
        disconnectButton.setText("Disconnect");
        disconnectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                disconnect();
            }
        });
        contentPane.add(disconnectButton, c);

        // Add load file button
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_END;
        c.gridx = 3;
        c.gridy = 2;
        c.insets = new Insets(7,20,0,0);
        loadFileButton = new JButton();
        loadFileButton.setText("Load File");
        loadFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                loadFile();
            }
        });
        contentPane.add(loadFileButton, c);

        // Add request button
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_END;
        c.gridx = 3;
        c.gridy = 1;
        c.insets = new Insets(0,20,0,0);
        requestButton = new JButton();
        requestButton.setText("Request");
        requestButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // A key that is typed in but not yet committed may still be a null selection,
                // which is treated as "" and is also saved to history.
                String keyStr = (String) keyCombo.getSelectedItem();
                if(keyStr == null) keyStr = "";
                addItemToCombo(keyCombo, keyStr);
                request(keyStr);
            }
        });
        contentPane.add(requestButton, c);

        // Add cancel button
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.gridx = 4;
        c.gridy = 1;
        c.ipadx = 25;
        c.insets = new Insets(0,15,0,0);
        cancelButton = new JButton();
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancel();
            }
        });
        contentPane.add(cancelButton, c);

        // Add otp checkbox
        c = new GridBagConstraints();
        c.insets = new Insets(10,10,0,0);
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 4;
        c.gridy = 2;
        otpCheck = new JCheckBox("Authenticate with OTP", false);
        otpCheck.setToolTipText("check for OTP authentication");
        contentPane.add(otpCheck, c);

        // Add the Table of responses
        msgTable = new SwingBulkTable();
        JScrollPane scrollPane = new JScrollPane(msgTable);
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 3;
        c.ipady = 180;
        c.gridwidth = 5;
        c.weightx = 0.1;
        c.weighty = 0.1;
        c.insets = new Insets(10,0,0,0);
        contentPane.add(scrollPane, c);

        // Add status label
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 5;
        statusLabel = new JLabel();
        contentPane.add(statusLabel, c);

        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 3;
        updatesLabel = new JLabel();
        contentPane.add(updatesLabel, c);

        // Add close button
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_END;
        c.insets = new Insets(0,0,10,0);
        c.gridx = 4;
        c.gridy = 4;
        closeButton = new JButton();
        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                frame.dispose();
            }
        });
        // Reset the GUI state to the disconnected state
        resetGUIState();
        contentPane.add(closeButton, c);
    }

    /**
     * Add the given <tt>item</tt> to the top of the <tt>combobox</tt>.
     *
     * @param combo JComboBox to add item to
     * @param item Item to add
     */
    private static void addItemToCombo(JComboBox combo, String item) {
        // Make sure combo doesn't already have this item
        for(int i=0; i < combo.getItemCount(); i++) {
            // Only the first match is removed, so the combo never holds the item twice and it ends
            // up at the top as the most recent entry.
            if(combo.getItemAt(i).equals(item)) {
                combo.removeItemAt(i);
                break;
            }
        }
        combo.insertItemAt(item, 0);
        combo.setSelectedIndex(0);
    }

    /**
     * Get items from preferences using the given <tt>key</tt>.
     * It tries to load <tt>count</tt> number of previous items.
     * All items are stored using <tt>key</tt> + "_" followed by the
     * item number. So, if <tt>key</tt> is "URI" and <tt>count</tt>
     * is "5", this method tries to retrieve preferences "URI_0" to
     * "URI_4".
     *
     * @param combo Combo Box to fill in with items
     * @param key Key used to store the items stored.
     * @param count Number of items to retrieve from preferences
     */
    private void getItemsFromPrefs(JComboBox combo, String key, int count) {
        for(int i=0; i < count; i++) {
            // Empty or missing entries are skipped, so the combo may hold fewer than count items;
            // the saved order is kept, with most recent first.
            if(!prefs.get(key + "_" + i, "").isEmpty()) {
                combo.addItem(prefs.get(key + "_" + i, ""));
            }
        }
    }

    /**
     * Save items to the preferences. It attempts to save
     * <tt>count</tt> number of items using <tt>key</tt>
     * as the base name in the preferences. Items are saved by
     * using <tt>key</tt> + "_" followed by the index of the 
     * item. For example, if <tt>key</tt> is "URI" and 
     * <tt>count</tt> is "5", then this method will store
     * the items as "URI_0" to "URI_4".
     *
     * @param combo Combo Box to get the items from
     * @param key Key to store the items as
     * @param count Number of items to store in the preferences
     */
    private void putItemsInPrefs(JComboBox<String> combo, String key,
    int count) {
        // Only the first count entries are saved; when the combo holds fewer, older keys beyond
        // that keep their earlier values.
        for(int i=0; i < count && i < combo.getItemCount(); i++) {
            prefs.put(key + "_" + i, combo.getItemAt(i));
        }
    }

    /**
     * Handles the loading of an ImageIcon from the resource
     * path stored in the class.
     *
     * @param path The path of the ImageIcon
     * @return ImageIcon 
     */
    private ImageIcon loadIcon(String path) {
        URL imgURL = getClass().getResource(path);
        if(imgURL == null) {
            logger.warning("Error loading icon: " + path);
            // A missing resource gives an empty icon, not null, so the identity checks and setRow
            // calls still work.
            return new ImageIcon();
        }
        return new ImageIcon(imgURL);
    }

    /**
     * Attempts to load an RT_FieldMap from the given path.
     *
     * @param path Path to the field map file
     * @return RT_FieldMap or null if unsuccessful
     */
    private RT_FieldMap loadFieldMap(String path) {
        try {
            // Returning null on failure is allowed; onMessage then uses "{NOMAP}" names.
            return new RT_FieldMap(path);
        }
        catch(SAXException ex) {
            logger.log(Level.WARNING, "Error parsing field map", ex);
            JOptionPane.showMessageDialog(frame, "Error parsing field map " + 
                    "file: " + path);
        }
        catch(IOException ex) {
            logger.log(Level.WARNING, "Error opening field map", ex);
            JOptionPane.showMessageDialog(frame, "Error opening field map " + 
                    "file: " + path);
        }
        return null;
    }

    /** 
     * Creates and displays the GUI 
     *
     * @param args Command line argument provided in main.
     */
    private void createAndShowGUI(String[] args) { 
        blankIcon = loadIcon("/resource/blank.gif"); 
        greenIcon = loadIcon("/resource/green.gif"); 
        greyIcon = loadIcon("/resource/grey.gif");

        // Set up Frame. 
        frame = new JFrame("SwingBulk"); 
        // DISPOSE_ON_CLOSE, or Close calling dispose, fires windowClosed, which saves history and
        // the selected tab once, whichever way the window is closed.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        frame.addWindowListener(new WindowAdapter() { 
            @Override 
            public void windowClosed(WindowEvent e) { 
                if(consumer != null) consumer.disconnect(); 

                // Save Preferences 
                putItemsInPrefs(enterpriseUriCombo, "ENT_URI", 3);
                putItemsInPrefs(workstationUriCombo, "WKS_URI", 3);
                putItemsInPrefs(keyCombo, "KEY", 3); 
                prefs.putInt("TAB", uriTabPane.getSelectedIndex()); 
            }});

        // Add content to the window. 
        addComponentsToPane(); 

        // Display the window. 
        frame.pack(); 
        // setSize after pack overrides the size pack computed, with a fixed 510x800 window.
        frame.setSize(510, 800); 
        frame.setVisible(true); 

        try {
            FileHandler handler = new FileHandler("SwingBulk.log");
            logger.addHandler(handler);
            // The shared handler also catches the library's log records in SwingBulk.log.
            Logger.getLogger("com.telsaren.rt").addHandler(handler);
        }
        catch(IOException ex) {
            logger.log(Level.WARNING, "Error opening log file", ex);
        }

        // The first argument, if given, is the field map path; otherwise a relative path is used,
        // resolved against the working directory.
        if(args.length > 0) {
            map = loadFieldMap(args[0]);
        }
        else {
            map = loadFieldMap("etc/rt_fields.xml");
        }
    }

    public static void main(String[] args) { 
        // All Swing setup is done on the EDT.
        SwingUtilities.invokeLater(new Runnable() { 
            @Override
            public void run() { 
                (new SwingBulk()).createAndShowGUI(args); 
            }}); 
    } 
}
