/*
 * Entry point of the viewer. It stores the server address, JNDI name and MBean domain from the
 * arguments in static fields, which Updater reads when it connects. It then registers the chart
 * Updater as the generator for every tabbed pane and opens the RootFrame on the event thread.
 */
package org.quatavex.marimite.viewer;

import java.awt.EventQueue;

import org.quatavex.marimite.viewer.chart.Updater;
import org.quatavex.marimite.viewer.dnd.DnDableTabbedPane;

/**
 * Starts the viewer: Main &lt;host:port&gt; &lt;JNDIName&gt; &lt;MBeanDomainName&gt;
 */
public class Main {
    private static String serverAddress;
    private static String jndiName;
    private static String jmxDomainName;

    public static void main(String[] args) {
        // Fewer than three arguments exit with status 1. Any extra arguments are ignored.
        if (args.length < 3) {
            System.err.println("usage: Main <host:port> <JNDIName> <MBeanDomainName>");
            System.exit(1);
        }
        serverAddress = args[0];
        jndiName = args[1];
        jmxDomainName = args[2];

        // Called before any window exists, so every tabbed pane created afterwards gets its own
        // Updater.
        DnDableTabbedPane.init(Updater.GENERATOR);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new RootFrame().setVisible(true);
            }
        });
    }

    public static String getServerAddress() {
        return serverAddress;
    }

    public static String getJndiName() {
        return jndiName;
    }

    public static String getJmxDomainName() {
        return jmxDomainName;
    }
}
