/*
 * Opens a CAN adapter to show its version and serial number, and can share the opened port with
 * TCP clients. Scan refills the port list from CandapterPort.getPorts, and Connect opens the
 * chosen port and queries it. Serve needs a connected port and runs a CandapterServer on its own
 * thread. No polling or read timer is started in this window.
 */
package diagnostic;

import canbus.CandapterPort;
import canbus.CandapterServer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main window of the diagnostic: the adapter itself, and sharing it over TCP.
 */
public class DiagnosticView extends FrameView {

    private CandapterPort candapterPort;
    /**
     * Kept so that Serve can name the port in its status, since the port text is local to the
     * Connect listener.
     */
    private String connectedPort;
    private JComboBox<String> portList = new JComboBox<String>();
    private JLabel versionLabel = new JLabel("Version: -");
    private JLabel serialLabel = new JLabel("Serial number: -");
    private JLabel statusLabel = new JLabel("Not connected");

    public DiagnosticView(SingleFrameApplication app) {
        super(app);

        portList.setEditable(true);
        // Fills the list once at startup. Unlike the other views, no DEBUG entry is added.
        scanPorts();

        JButton scanButton = new JButton("Scan");
        scanButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scanPorts();
            }
        });

        JButton connectButton = new JButton("Connect");
        connectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String port = (String) portList.getEditor().getItem();
                CandapterPort newPort = new CandapterPort();
                if (newPort.openCanbus(port)) {
                    candapterPort = newPort;
                    connectedPort = port;
                    // Version and serial number are queried right after opening, before anything
                    // else uses the port.
                    versionLabel.setText("Version: " + candapterPort.getVersionNumber());
                    serialLabel.setText("Serial number: " + candapterPort.getSerialNumber());
                    statusLabel.setText("Connected to " + port);
                } else {
                    statusLabel.setText("Could not open port " + port);
                }
            }
        });

        // Final so that its own listener can disable it.
        final JButton serveButton = new JButton("Serve");
        serveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (candapterPort == null) {
                    statusLabel.setText("Connect to a port first");
                    return;
                }
                // Runs the server on a new thread so the event thread is not blocked; the server
                // gets this window's open port.
                new Thread(new CandapterServer(candapterPort)).start();
                // Disabled so that this window starts a server at most once.
                serveButton.setEnabled(false);
                statusLabel.setText("Serving " + connectedPort + " on TCP port 1665");
            }
        });

        JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        portPanel.add(new JLabel("Port"));
        portPanel.add(portList);
        portPanel.add(scanButton);
        portPanel.add(connectButton);
        portPanel.add(serveButton);

        JPanel infoPanel = new JPanel(new GridLayout(3, 1));
        infoPanel.add(versionLabel);
        infoPanel.add(serialLabel);
        infoPanel.add(statusLabel);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(portPanel, BorderLayout.NORTH);
        mainPanel.add(infoPanel, BorderLayout.CENTER);
        setComponent(mainPanel);
    }

    private void scanPorts() {
        // Cleared first so that repeated scans do not duplicate entries.
        portList.removeAllItems();
        for (String port : CandapterPort.getPorts()) {
            portList.addItem(port);
        }
    }
}
