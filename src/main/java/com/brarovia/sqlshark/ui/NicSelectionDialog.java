/*
 * Modal dialog in which the user picks a network card and one or more database instances.
 * showNicDialog fetches the cards from CaptureFramework. If that fails or finds none, it shows an
 * error box and returns without displaying the dialog; otherwise it fills the card combo and the
 * instance list and shows the dialog. On every path instanceList ends up non-null, empty on the
 * failure paths, so callers reading it afterwards get a list. OK, Cancel and Escape are handled by
 * separate listener classes that receive this dialog.
 */
package com.brarovia.sqlshark.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.JXPanel;

import com.brarovia.sqlshark.framework.CaptureFramework;
import com.brarovia.sqlshark.framework.DatabaseInstance;
import com.brarovia.sqlshark.framework.NetworkCard;
import com.brarovia.sqlshark.framework.PcapException;

final class NicSelectionDialog extends JDialog {

	private final SSApplication application;

	/**
	 * Created with the dialog so listeners can hold it before showNicDialog fills its model. Its
	 * items are NetworkCard objects.
	 */
	final JComboBox nicCombo = new JComboBox();
	/**
	 * Null until showNicDialog runs, then replaced on each call.
	 */
	JXList instanceList = null;
	

	public NicSelectionDialog(Frame frame,SSApplication application) {
		super(frame,true);
		this.application = application;
		setTitle(SSUILabels.action_startm_nic);
		
	}

	/**
	 * Blocks until the dialog is closed because it is modal; callers read nicCombo and instanceList
	 * afterwards.
	 */
	public final void showNicDialog(int maxInstances,DatabaseInstance[] instances) {
		
		setResizable(false);	
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		List<NetworkCard> currentSet;
		try{
			currentSet = CaptureFramework.getNetworkCards();
		}		
		catch(PcapException e){
			// A failure to list interfaces is logged at INFO with the exception and reported in a
			// message box, and the dialog is never shown.
			instanceList = new JXList();
			Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO,"Could not get network interface list",e);
			JOptionPane.showMessageDialog(this, SSUILabels.dlg_niclist_fail,SSUILabels.dlg_critical, JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		
		// Finding no cards is treated like a failure: an error message, an empty list, and a
		// return without showing the dialog.
		if (currentSet.size() == 0) {
			JOptionPane.showMessageDialog(this,
					SSUILabels.nic_data_invalid5,
					SSUILabels.nic_data_invalid6, JOptionPane.ERROR_MESSAGE);
			instanceList = new JXList();
			return;
		}
		
		
		JXPanel outerPanel = new JXPanel(new BorderLayout());
		outerPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12,
				12));

		JXPanel labelPanel = new JXPanel(new FlowLayout(FlowLayout.LEFT,5,5));
		labelPanel.add(new JXLabel(SSUILabels.nic_label1, JXLabel.LEFT));
		// The model is built from an array copy of the list, so later changes to currentSet do not
		// reach the combo, and the first card starts selected.
		nicCombo.setModel(new DefaultComboBoxModel(currentSet.toArray(new NetworkCard[0])));
		labelPanel.add(nicCombo);

		JXPanel listPanel = new JXPanel(new FlowLayout(FlowLayout.LEFT,5,5));

		instanceList = new JXList(instances);
		// Five rows show at once; further instances scroll inside the scroll pane.
		instanceList.setVisibleRowCount(5);

		// A limit of 0 or 1 allows only one row. Above that, JList's default multiple-interval
		// mode stays, so with a limit of 3 the user can select any number of rows here.
		if (maxInstances <= 1) {
			instanceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		JScrollPane scrollPane = new JScrollPane(instanceList);

		listPanel.add(new JXLabel(SSUILabels.nic_label2, JXLabel.LEFT));
		listPanel.add(scrollPane);

		JPanel buttonPanel = new JPanel();

		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

		JButton okButton = new JButton(SSUILabels.dlg_ok);
		JButton cancelButton = new JButton(SSUILabels.dlg_cancel);

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		cancelButton.addActionListener(new ClearAndCloseListener(this));
	
		// The maxInstances limit is handed to the OK button's listener.
		okButton.addActionListener(new SelectionLimitListener(this, maxInstances));
		
		outerPanel.add(labelPanel, BorderLayout.NORTH);
		outerPanel.add(listPanel, BorderLayout.CENTER);

		outerPanel.add(buttonPanel, BorderLayout.SOUTH);
	
				
		setContentPane(outerPanel);
		pack();
		this.setLocationRelativeTo(this.getParent());
		// This modal setVisible call blocks until a listener closes the dialog.
		super.setVisible(true);

	}

	/**
	 * The JDialog constructor calls this, so the Escape binding exists before showNicDialog runs.
	 */
	@Override
	protected final JRootPane createRootPane() {

		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();

		rootPane.registerKeyboardAction(new CloseListener(this), stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		return rootPane;
	}
}
