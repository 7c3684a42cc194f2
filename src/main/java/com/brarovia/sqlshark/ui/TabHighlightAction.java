/*
 * Toggles the filter of the table model shown in the selected tab's result pane. The table's
 * scroll pane gets a red border when toggleFilter returns true, and the border is removed
 * otherwise.
 */
package com.brarovia.sqlshark.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;

final class TabHighlightAction extends AbstractAction
{
    private JTabbedPane tabs;

    TabHighlightAction(final MainFrame frame, final String name, final Icon icon,
            final JTabbedPane tabs)
    {
        super(name, icon);
        this.tabs = tabs;
    }

    @Override
    public final void actionPerformed(final ActionEvent e)
    {
        // The selected tab must be a ResultSplitPane whose top component is a JScrollPane around a
        // JTable with a RealtimeTableModel; any other layout makes a cast fail.
        ResultSplitPane displayArea = (ResultSplitPane) tabs.getSelectedComponent();

        // Nothing is toggled while the pane is expanded.
        if (displayArea.expanded)
        {
            return;
        }

        JViewport viewPort = (JViewport) ((JScrollPane) displayArea.getTopComponent()).getComponent(0);
        JTable table = (JTable) viewPort.getView();
        RealtimeTableModel model = (RealtimeTableModel) table.getModel();

        if (model.toggleFilter())
        {
            ((JScrollPane) displayArea.getTopComponent())
                    .setBorder(BorderFactory.createLineBorder(Color.RED));
        }
        else
        {
            ((JScrollPane) displayArea.getTopComponent()).setBorder(null);
        }
    }
}
