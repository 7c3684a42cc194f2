/*
 * Fills an instance combo box the first time it gains focus, by discovering server instances on
 * the host typed in the owner's form, and then closes the task's dialog. All of this runs while
 * holding task.lock, so code synchronizing on the same lock waits until discovery, any message box
 * and the dispose have finished.
 */
package com.brarovia.sqlshark.ui;

import com.brarovia.sqlshark.framework.SSSQLServerInstanceFinder;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

final class InstanceFocusListener implements FocusListener {

    private ShowDialogRunnable task;
    
    InstanceFocusListener(final ShowDialogRunnable task) {
        this.task = task;
    }

    @Override
    public final void focusGained(final FocusEvent evt) {
        synchronized(task.lock) {
            // Discovery runs only while the combo is empty; once it is filled, later focus events
            // go straight to the dispose.
            if (task.owner.instanceForm.instanceCombo.getItemCount() == 0) {
                String [] instances = SSSQLServerInstanceFinder.discoverInstances("Sybase (ASE/SQL Anywhere)",
                        task.owner.instanceForm.hostField.getText().trim());
                if (instances.length == 0) {
                    JOptionPane.showMessageDialog(task.dialog, SSUILabels.aed_sqlserver_label9, SSUILabels.aed_sqlserver_label10, 
                            JOptionPane.INFORMATION_MESSAGE);
                    task.owner.instanceForm.markInvalid(task.owner.instanceForm.instanceErrorLabel, task.owner.instanceForm.instanceCombo);
                } else {
                    task.owner.instanceForm.instanceCombo.setModel(new DefaultComboBoxModel<String>(instances));
                    task.owner.instanceForm.clearInvalid(task.owner.instanceForm.instanceErrorLabel, task.owner.instanceForm.instanceCombo);
                    task.owner.instanceForm.instanceCombo.setSelectedIndex(0);
                }
            }
            // Reached on every path, whether or not discovery ran or found anything.
            task.dialog.dispose();
        }
    }

    @Override
    public final void focusLost(final FocusEvent evt) {}

}
