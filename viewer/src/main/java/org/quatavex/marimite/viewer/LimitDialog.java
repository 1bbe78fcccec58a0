/*
 * Modal dialog that offers the sections no open chart window shows yet. It takes the section names
 * the Updater has from the server, then removes the tab titles of every displayable
 * DnDableTabDialog. OK builds a SectionChart for each selected name and hands them to PanePacker,
 * with the dialog's owner as the owner. Cancel only disposes.
 */
package org.quatavex.marimite.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.quatavex.marimite.viewer.chart.SectionChart;
import org.quatavex.marimite.viewer.chart.Updater;
import org.quatavex.marimite.viewer.dnd.DnDableTabDialog;
import org.quatavex.marimite.viewer.dnd.PanePacker;

/**
 * Lists the server's sections that no open tab shows; the chosen ones open as charts in a new
 * window.
 */
public class LimitDialog extends JDialog {
    /**
     * Raw JList holding the section strings that remain after open tabs are removed.
     */
    final JList sectionList;
    final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");

    public LimitDialog(RootFrame rootFrame) {
        // Modal, so the caller blocks until OK or Cancel disposes the dialog.
        super(rootFrame, "未表示チャートを表示", true);

        // The set is empty while there is no connection, and then the list shows nothing.
        Set<String> sections = Updater.getSectionList();
        for (Window window : Window.getWindows()) {
            // Disposed dialogs can still appear in Window.getWindows, so isDisplayable skips them.
            if (window instanceof DnDableTabDialog && window.isDisplayable()) {
                DnDableTabDialog dialog = (DnDableTabDialog) window;
                for (int i = 0; i < dialog.getTabbedPane().getTabCount(); i++) {
                    // This removal works only because the tab titles are the section strings.
                    sections.remove(dialog.getTabbedPane().getTitleAt(i));
                }
            }
        }
        sectionList = new JList(sections.toArray());

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(new JScrollPane(sectionList), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(rootFrame);
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        List<Component> charts = new ArrayList<Component>();
        for (Object section : sectionList.getSelectedValues()) {
            // Each selected value is a section string, and it becomes the name and title of its
            // chart.
            charts.add(new SectionChart((String) section));
        }
        // An empty selection hands PanePacker an empty list.
        PanePacker.pack(getOwner(), charts);
        dispose();
    }
}
