/*
 * Shows a CAN adapter's traffic as a running text log and sends single messages typed in hex.
 * Connect opens a CandapterPort, starts its polling and starts a 100 ms Swing timer that drains
 * messages into the log. Disconnect stops the timer before closing and clearing the port. Send
 * parses the ID and data fields into a CanbusMessage and writes it to the open port. Received and
 * sent messages are both formatted by describe and appended through log.
 */
package console;

import canbus.CanbusMessage;
import canbus.CandapterPort;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main window of the console: the bus as a running log, and a line to send a message.
 */
public class ConsoleView extends FrameView {

    /**
     * Null while disconnected. Send checks it, and the timer reads it on every tick.
     */
    private CandapterPort candapterPort;
    private JComboBox<String> portList;
    private JTextArea logArea = new JTextArea(25, 60);
    private JTextField idField = new JTextField(8);
    private JTextField dataField = new JTextField(16);
    private JCheckBox extendedBox = new JCheckBox("Extended");
    private Timer readTimer;

    public ConsoleView(SingleFrameApplication app) {
        super(app);

        Vector<String> ports = CandapterPort.getPorts();
        // DEBUG is offered after the detected ports, and the editable box also accepts a typed
        // port.
        ports.add("DEBUG");
        portList = new JComboBox<String>(ports);
        portList.setEditable(true);
        // Read-only, so the log grows only through log().
        logArea.setEditable(false);

        JButton connectButton = new JButton("Connect");
        connectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String port = (String) portList.getEditor().getItem();
                CandapterPort newPort = new CandapterPort();
                if (newPort.openCanbus(port)) {
                    // No bitrate or timestamp setting is sent here. The port is assigned before
                    // the timer starts because each tick reads it.
                    candapterPort = newPort;
                    candapterPort.startPolling();
                    readTimer.start();
                    log("Connected to " + port);
                } else {
                    log("Could not open port " + port);
                }
            }
        });

        JButton disconnectButton = new JButton("Disconnect");
        disconnectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (candapterPort != null) {
                    // Stopped before the port is cleared; a later tick would otherwise call
                    // readMessage on null.
                    readTimer.stop();
                    candapterPort.closeCanbus();
                    candapterPort = null;
                    log("Disconnected");
                }
            }
        });

        JButton sendButton = new JButton("Send");
        sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (candapterPort == null) {
                    log("Not connected");
                    return;
                }
                String data = dataField.getText().trim();
                try {
                    // An empty data field is sent into the same catch as bad input, so it gets the
                    // same message.
                    if (data.length() == 0) {
                        throw new NumberFormatException("no data");
                    }
                    // The ID is parsed as hex, e.g. "123" gives 0x123. The length is half the
                    // number of data characters: "1122AABB" gives 4, and an odd count such as
                    // "ABC" is rounded down to 1.
                    CanbusMessage message = new CanbusMessage(Integer.parseInt(idField.getText().trim(), 16),
                            data.length() / 2, data, extendedBox.isSelected());
                    candapterPort.writeMessage(message);
                    log("Sent " + describe(message));
                } catch (NumberFormatException exception) {
                    log("Invalid message: ID and data must be hex, e.g. 123 and 1122AABB");
                }
            }
        });

        readTimer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CanbusMessage message = candapterPort.readMessage();
                while (message != null) {
                    String line = describe(message);
                    // -1 means the message carries no timestamp, as for a replayed frame without
                    // one; otherwise the timestamp is appended after the data.
                    if (message.getTimestamp() != -1) {
                        line = line + " " + message.getTimestamp();
                    }
                    log(line);
                    message = candapterPort.readMessage();
                }
            }
        });

        JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        portPanel.add(new JLabel("Port"));
        portPanel.add(portList);
        portPanel.add(connectButton);
        portPanel.add(disconnectButton);

        JPanel sendPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sendPanel.add(new JLabel("ID"));
        sendPanel.add(idField);
        sendPanel.add(new JLabel("Data"));
        sendPanel.add(dataField);
        sendPanel.add(extendedBox);
        sendPanel.add(sendButton);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(portPanel, BorderLayout.NORTH);
        mainPanel.add(new JScrollPane(logArea), BorderLayout.CENTER);
        mainPanel.add(sendPanel, BorderLayout.SOUTH);
        setComponent(mainPanel);
    }

    /**
     * Joins ID, length and data in hex with spaces, e.g. a standard 0x123 frame with data AABB
     * becomes "123 2 AABB".
     */
    private String describe(CanbusMessage message) {
        return message.getStrId() + " " + message.getLength() + " " + message.getStrAt(0, message.getLength());
    }

    private void log(String line) {
        // Each call adds exactly one line to the end of the log.
        logArea.append(line + "\n");
    }
}
