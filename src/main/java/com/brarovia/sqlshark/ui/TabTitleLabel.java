package com.brarovia.sqlshark.ui;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

final class TabTitleLabel extends JLabel {

	private JTabbedPane tabbedPane;
	private TabHeader tabComponent;
	
	TabTitleLabel(TabHeader tabComponent, JTabbedPane tabbedPane){
		super();
		this.tabComponent = tabComponent;
		this.tabbedPane = tabbedPane;
	}
	
	/**
	 * The title is read from the tabbed pane on every call, so the label follows a retitled tab.
	 * It returns null while this header is not in the pane, also while JLabel's constructor runs.
	 */
	@Override
	public final String getText() {
		String title = null;
        int index = (tabbedPane == null) ? -1 : tabbedPane.indexOfTabComponent(tabComponent);
        if (index != -1) {
            title = tabbedPane.getTitleAt(index);
        }
        return title;
	}
}
