/*
 * Shows CAN traffic as a table with one row per ID, read either from an adapter opened with
 * Connect or from a file replayed with Open file. startReading stores the open CandapterPort,
 * starts its polling and then starts a 100 ms Swing timer. Each timer tick drains all waiting
 * messages into CanbusEntries, which is the model behind the JTable. Disconnect stops the timer
 * before it closes and clears the port, because each tick dereferences candapterPort. The Count,
 * Binary and Timestamp boxes are read again for every message. Binary also converts the rows
 * already shown as soon as it is toggled.
 */
package analyzer;

import canbus.CanbusMessage;
import canbus.CandapterPort;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main window of the analyzer: one table row per CAN ID.
 */
public class AnalyzerView extends FrameView {

    // in the order setBaudrate(0..8) takes them
    public static final String[] BITRATES = {"10k", "20k", "50k", "100k", "125k", "250k", "500k", "800k", "1M"};

    /**
     * Set only by startReading and cleared by Disconnect. Null means nothing is being read, and
     * the timer reads it on every tick.
     */
    private CandapterPort candapterPort;
    /**
     * Table model behind the JTable. Every received message goes through updateEntry, while Binary
     * and Clear marks act on rows already present.
     */
    private CanbusEntries canbusEntries = new CanbusEntries();
    private JComboBox<String> portList;
    /**
     * Connect passes the selected index, not the label, to setBaudrate, so the order of BITRATES
     * must match what setBaudrate expects.
     */
    private JComboBox<String> bitrateList = new JComboBox<String>(BITRATES);
    private JCheckBox timestampBox = new JCheckBox("Timestamp");
    private JCheckBox countBox = new JCheckBox("Count");
    private JCheckBox binaryBox = new JCheckBox("Binary");
    private JLabel statusLabel = new JLabel("Not connected");
    private Timer readTimer;

    public AnalyzerView(SingleFrameApplication app) {
        super(app);

        // DEBUG is appended after the detected ports. The box is made editable so that a port
        // missing from the list can be typed in.
        Vector<String> ports = CandapterPort.getPorts();
        ports.add("DEBUG");
        portList = new JComboBox<String>(ports);
        portList.setEditable(true);
        // Index 6 preselects 500k.
        bitrateList.setSelectedIndex(6);

        JButton connectButton = new JButton("Connect");
        connectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reads the editor rather than the selected item, so typed text is used too.
                String port = (String) portList.getEditor().getItem();
                CandapterPort newPort = new CandapterPort();
                if (newPort.openCanbus(port)) {
                    // The bitrate and the adapter's timestamp setting are sent only here, once the
                    // port has opened, so later changes apply at the next Connect. A replayed file
                    // gets neither.
                    newPort.setBaudrate(bitrateList.getSelectedIndex());
                    newPort.setTimestamp(timestampBox.isSelected());
                    startReading(newPort, "Connected to " + port);
                } else {
                    statusLabel.setText("Could not open port " + port);
                }
            }
        });

        JButton disconnectButton = new JButton("Disconnect");
        disconnectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (candapterPort != null) {
                    // The timer is stopped first; a tick after candapterPort is set to null would
                    // throw on readMessage.
                    readTimer.stop();
                    candapterPort.closeCanbus();
                    candapterPort = null;
                    statusLabel.setText("Disconnected");
                }
            }
        });

        JButton openButton = new JButton("Open file...");
        openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(".");
                if (chooser.showOpenDialog(getFrame()) == JFileChooser.APPROVE_OPTION) {
                    String path = chooser.getSelectedFile().getPath();
                    CandapterPort newPort = new CandapterPort();
                    if (newPort.openFile(path)) {
                        startReading(newPort, "Reading " + path);
                    } else {
                        statusLabel.setText("Could not open file " + path);
                    }
                }
            }
        });

        binaryBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Rewrites the bytes of rows already in the table. Later messages get the same
                // format through the binary flag passed to updateEntry.
                canbusEntries.convertEntries(binaryBox.isSelected());
            }
        });

        JButton clearButton = new JButton("Clear marks");
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clears the marks on changed bytes, e.g. a byte shown as " CC " goes back to
                // "CC".
                canbusEntries.markEntries();
            }
        });

        // Fires every 100 ms on the Swing event thread and reads until readMessage returns null,
        // so one tick drains everything buffered since the last one. With Count unticked, a row's
        // count is reset to 0 on its next update.
        readTimer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CanbusMessage message = candapterPort.readMessage();
                while (message != null) {
                    canbusEntries.updateEntry(message, countBox.isSelected(), binaryBox.isSelected(), timestampBox.isSelected());
                    message = candapterPort.readMessage();
                }
            }
        });

        JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        portPanel.add(new JLabel("Port"));
        portPanel.add(portList);
        portPanel.add(new JLabel("Bitrate"));
        portPanel.add(bitrateList);
        portPanel.add(connectButton);
        portPanel.add(disconnectButton);
        portPanel.add(openButton);

        JPanel viewPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        viewPanel.add(timestampBox);
        viewPanel.add(countBox);
        viewPanel.add(binaryBox);
        viewPanel.add(clearButton);

        JPanel controlPanel = new JPanel(new GridLayout(2, 1));
        controlPanel.add(portPanel);
        controlPanel.add(viewPanel);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(controlPanel, BorderLayout.NORTH);
        // JTable takes CanbusEntries as its model, so the rows follow what updateEntry changes.
        mainPanel.add(new JScrollPane(new JTable(canbusEntries)), BorderLayout.CENTER);
        mainPanel.add(statusLabel, BorderLayout.SOUTH);
        setComponent(mainPanel);
    }

    /**
     * Assigns the port before starting the timer, because the first tick reads candapterPort.
     * Polling is started before the timer so the timer has messages to drain.
     */
    private void startReading(CandapterPort newPort, String status) {
        candapterPort = newPort;
        candapterPort.startPolling();
        readTimer.start();
        statusLabel.setText(status);
    }
}
