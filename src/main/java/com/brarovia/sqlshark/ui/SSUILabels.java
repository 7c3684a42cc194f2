/*
 * Holds the UI's text strings as public static fields, filled once when the class initializes from
 * the uimessages.properties resource next to this class. The static block loads the properties,
 * then walks every declared field by reflection. It assigns each field the property whose key
 * equals the field's name, so a key missing from the file leaves its field null. Errors while
 * loading or assigning are logged at SEVERE and do not stop initialization.
 */
package com.brarovia.sqlshark.ui;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Customizable UI labels
 *
 */
class SSUILabels {

	/**
	 * Field names are the property keys. Renaming a field changes which key it reads, and a new
	 * field needs a matching entry in the properties file.
	 */
	static public String frame_title;
	static public String frame_title2;
	static public String frame_title3;

	static public String menu_file;
	static public String menu_help;

	static public String dlg_exit_title;
	static public String dlg_exit_msg;
	static public String dlg_ok;
	static public String dlg_submit;
	static public String dlg_nextpage;
	static public String dlg_delete;
	static public String dlg_edit;
	static public String dlg_cancel;
	static public String dlg_niclist_fail;
	static public String dlg_critical;
	static public String dlg_nic_open;
	static public String dlg_filter_err;

	static public String col_server_type;
	static public String col_seq_no;
	static public String col_source_ip;
	static public String col_source_port;
	static public String col_dest_ip;
	static public String col_dest_port;
	static public String col_conn_id;
	static public String col_req_starttime;
	static public String col_req_endtime;
	static public String col_ttt;
	static public String col_bytes_sent;
	static public String col_bytes_rec;
	static public String col_rows_ret;
	static public String col_req;
	static public String col_status;
	static public String col_remarks;
	static public String col_source_hostname;
	static public String col_dest_hostname;

	static public String status_message1;
	static public String status_message2;
	static public String status_message3;
	static public String status_message4;

	static public String action_reg_dbi;
	static public String action_ureg_dbi;
	static public String action_editreg_dbi;
	static public String action_startm;
	static public String action_stopm;
	static public String action_pausedis;
	static public String action_printdis;
	static public String action_savedis;
	static public String action_exit;
	static public String action_help;
	static public String action_lic;
	static public String action_lic2;
	static public String action_about;
	static public String action_startm_nic;

	static public String aed_label1;
	static public String aed_label2;
	/**
	 * The text that InstanceFormPanel.markInvalid places on a field's error label.
	 */
	static public String aed_data_error;
	/**
	 * Messages and titles for error boxes. InstanceFormPanel uses the unnumbered text for invalid
	 * input, 3 for duplicates and 4 for storage failures, each with 2 as the title.
	 * DeleteInstancesListener uses 5 as the message and 6 as the title.
	 */
	static public String aed_data_invalid;
	static public String aed_data_invalid2;
	static public String aed_data_invalid3;
	static public String aed_data_invalid4;
	static public String aed_data_invalid5;
	static public String aed_data_invalid6;

	/**
	 * In InstanceFormPanel, 1 to 8 label, in order: the host, the form border, the port and
	 * instance border, the two radio buttons, the type, the new-tab box and the description field.
	 */
	static public String aed_sqlserver_label1;
	static public String aed_sqlserver_label2;
	static public String aed_sqlserver_label3;
	static public String aed_sqlserver_label4;
	static public String aed_sqlserver_label5;
	static public String aed_sqlserver_label6;
	static public String aed_sqlserver_label7;
	static public String aed_sqlserver_label8;
	static public String aed_sqlserver_label9;
	static public String aed_sqlserver_label10;

	/**
	 * Label of the charset row in InstanceFormPanel.
	 */
	static public String aed_sybase_label1;

	static public String ded_label1;
	static public String ded_label2;

	static public String nic_label1;
	static public String nic_label2;
	static public String nic_data_invalid1;
	static public String nic_data_invalid2;
	static public String nic_data_invalid3;
	static public String nic_data_invalid4;
	static public String nic_data_invalid5;
	static public String nic_data_invalid6;

	static public String action_monitoring_started;

	static public String label1;
	static public String label2;
	static public String label3;
	static public String label4;
	static public String label5;
	static public String label6;
	static public String label7;
	static public String label8;
	static public String label9;
	static public String label10;
	static public String label11;
	static public String label12;
	static public String label13;
	static public String label14;
	static public String label15;
	static public String label16;
	static public String label17;
	static public String label18;
	static public String label19;
	static public String label20;
	static public String label21;
	static public String label22;
	static public String label23;
	static public String label24;
	static public String label25;
	static public String label26;
	static public String label27;
	static public String label28;
	static public String label29;
	static public String label30;
	static public String label31;
	static public String label32;
	static public String label33;
	static public String label34;
	static public String label35;
	static public String label36;
	static public String label37;
	static public String label38;
	static public String label39;
	static public String label40;
	static public String label41;
	static public String label42;
	static public String label43;
	static public String label44;
	static public String label45;
	static public String label46;
	static public String label47;
	static public String label48;
	static public String label49;
	static public String label50;
	static public String label51;
	static public String label52;
	static public String label53;
	static public String label54;
	static public String label55;
	static public String label56;
	static public String label57;
	static public String label58;

	static {

		// Properties.load reads a byte stream as ISO-8859-1.
		Properties messages = new Properties();

		// try-with-resources closes the stream after loading. If an IOException occurs, keys that
		// were not loaded leave their fields null.
		try (InputStream stream = SSUILabels.class.getResourceAsStream("uimessages.properties")) { //$NON-NLS-1$
			messages.load(stream);
		} catch (IOException e) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "", e); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// getDeclaredFields returns every field of this class, so each field must be a static,
		// non-final String for the assignment to succeed.
		Field[] fields = SSUILabels.class.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			try {
				// For a static field the target argument is ignored. The property value is stored
				// as is, or null when the key is absent.
				fields[i].set(SSUILabels.class, messages.getProperty(fields[i].getName()));
			} catch (IllegalArgumentException e) {
				Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "", e); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IllegalAccessException e) {
				Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
