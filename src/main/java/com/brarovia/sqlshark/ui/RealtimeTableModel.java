/*
 * Table model fed task records through write, the RecordSink entry point, which may be called off
 * the event thread. Rows go into a synchronized list at once, while table notifications are posted
 * to the event thread with SwingUtilities.invokeLater. Each write is also forwarded to at most one
 * child model picked by an endpoint hash, and to the RecordListeners on the event thread.
 * toggleFilter freezes the row count the table sees, and reset empties everything and fires a full
 * data change.
 */
package com.brarovia.sqlshark.ui;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;

import com.brarovia.sqlshark.framework.RecordSink;
import com.brarovia.sqlshark.framework.TaskInfo;
import com.brarovia.sqlshark.framework.TaskStatus;

final class RealtimeTableModel extends AbstractTableModel implements RecordSink{
	
	/**
	 * Every non-deferred task in arrival order; getValueAt indexes this list directly, so a row
	 * index is a position here.
	 */
	private List<TaskInfo> rows;
	// key is result of hashCode() operation SourceIP:SourcePort or Name:DestPort
	Map<Integer, RealtimeTableModel> childModels;
	final JXTable table;
	int totalRows;
	private Boolean filtering;
	/**
	 * While filtering, getRowCount returns this value, frozen at totalRows when filtering began,
	 * so rows written meanwhile stay hidden.
	 */
	int filteredRows;
	final List<Integer> reportedVersionIds;
	List<RecordListener> listeners;
	final MainFrame owner;
	
	public RealtimeTableModel(MainFrame owner, JXTable table){
		super();
		
		this.rows = Collections.synchronizedList(new ArrayList<TaskInfo>());
		this.childModels = new HashMap<Integer, RealtimeTableModel>();
		this.totalRows = 0;
		this.filtering = false;
		this.filteredRows = 0;
		this.reportedVersionIds = new ArrayList<Integer>();
		this.listeners = new ArrayList<RecordListener>();
		
		this.owner = owner;
		this.table = table;
	}
	
	@Override
	public final int getColumnCount() {
		return 18;
	}
	
	@Override
	public final int getRowCount() {
		if(filtering) return filteredRows;
		else return totalRows;
	}
	
	@Override
	public final String getColumnName(int col) {
		
		String colName = "";
		
		switch(col) {
			case 0: colName = SSUILabels.col_server_type;
					break;
			case 1: colName = SSUILabels.col_seq_no;
					break;
			case 2: colName = SSUILabels.col_source_ip;
					break;		
			case 3: colName = SSUILabels.col_source_hostname;
					break;		
			case 4: colName = SSUILabels.col_source_port;
					break;		
			case 5: colName = SSUILabels.col_dest_ip;
					break;
			case 6: colName = SSUILabels.col_dest_hostname;
					break;		
			case 7: colName = SSUILabels.col_dest_port;
					break;	
			case 8: colName = SSUILabels.col_conn_id;
					break;
			case 9: colName = SSUILabels.col_req;
					break;
			case 10: colName = SSUILabels.col_req_starttime;
					break;
			case 11: colName = SSUILabels.col_req_endtime;
					break;
			case 12: colName = SSUILabels.col_ttt;
					break;
			case 13: colName = SSUILabels.col_bytes_sent;
					break;
			case 14: colName = SSUILabels.col_bytes_rec;
					break;
			case 15: colName = SSUILabels.col_rows_ret;
					break;
			case 16: colName = SSUILabels.col_status;
					break;
			case 17: colName = SSUILabels.col_remarks;
					break;
		}
		
		return colName;
	}
	
