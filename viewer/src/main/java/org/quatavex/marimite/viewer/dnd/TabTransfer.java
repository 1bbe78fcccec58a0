/*
 * Carries the state of one tab drag: the source pane, the dragged tab's index and the cursor
 * offset are fixed at creation, while a target pane and a dropable flag stay mutable as the drag
 * runs. Its only flavor is a JVM-local object type naming this class, and getTransferData returns
 * the transfer itself, so a drop handler gets this same object back.
 */
package org.quatavex.marimite.viewer.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * The data of a tab drag: it hands itself over, within this JVM only.
 */
public class TabTransfer implements Transferable {
    public static final DataFlavor FLAVOR;
    static {
        try {
            // The class parameter ties the flavor to TabTransfer; a ClassNotFoundException here
            // becomes an IllegalStateException thrown from class initialization.
            FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + TabTransfer.class.getName(),
                    "TabTransfer", TabTransfer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private final DnDableTabbedPane sourcePane;
    private final int sourceTabIndex;
    private final Point cursorOffset;
    /**
     * Null until a target pane is set; dropable starts true.
     */
    private DnDableTabbedPane targetPane = null;
    private boolean dropable = true;

    public TabTransfer(DnDableTabbedPane sourcePane, int sourceTabIndex, Point cursorOffset) {
        this.sourcePane = sourcePane;
        this.sourceTabIndex = sourceTabIndex;
        this.cursorOffset = cursorOffset;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { FLAVOR };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return FLAVOR.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return this;
    }

    public DnDableTabbedPane getSourcePane() {
        return sourcePane;
    }

    public int getSourceTabIndex() {
        return sourceTabIndex;
    }

    public Point getCursorOffset() {
        return cursorOffset;
    }

    public DnDableTabbedPane getTargetPane() {
        return targetPane;
    }

    public void setTargetPane(DnDableTabbedPane targetPane) {
        this.targetPane = targetPane;
    }

    public boolean isDropable() {
        return dropable;
    }

    public void setDropable(boolean dropable) {
        this.dropable = dropable;
    }
}
