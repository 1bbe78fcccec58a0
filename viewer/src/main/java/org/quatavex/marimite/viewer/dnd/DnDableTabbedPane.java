/*
 * Adds drag-and-drop to a Swing tabbed pane, so a tab can be moved within its pane, into another
 * pane, or, when released outside every pane, into a newly created dialog. A drag gesture on a tab
 * header starts a drag carrying a TabTransfer with the source pane, tab index and cursor offset.
 * Drop-target listeners set the transfer's dropable flag and record the receiving pane, and the
 * drag source's dragDropEnd performs the move. init must supply an UpdaterGenerator before any
 * pane is constructed, since the constructor asks it for the pane's Updater, which dispose later
 * releases.
 */
package org.quatavex.marimite.viewer.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.io.IOException;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class DnDableTabbedPane extends JTabbedPane {
    /**
     * Shared by all panes and set only through init; while it is still null, the constructor fails
     * with a NullPointerException.
     */
    private static UpdaterGenerator UPDATER_GENERATOR;
    private final DragSource dragSource = new DragSource();
    private final Window rootWindow;
    private final Updater updater;
    
    public static void init(UpdaterGenerator ug) {
        UPDATER_GENERATOR = ug;
    }
    
    public DnDableTabbedPane(final Window rootWindow) {
        this.updater = UPDATER_GENERATOR.getUpdater(this);
        this.rootWindow = rootWindow;
        addContainerListener(new ContainerListener() {
            public void componentAdded(ContainerEvent e) {
                Component c = e.getComponent();
                // On every child added, a fresh move-only drop target with its own
                // CDropTargetListener is installed on the component that fired the event.
                c.setDropTarget(new DropTarget(c, DnDConstants.ACTION_MOVE, new CDropTargetListener(), true));
            }
            
            public void componentRemoved(ContainerEvent e) {
                // なんもしない
            }
        });
                    
        // One listener serves every drag started from this pane: it picks the cursor from the
        // dropable flag that target listeners write, and does the move when the drag ends.
        DragSourceListener dsl = new DragSourceListener() {
            public void dragEnter(DragSourceDragEvent e) {
                if (!(e.getDragSourceContext().getTransferable() instanceof TabTransfer)) {
                    return;
                }
            }

            public void dragExit(DragSourceEvent e) {
                // Leaving a drop target marks the transfer dropable, so a release outside all
                // panes creates a new dialog; re-entering a pane recomputes the flag in that
                // pane's dragOver.
                TabTransfer tr = (TabTransfer) e.getDragSourceContext().getTransferable();
                tr.setDropable(true);

                e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
            }

            public void dragOver(DragSourceDragEvent e) {
                TabTransfer tr = (TabTransfer) e.getDragSourceContext().getTransferable();
                
                if (tr.isDropable()) {
                    e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
                } else {
                    e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
                }
            }

            public void dragDropEnd(DragSourceDropEvent e) {
                TabTransfer tr = (TabTransfer) e.getDragSourceContext().getTransferable();
                DnDableTabbedPane target = tr.getTargetPane();
                
                int tgtIdx;
                // No pane recorded a drop, so the tab was released outside all panes. If the last
                // flag was not dropable, nothing happens.
                if (target == null) {
                    if (!tr.isDropable()) {
                        return;
                    }
                    
                    DnDableTabDialog f = new DnDableTabDialog(tr.getSourcePane().rootWindow.getOwner(), UUID.randomUUID().toString());
                    // The new dialog takes the size of the source pane's parent and opens with a
                    // single tab at index 0.
                    f.setSize(tr.getSourcePane().getParent().getSize());
                    
                    target = f.getTabbedPane();
                    Point cursor = e.getLocation();
                    Point offset = tr.getCursorOffset();
                    // The tab keeps its offset from the cursor, e.g. a release at screen (500,
                    // 300) with offset (40, 12) puts the dialog's origin at (460, 288).
                    f.setLocation(cursor.x - offset.x, cursor.y - offset.y);
                    
                    f.setVisible(true);
                    
                    tgtIdx = 0;
                } else {
                    Point tgtP = e.getLocation();

                    // The drop location is in screen coordinates; converting it into the target's
                    // space lets indexAtLocation find the tab under the cursor, and -1 means
                    // append after the last tab.
                    SwingUtilities.convertPointFromScreen(tgtP, target);
                    tgtIdx = target.indexAtLocation(tgtP.x, tgtP.y);
                    
                    if (tgtIdx == -1) {
                        tgtIdx = target.getTabCount();
                    }
                }
                
                int srcIdx = tr.getSourceTabIndex();

                DnDableTabbedPane source = tr.getSourcePane();

                // Within one pane the tab is removed before it is inserted, so an append index
                // equal to the count would be out of range, e.g. with 3 tabs index 3 becomes 2,
                // the last slot after removal.
                if (source.equals(target) && tgtIdx == target.getTabCount()) {
                    tgtIdx--;
                }
                
                // Title, icon, component and tooltip are read before remove, because removal drops
                // the tab's metadata; the tab is then rebuilt in the target and selected.
                Component mc = source.getComponentAt(srcIdx);
                String mt = source.getTitleAt(srcIdx);
                Icon mi = source.getIconAt(srcIdx);
                String mtt = source.getToolTipTextAt(srcIdx); 
                source.remove(srcIdx);
                target.insertTab(mt, mi, mc, mtt, tgtIdx);
                target.setSelectedIndex(tgtIdx);
                
                // A pane emptied by the move disposes its whole root window, which closes a
                // detached dialog once its last tab leaves.
                if (source.getTabCount() == 0) {
                    source.rootWindow.dispose();
                }
            }

            public void dropActionChanged(DragSourceDragEvent e) {
            }
        };

        DragGestureListener dgl = new DragGestureListener() {
            public void dragGestureRecognized(DragGestureEvent e) {
                Point tabPt = e.getDragOrigin();
                
                // Only gestures that begin on a tab header start a drag; anywhere else
                // indexAtLocation returns a negative value.
                int dragTabIndex = indexAtLocation(tabPt.x, tabPt.y);
                if (dragTabIndex < 0) {
                    return;
                }
                
                // Converted to root-window coordinates, the origin becomes the cursor offset used
                // later to place a new dialog.
                tabPt = SwingUtilities.convertPoint(DnDableTabbedPane.this, tabPt, rootWindow);
                
                try {
                    // If the platform refuses to start the drag, for instance because one is
                    // already running, the gesture is simply dropped.
                    e.startDrag(DragSource.DefaultMoveDrop, new TabTransfer(DnDableTabbedPane.this, dragTabIndex, tabPt), dsl);
                } catch (InvalidDnDOperationException idoe) {
                    // ドラッグを開始できなければ無視
                }
            }
        };
        
        // The pane itself is also a move-only drop target, so drops on its tab strip reach
        // CDropTargetListener.
        new DropTarget(this, DnDConstants.ACTION_MOVE, new CDropTargetListener(), true);
        
        dragSource.createDefaultDragGestureRecognizer(
                this, DnDConstants.ACTION_MOVE, dgl);
    }
    
    /**
     * Works on the drop side: dragOver accepts only TabTransfer data and updates its dropable
     * flag, and drop records the receiving pane on the transfer, leaving the tab move itself to
     * the source's dragDropEnd.
     */
    static class CDropTargetListener implements DropTargetListener {
        
        public void dragEnter(DropTargetDragEvent e) {
            // なんもしない
        }
        
        public void dragExit(DropTargetEvent e) {
            // なんもしない
        }
        
        public void dropActionChanged(DropTargetDragEvent e) {
            // なんもしない
        }
        
        public void dragOver(DropTargetDragEvent e) {
            Transferable t = e.getTransferable();

            if (t != null && e.isDataFlavorSupported(TabTransfer.FLAVOR)) {
                detectDropable(e);
                
                // The drag is accepted even when the flag is false; the flag, not a rejection, is
                // what switches the source cursor to no-drop.
                e.acceptDrag(DnDConstants.ACTION_MOVE);
            } else {
                e.rejectDrag();
            }
        }
        
        public void drop(DropTargetDropEvent e) {
            try {
                if (isDropAcceptable(e)) {
                    // Tab内に移動するときは通過
                    DnDableTabbedPane dropee = (DnDableTabbedPane) e.getDropTargetContext().getComponent();
                    TabTransfer tr = (TabTransfer) e.getTransferable().getTransferData(TabTransfer.FLAVOR);
                    // dragDropEnd reads this target pane to choose an existing pane over creating
                    // a dialog.
                    tr.setTargetPane(dropee);
                    e.dropComplete(true);
                    
                    dropee.repaint();
                } else {
                    // 移動元のタブ上にドロップされた場合
                    // もしくは，移動する物のフレーバーがTabTransfer型でない場合
                    e.dropComplete(false);
                }
            } catch (Exception ex) {
                // Any failure while reading the transfer surfaces as an unchecked exception from
                // the drop callback.
                throw new IllegalStateException(ex);
            }
        }
        
        private void detectDropable(DropTargetDragEvent e) {
            Transferable t = e.getTransferable();
            
            try {
                TabTransfer tr = (TabTransfer) t.getTransferData(TabTransfer.FLAVOR);
                // Dropable only when the position is acceptable and the user action is a plain
                // move, so a copy or link action clears the flag.
                tr.setDropable(isAcceptable(t, e.getLocation(), e.getDropTargetContext().getComponent())
                                && e.getDropAction() == DnDConstants.ACTION_MOVE);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        
        // 移動先として妥当ならtrue
        private boolean isDropAcceptable(DropTargetDropEvent e)
        throws UnsupportedFlavorException, IOException {
            Transferable t = e.getTransferable();

            if (t != null && e.isDataFlavorSupported(TabTransfer.FLAVOR)) {
                return isAcceptable(t, e.getLocation(), e.getDropTargetContext().getComponent());
            } else {
                return false;
            }
        }

        // 移動先として妥当ならtrue
        private boolean isAcceptable(Transferable t, Point cursor, Component c)
        throws UnsupportedFlavorException, IOException {
            TabTransfer tr = (TabTransfer) t.getTransferData(TabTransfer.FLAVOR);
            
            // Only drops back onto the source pane are limited: on the dragged tab's own header,
            // or on its content while that tab is selected, the move would do nothing and is
            // refused; any other pane accepts.
            if (tr.getSourcePane().equals(c)) {
                DnDableTabbedPane dropee = (DnDableTabbedPane) c;
                
                if (dropee.getBoundsAt(tr.getSourceTabIndex()).contains(cursor)) {
                    return false;
                }
                
                if (dropee.getSelectedIndex() == tr.getSourceTabIndex()
                        && dropee.getSelectedComponent().getBounds().contains(cursor)) {
                    return false;
                }
            }
           
            return true;
        }
    }
    
    /**
     * Called once per pane, from its constructor, to supply that pane's Updater.
     */
    public static interface UpdaterGenerator {
        public Updater getUpdater(DnDableTabbedPane tabbedPane);
    }
    
    public static interface Updater {
        public void dispose();
    }
    
    public void dispose() {
        // Releases only the Updater; the pane and its window are left to the caller.
        updater.dispose();
    }
    
    public Window getRootWindow() {
        // The window given at construction; it is the one disposed when this pane runs out of
        // tabs.
        return rootWindow;
    }
}
