/*
 * Each time it fires, this action creates a new AboutDialog for the frame's application and builds
 * its UI.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

@SuppressWarnings("serial")
final class OpenSettingsAction extends AbstractAction {

    private MainFrame frame;
    
    OpenSettingsAction(final MainFrame frame, final String label, final Icon icon) {
        super(label, icon);
        this.frame = frame;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        AboutDialog dialog = new AboutDialog(frame.application, frame);
        dialog.buildUi();        
    }

}
