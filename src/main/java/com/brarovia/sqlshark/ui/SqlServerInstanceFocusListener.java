package com.brarovia.sqlshark.ui;

import com.brarovia.sqlshark.framework.SSSQLServerInstanceFinder;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

/**
 * Focus listener on the dialog shown by a ShowDialogTask.
 */
final class SqlServerInstanceFocusListener implements FocusListener {
    private ShowDialogTask task;
    
    
    SqlServerInstanceFocusListener(ShowDialogTask task) {
      this.task = task;
    }
    
    /**
     * Looks up the Microsoft SQL Server instances on the entered host once, fills the instance combo box and
     * closes the dialog.
     * @param focusEvent an instance of FocusEvent
     */
    @Override
    public final void focusGained(final FocusEvent focusEvent) {
      // The lookup and the dispose run while holding task.lock.
      synchronized(task.lock) {
        // A search runs only while the combo box is empty. A search that finds nothing leaves it
        // empty, so the next focus event searches again.
        if(task.owner.page.instanceComboBox.getItemCount() == 0) {
          final String[] instanceNames = SSSQLServerInstanceFinder.discoverInstances("Microsoft SQL Server", task.owner.page.hostField.getText().trim());
          if(instanceNames.length == 0) {
            JOptionPane.showMessageDialog(task.dialog, SSUILabels.aed_sqlserver_label9, SSUILabels.aed_sqlserver_label10, JOptionPane.INFORMATION_MESSAGE);
            task.owner.page.showError(task.owner.page.instanceErrorLabel, task.owner.page.instanceComboBox);
          } else {
            task.owner.page.instanceComboBox.setModel(new DefaultComboBoxModel<String>(instanceNames));
            task.owner.page.clearError(task.owner.page.instanceErrorLabel, task.owner.page.instanceComboBox);
            task.owner.page.instanceComboBox.setSelectedIndex(0);
          }
        }
        // The dialog is disposed in every case, including when the list was already filled.
        task.dialog.dispose();
      }
    } // public final void focusGained(final FocusEvent focusEvent)
    
    @Override
    public final void focusLost(final FocusEvent focusEvent) {}
    
  }
