/*
 * Owned chart window that holds a single DnDableTabbedPane. It closes with DISPOSE_ON_CLOSE, and
 * disposing it also disposes the pane.
 */
package org.quatavex.marimite.viewer.dnd;

import java.awt.Window;

import javax.swing.JDialog;

import org.quatavex.marimite.viewer.MessageResource;
import org.quatavex.marimite.viewer.pref.WindowLocator;

/**
 * A window of chart tabs, owned by the main window.
 */
public class DnDableTabDialog extends JDialog {
    /**
     * The pane receives this dialog, which SectionChart reaches through getRootWindow to close the
     * window after its last tab.
     */
    private final DnDableTabbedPane tabbedPane = new DnDableTabbedPane(this);

    public DnDableTabDialog(Window owner, String name) {
        super(owner, MessageResource.TitleBar.getDnDableTabDialog());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(tabbedPane);
        new WindowLocator(name, this);
    }

    public DnDableTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    @Override
    public void dispose() {
        // The pane is disposed before the window, so it can release what it holds while the window
        // still exists.
        tabbedPane.dispose();
        super.dispose();
    }
}