	@Override
	public final Object getValueAt(int rowIndex, int colIndex) {
		
		// A negative index gives null rather than an exception.
		if (rowIndex < 0) return null;
		
		String value = null;
		
		TaskInfo task;
		// An index past the end of the list makes get throw IndexOutOfBoundsException before this
		// null check is reached.
		if ((task=rows.get(rowIndex)) == null){
			throw new IllegalStateException("TableModel Error for RealtimeViewer , unknown row index" + rowIndex);
		}
		
		switch(colIndex) {
			
			// The server type comes from task ids 0 to 5; any other id leaves the cell null.
			case 0: switch(task.getId()){
						case 0: value = "SQL Server 2000";
													break;
						case 1: value = "SQL Server 2005";
													break;
						case 2: value = "SQL Server 2008";
													break;
						case 3: value = "Sybase ASE 11/12";
													break;
						case 4: value = "Sybase ASE 15";
													break;
						case 5: value = "Sybase Anywhere";
													break;
					}
					break;
			case 1: value = Long.toString(task.getSeqNo());
					break;
			case 2: value = task.getSourceIp();
					break;
			case 3: value = task.getSourceHostname();
					break;
			case 4: value = task.getSourcePort();
					break;
			case 5: value = task.getDestIp();
					break;
			case 6: value = task.getDestHostname();
					break;
			case 7: value = task.getDestPort();
					break;
			case 8: value = task.getConnId();
					break;
			case 9: value = task.getStatement();
					break;
			case 10: if (task.getStartTime() == null) 
						value = null;
					else {
						// Short date with a long time, in the default locale.
						DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
						value = format.format(task.getStartTime());
					}
					break;
			case 11: if (task.getEndTime() == null)
						value = null;
					else {
						DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
						value = format.format(task.getEndTime());
					}
					break;
			// Elapsed milliseconds from start to end; a start of 1000 and an end of 1250 give 250.
			// Orphans show null, and a non-orphan task without both times throws
			// NullPointerException.
			case 12: value = !task.isOrphan() ? Long.toString(
							task.getEndTime().getTime() - task.getStartTime().getTime()) : null;
					break;
			case 13: value = Long.toString(task.getBytesSent());
					break;
			case 14: value = Long.toString(task.getBytesReceived());
					break;
			case 15: value = Integer.toString(task.getRowsReturned());
					break;
			// Status text is cancelled, success, or failure with its detail and a closing >;
			// otherwise it is the orphan text, or null.
			case 16: value = task.getStatus() == TaskStatus.CANCELLED ? SSUILabels.status_message1 :
							task.getStatus() == TaskStatus.SUCCESS ? SSUILabels.status_message2 :
							task.getStatus() == TaskStatus.FAILURE ? 
							(SSUILabels.status_message3 + task.getFailureDetail() + ">") : 
							task.isOrphan() ? SSUILabels.status_message4 : null;
					break;
			case 17: value = task.isOrphan() ? "ORPHAN" : task.getProperties().getProperty("DATABASE_SPECIFIC");
					break;
			default:throw(new IllegalStateException
							("TableModel Error for RealtimeViewer , unknown column index" + colIndex));
		}
		
		return value;
	}
	
	final boolean isFiltering() {
		return filtering;
	}
	
	/**
	 * Turning the filter on copies totalRows into filteredRows, so the visible count stops
	 * growing. Turning it off posts a rows-inserted task and zeroes filteredRows; the returned
	 * value is the new state.
	 */
	final boolean toggleFilter() {
		
		synchronized(this) {
			if (filtering){
				filtering = false;
				SwingUtilities.invokeLater(new FireRowsInsertedTask(this));
				filteredRows = 0;
			} else {
				filtering = true;
				filteredRows = totalRows;
			}
			
			return filtering;
		}	
	} 
	
	@Override
	public final void write(TaskInfo task){
		
		// A deferred task adds no row; its status update runs on the event thread instead.
		if (task.isDeferred()){
			SwingUtilities.invokeLater(new UpdateStatusTask(this, task));
			return;
		}
		
		// Appended on the caller's thread to the synchronized list; the table sees it only through
		// the row count.
		rows.add(task);
		
		synchronized(this){
			// When not filtering, only a row-added task is posted and totalRows is not changed
			// here. When filtering, totalRows grows at once while getRowCount keeps returning
			// filteredRows.
			if (!filtering){
				SwingUtilities.invokeLater(new FireRowAddedTask(this));
			}
			else{
				totalRows++;
			}
		}
		
		RealtimeTableModel childModel;
		// The source endpoint is tried first, and the destination only when no child matches the
		// source. Keys are hashCode values of ip:port, so two endpoints with equal hashes reach
		// the same child.
		int hash = (task.getSourceIp() + ":" + task.getSourcePort()).hashCode();
		
		synchronized(childModels){
			if ((childModel = childModels.get(hash)) != null){
				childModel.write(task);
			}
			else{
				hash = (task.getDestIp() + ":" + task.getDestPort()).hashCode();
				if ((childModel = childModels.get(hash)) != null)
					childModel.write(task); 
			}
		}
		
		// Listeners are called on the event thread, after this write has returned.
		SwingUtilities.invokeLater(new ListenerNotifierTask(this, task));
	}
	
	final void addListener(RecordListener listener){
		listeners.add(listener);
	}
	
	/**
	 * Also drops every child model; the posted data-change task makes the table discard all rows.
	 */
	final void reset(){
		
		rows.clear();
		totalRows = 0;
		childModels.clear();
		filtering = false;
		filteredRows = 0;
		
		SwingUtilities.invokeLater(new FireDataChangedTask(this));

	}
	
	@Override
	public final void close(){
	}
	
}
