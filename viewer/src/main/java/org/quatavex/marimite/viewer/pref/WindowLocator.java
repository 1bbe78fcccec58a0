package org.quatavex.marimite.viewer.pref;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Puts a window where the window of the same name was left, and saves where each window is at
 * shutdown.
 */
public class WindowLocator {
    private static final Preferences PREFS = Preferences.userNodeForPackage(WindowLocator.class);
    private static final Map<Window, String> WINDOWS = new WeakHashMap<Window, String>();

    public WindowLocator(String name, Window window) {
        Preferences node = PREFS.node(name);
        int width = node.getInt("width", 0);
        if (width > 0) {
            window.setBounds(node.getInt("x", 0), node.getInt("y", 0), width, node.getInt("height", 0));
        }
        WINDOWS.put(window, name);
    }

    public static void shutdown() {
        for (Map.Entry<Window, String> e : WINDOWS.entrySet()) {
            if (e.getKey().isDisplayable()) {
                Rectangle r = e.getKey().getBounds();
                Preferences node = PREFS.node(e.getValue());
                node.putInt("x", r.x);
                node.putInt("y", r.y);
                node.putInt("width", r.width);
                node.putInt("height", r.height);
            }
        }
        try {
            PREFS.flush();
        } catch (BackingStoreException e) {
            // The next run only starts at the default places.
        }
    }
}
