package org.quatavex.marimite.viewer.dnd;

import java.awt.Component;
import java.awt.Window;
import java.util.List;
import java.util.UUID;

/**
 * Opens panes as the tabs of a new DnDableTabDialog, each titled with the pane's name.
 */
public class PanePacker {
    /**
     * Set while the program ends, so that no window opens any more.
     */
    private static boolean SUSPENDED = false;

    public static void pack(Window owner, List<? extends Component> panes) {
        if (SUSPENDED || panes.isEmpty()) {
            return;
        }
        DnDableTabDialog dialog = new DnDableTabDialog(owner, UUID.randomUUID().toString());
        for (Component pane : panes) {
            dialog.getTabbedPane().addTab(pane.getName(), pane);
        }
        dialog.pack();
        dialog.setVisible(true);
    }

    public static void suspend() {
        SUSPENDED = true;
    }
}
