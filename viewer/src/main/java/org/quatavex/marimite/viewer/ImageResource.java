/*
 * Loads four classpath icons once, when the class initializes, into one eager instance. Static
 * getters then hand every caller the same shared Icon objects instead of reading the image files
 * again.
 */
package org.quatavex.marimite.viewer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

// 一度しかロードしたくない画像の楽屋
public class ImageResource {
    private static final ImageResource INSTANCE = new ImageResource();
    
    private final Icon info;
    private final Icon warn;
    private final Icon exclamation;
    private final Icon cross;
    
    private ImageResource() {
        // Paths are resolved from the classpath root through this class's own loader, so the png
        // files must sit under images/ there.
        ClassLoader cl = getClass().getClassLoader();
        info        = new ImageIcon(cl.getResource("images/info.png"));
        warn        = new ImageIcon(cl.getResource("images/warn.png"));
        exclamation = new ImageIcon(cl.getResource("images/exclamation.png"));
        cross       = new ImageIcon(cl.getResource("images/cross.png"));
    }
    
    public static Icon getInfoIcon() {
        return INSTANCE.info;
    }
    
    public static Icon getWarnIcon() {
        return INSTANCE.warn;
    }
    
    public static Icon getExclamationIcon() {
        return INSTANCE.exclamation;
    }
    
    public static Icon getCrossIcon() {
        return INSTANCE.cross;
    }
}
