/*
 * Handles the activation action by running two modal license dialogs in turn and then updating the
 * main frame. The first dialog chooses between requesting a trial code, with no auth code, and
 * using a typed key. The second dialog runs only when the first was confirmed. When the connection
 * moves from unregistered to registered, the frame's actions get back their saved enabled states,
 * and the title is rebuilt from the connection's license state.
 */
package com.brarovia.sqlshark.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

@SuppressWarnings("serial")
final class ActivateAction extends AbstractAction {

    private MainFrame frame;

    ActivateAction(final MainFrame frame, final String label, final Icon icon) {
        super(label, icon);
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Whether the connection was unregistered before the dialogs ran. It is used below to
        // detect the switch to registered.
        final boolean wasUnregistered = frame.application.connection.isUnregistered();
        // Two instances are used: dialog shows the activation page and choice shows the
        // trial-or-key page. Only their confirmed flags and choice's key text are read, after each
        // modal dialog has closed.
        LicenseDialog dialog = new LicenseDialog(frame, frame.application);
        LicenseDialog choice = new LicenseDialog(frame, frame.application);
        // Blocks until the modal choice dialog closes, then returns true if the trial option is
        // still selected.
        if (choice.showLicenseChoice()) {
            // Get a new trial ID.
            if (choice.confirmed) {
                dialog.showActivation(null, true);
            }
        } else {
            // Still try to register the ID
            if (choice.confirmed) {
                dialog.showActivation(choice.keyArea.getText(), false);
            }
        }
        if (choice.confirmed && dialog.confirmed) {
            if (wasUnregistered && !frame.application.connection.isUnregistered()) {
                // turn on functionality
                frame.registerAction.setEnabled(frame.savedEnabledStates[0]);
                frame.unregisterAction.setEnabled(frame.savedEnabledStates[1]);
                frame.editRegistrationAction.setEnabled(frame.savedEnabledStates[2]);
                frame.printAction.setEnabled(frame.savedEnabledStates[3]);
                frame.saveAction.setEnabled(frame.savedEnabledStates[4]);
                frame.pauseAction.setEnabled(frame.savedEnabledStates[5]);
                frame.startMonitorAction.setEnabled(frame.savedEnabledStates[6]);
                frame.stopMonitorAction.setEnabled(frame.savedEnabledStates[7]);
            }
            // Trial and still-unregistered connections get the longer title with license info, and
            // a full license gets the plain title.
            if (frame.application.connection.isTrial() || frame.application.connection.isUnregistered()) {
                frame.setTitle("sqlShark " + SSUILabels.frame_title2 + " " + frame.application.connection.getLicenseInfo() + ")");
            } else {
                frame.setTitle("sqlShark " + SSUILabels.frame_title);
            }
        }
    }

}
