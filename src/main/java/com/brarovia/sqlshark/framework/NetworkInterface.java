/*
 * Opens a network card for live packet capture through jNetPcap, using the WinPcap extensions when
 * the platform supports them and plain pcap otherwise. Static helpers list cards and hardware
 * addresses before any instance exists. The constructor opens one card and compiles a blank
 * filter, addFilter and clearFilters keep an OR-joined filter string installed on the handle, and
 * dispatchPackets is called repeatedly to hand batches of packets to a PacketHandler that feeds a
 * queue. Shutdown has two steps: signalClose stops a running dispatch and sets the closed flag,
 * and only then may close release the handle.
 */
package com.brarovia.sqlshark.framework;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jnetpcap.Pcap;
import org.jnetpcap.PcapAddr;
import org.jnetpcap.PcapBpfProgram;
import org.jnetpcap.PcapIf;
import org.jnetpcap.packet.JRegistry;
import org.jnetpcap.winpcap.WinPcap;

/**
 * Wrapper over JNetPcap library for interfacing with the network layer
 */
public class NetworkInterface {
	
	/**
	 * Capture handle opened by the constructor and used by addFilter, dispatchPackets, signalClose
	 * and close.
	 */
	private Pcap pcap;
	/**
	 * Blank program compiled in the constructor and reinstalled by signalClose on non-WinPcap
	 * platforms; addFilter compiles into its own local program and never overwrites this one.
	 */
	private PcapBpfProgram bpfProgram;
	/**
	 * Current filter expressions joined with " or "; emptied by clearFilters.
	 */
	private StringBuilder filterBuffer;
	/**
	 * Set only by signalClose; close refuses to run while it is false.
	 */
	private boolean closed;
	

    /**
     * Returns a NetworkCard, with name, description and converted addresses, for each device that
     * reports at least one address. A nonzero status from the device listing is logged together
     * with the error buffer and turned into a PcapException.
     */
    static List<NetworkCard> listNetworkCards() throws PcapException{		
		StringBuilder errorBuffer=new StringBuilder();
		List<PcapIf> allDevices = new ArrayList<PcapIf>();
		String errorMessage="";
		
		int returnStatus=0;
		if (WinPcap.isSupported()) {		
			String source = "rpcap://";
			returnStatus = WinPcap.findAllDevsEx(source, null, allDevices, errorBuffer);
		}else{
			returnStatus=Pcap.findAllDevs(allDevices, errorBuffer);
		}
	
		if (returnStatus != 0) { 
			errorMessage="PCAP error "+returnStatus+" , Error Buffer["+errorBuffer.toString()+"]";
			Logger.getLogger("com.brarovia.sqlshark").severe(errorMessage);
			throw new PcapException("sqlShark could not get list of network interfaces from the operating system.");
		}
		
		List<NetworkCard> networkCardList=new ArrayList<NetworkCard>();
		
		for(int i=0;i<allDevices.size();i++){
			PcapIf tempDevice=allDevices.get(i);
			List<InetAddress> addresses=new ArrayList<InetAddress>();
			int addressCount=tempDevice.getAddresses().size();
			for(int j=0;j<addressCount;j++){
				try {
					// getByAddress accepts only 4- or 16-byte arrays; an address it rejects is
					// logged and skipped, and the card's other addresses are kept.
					addresses.add(InetAddress.getByAddress(((PcapAddr)tempDevice.getAddresses().get(j)).getAddr().getData()));
				} catch (UnknownHostException e) {
					Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO,"Could not get InetAddress for "+tempDevice,e);
				}
			}
			// The test uses the raw address count, so a card whose addresses all failed conversion
			// is still listed, with an empty array.
			if (addressCount!=0){
				networkCardList.add(new NetworkCard(tempDevice.getName(), tempDevice.getDescription(), addresses.toArray(new InetAddress[0])));
			}
		}
		Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO,"Network Cards found: "+networkCardList.toString());
		return networkCardList;
	}

	/**
	 * Unlike listNetworkCards this never throws. A listing failure is logged and yields an empty
	 * list, and a device whose hardware address is null or whose lookup throws IOException is left
	 * out.
	 */
	static List<byte[]> listMacAddresses() {
		List<byte[]> macAddresses=new ArrayList<byte[]>();
		StringBuilder errorBuffer=new StringBuilder();
		List<PcapIf> allDevices = new ArrayList<PcapIf>();
		int returnStatus=0;
		if (WinPcap.isSupported()) {		
			String source = "rpcap://";
			returnStatus = WinPcap.findAllDevsEx(source, null, allDevices, errorBuffer);
		}else{
			returnStatus=Pcap.findAllDevs(allDevices, errorBuffer);
		}
		if (returnStatus!=0){
			Logger.getLogger("com.brarovia.sqlshark").severe("PCAP error while getting MAC addresses"
					+" , status code "+returnStatus+" , Error Buffer["+errorBuffer.toString()+"]");
		}else{
			for(int i=0;i<allDevices.size();i++){
				PcapIf pcapIf=allDevices.get(i);
				try {
					byte[] temp=pcapIf.getHardwareAddress();
					if (temp!=null){
						macAddresses.add(temp);
					}
				} catch (IOException e) {
				} 
			}
		}
		allDevices.clear();
		return macAddresses;
	}

	/**
	 * Opens the card in promiscuous mode with a 65535-byte snapshot length and a 500 ms read
	 * timeout.
	 */
	NetworkInterface(NetworkCard networkCard) throws PcapException{
		bpfProgram=new PcapBpfProgram();
		filterBuffer=new StringBuilder();
		closed=false;
		StringBuilder errorBuffer=new StringBuilder();		
		if (WinPcap.isSupported()) {
			pcap =WinPcap.open(networkCard.name,65535,Pcap.MODE_PROMISCUOUS , 500, null, errorBuffer);
			WinPcap winPcapInstance=(WinPcap)pcap;
			// A failed open gives no handle; the error buffer check below reports it.
			if (winPcapInstance!=null){
				// Tries a 128 MB kernel buffer and, after each failure, a smaller one: 75, 50, 20,
				// 10 and finally 5 MB, stopping at the first size accepted. If even 5 MB fails,
				// only a warning is logged.
				int kernelBufferSize=128*1024*1024;
				int result=winPcapInstance.setBuff(kernelBufferSize);
				if (result!=0){
					Logger.getLogger("com.brarovia.sqlshark").warning(
							"Could not increase size of Kernel buffer to 128MB for device "+networkCard.name);	
				    kernelBufferSize=75*1024*1024;
				    result=winPcapInstance.setBuff(kernelBufferSize);
				    if (result!=0){
				    	Logger.getLogger("com.brarovia.sqlshark").warning("Could not increase size of Kernel buffer to 75MB for device "
				    			+networkCard.name);
				    	kernelBufferSize=50*1024*1024;
					    result=winPcapInstance.setBuff(kernelBufferSize);
					    if (result!=0){
					    	Logger.getLogger("com.brarovia.sqlshark").warning("Could not increase size of Kernel buffer to 50MB for device "
					    			+networkCard.name);
					    	kernelBufferSize=20*1024*1024;
						    result=winPcapInstance.setBuff(kernelBufferSize);
						    if (result!=0){
						    	Logger.getLogger("com.brarovia.sqlshark").warning("Could not increase size of Kernel buffer to 20MB for device "
						    			+networkCard.name);
						    	kernelBufferSize=10*1024*1024;
							    result=winPcapInstance.setBuff(kernelBufferSize);
							    if (result!=0){
							    	Logger.getLogger("com.brarovia.sqlshark").warning("Could not increase size of Kernel buffer to 10MB for device "
							    			+networkCard.name);					    	
							    	kernelBufferSize=5*1024*1024;
								    result=winPcapInstance.setBuff(kernelBufferSize);
								    if (result!=0){
								    	Logger.getLogger("com.brarovia.sqlshark").warning("Could not increase size of Kernel buffer to 5MB for device "
								    			+networkCard.name);
								    }
							    }
						    }
					    }
				    }
				}
				// The driver holds back captured data until at least 1 MB is buffered or the read
				// timeout expires, so there are fewer copies to user space under load.
				result=winPcapInstance.setMinToCopy(1048576); // 1M
				if (result==-1){
					Logger.getLogger("com.brarovia.sqlshark").warning("Could not set the minimum size to copy to 1 MB");		
				}						
			}
		}else {
			pcap = Pcap.openLive(networkCard.name, 65535, Pcap.MODE_PROMISCUOUS , 500, errorBuffer);
		}
		
		// Any text in the error buffer counts as failure, for both the WinPcap path and the
		// openLive path.
		if (errorBuffer.length()>0){ 
			Logger.getLogger("com.brarovia.sqlshark").severe("Could not open device for capture "+errorBuffer.toString()
					+ " for device "+networkCard.name);
			throw new PcapException("sqlShark could not open "+networkCard.name+" for live capture");
		}
		
		
		// A blank filter is compiled once into the field for signalClose to reinstall; failure is
		// only logged.
		int returnStatus=pcap.compile(bpfProgram, "", 0, 0);
		if (returnStatus!=0){
			String errorMessage="PCAP error "+returnStatus +" , could not compile blank filter"+ "" 
			+" , Error Buffer["+pcap.getErr()+"]";
			Logger.getLogger("com.brarovia.sqlshark").severe(errorMessage);
		}
		
		
		// Argument 0 selects blocking mode, so dispatch waits for packets up to the read timeout;
		// on failure the handle is closed before the exception is thrown.
		pcap.setNonBlock(0, errorBuffer);
		if (errorBuffer.length()>0){ 
			Logger.getLogger("com.brarovia.sqlshark").severe("Could not enter PROMISCUOUS mode "+errorBuffer.toString()
					+ " for device "+networkCard.name);
			pcap.close();
			throw new PcapException("sqlShark could not enter PROMISCUOUS mode for device "+networkCard.name);
		}

		Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO,"Device "+networkCard+" opened successfully");
	}
	
	/**
	 * Only empties the text; the filter already installed on the handle stays in force until the
	 * next addFilter installs a new combined string.
	 */
	void clearFilters(){
		Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Clearing existing filters "+filterBuffer.toString());
		filterBuffer.delete(0, filterBuffer.length());
	}
	
	/**
	 * Filters accumulate: after "tcp port 1433" and then "tcp port 5000", the handle runs "tcp
	 * port 1433 or tcp port 5000". The text is appended before compiling, so an expression that
	 * fails to compile or install stays in filterBuffer until clearFilters.
	 */
	void addFilter(String filter) throws PcapException{
		Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "Adding new filter "+filter);
		// A fresh program on every call; the blank program in the field is kept for signalClose.
		PcapBpfProgram bpfProgram = new PcapBpfProgram();
		if (filterBuffer.length()>0){
			filterBuffer.append(" or ");
		}
		filterBuffer.append(filter);

		String bpfProgramString = filterBuffer.toString();
		int returnStatus=pcap.compile(bpfProgram, bpfProgramString, 0, 0);
		if (returnStatus!=0){
			String errorMessage="PCAP error "+returnStatus +" , could not apply filter , "+bpfProgramString 
			+" , Error Buffer["+pcap.getErr()+"]";
			Logger.getLogger("com.brarovia.sqlshark").severe(errorMessage);
			throw new PcapException("sqlShark could not apply filter "+bpfProgramString);
		}
		returnStatus=pcap.setFilter(bpfProgram);
		// The handle keeps its own copy of the installed filter.
		Pcap.freecode(bpfProgram);
		if (returnStatus!=0){
			String errorMessage="PCAP error "+returnStatus +" , could not apply filter , "+bpfProgramString 
			+" , Error Buffer["+pcap.getErr()+"]";
			Logger.getLogger("com.brarovia.sqlshark").severe(errorMessage);
			throw new PcapException("sqlShark could not apply filter "+bpfProgramString);
		}
		Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO, "New filter list "+filterBuffer.toString());
	}

	/**
	 * Processes at most 1000 packets per call. The handler gets a one-element array so it can set
	 * a flag that is still visible after dispatch returns. The result is true on a pcap error
	 * (-1), on a breakloop (-2), or when the handler set the flag; a normal count, including 0
	 * after a quiet timeout, gives false.
	 */
	boolean dispatchPackets(BlockingQueue<TcpSegment> outputQueue){
		boolean exitLoop=false;
		boolean reconnectInd[]=new boolean[1];
		reconnectInd[0]=false;
		// Maps the native link type to jNetPcap's id; any id other than 1 throws
		// IllegalStateException with SSAppMessages.exception1 and the link type's name.
		int datalink = JRegistry.mapDLTToId(pcap.datalink());
		if (datalink != 1) { // we need an Ethernet
			throw new IllegalStateException(SSAppMessages.exception1+" "+Pcap.datalinkValToName(pcap.datalink()));
		}
		int returnStatus = 0;
		returnStatus = pcap.dispatch(1000, new PacketHandler(this,outputQueue,reconnectInd), outputQueue);
		switch (returnStatus) {
			case -1:{
				if (Logger.getLogger("com.brarovia.sqlshark").isLoggable(Level.SEVERE))
					Logger.getLogger("com.brarovia.sqlshark").severe("executeDispatch: dispatch  encountered pcap error, "+pcap.getErr()+" terminating capture loop ...");
				exitLoop = true; break;
			}
			case -2:{
				if (Logger.getLogger("com.brarovia.sqlshark").isLoggable(Level.SEVERE))
					Logger.getLogger("com.brarovia.sqlshark").severe("executeDispatch: dispatch  encountered breakloop call, terminating capture loop ...");
				exitLoop = true; break;
			}
		}
		return exitLoop | reconnectInd[0];
	}


	/**
	 * Must run before close. breakloop makes a running dispatch return -2, so dispatchPackets
	 * reports true. On non-WinPcap the blank filter is installed first.
	 */
	void signalClose() {
		int returnStatus;
		// Reinstalls the blank program from the constructor, replacing any filter set by
		// addFilter; a failure is only logged and closing continues.
		if (pcap!=null && !WinPcap.isSupported()){
			returnStatus=pcap.setFilter(bpfProgram);
			if (returnStatus!=0){
				String errorMessage="PCAP error "+returnStatus +" , could not apply filter 'frame'"
				+" , Error Buffer["+pcap.getErr()+"]";
				Logger.getLogger("com.brarovia.sqlshark").severe(errorMessage);
			}		
		}

		if (pcap!=null){
			pcap.breakloop();
		}
		
		closed=true;
		Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO,"NetworkInterface signalClose() completed");
	}
	
	/**
	 * Throws unless signalClose has run.
	 */
	void close(){
		if (!closed){
			throw new IllegalStateException("call signalClose before close");
		}
		if (pcap!=null){
			pcap.close();
		}
		Logger.getLogger("com.brarovia.sqlshark").log(Level.INFO,"NetworkInterface close() completed");
	}	
	
	/**
	 * Leaves pcap null, which signalClose and close allow for.
	 */
	private NetworkInterface(){
		// do nothing default constructor
	}


	/**
	 * Parse the server version string into an integer
	 * 
	 * @param serverVersionString server version name
	 * @return an integer identifying the version, or -1 if it is not known
	 */
	public static int parseServerVersion(String serverVersionString) {
		// Matching ignores case but must otherwise be exact, and the codes run from 0 to 5 in the
		// order of the checks, e.g. "sql server 2005" gives 1. A null argument throws
		// NullPointerException at the first equalsIgnoreCase call.
		if (serverVersionString.equalsIgnoreCase("SQL Server 2000")){
			return 0;
		}else if (serverVersionString.equalsIgnoreCase("SQL Server 2005")) {
			return 1;
		}else if (serverVersionString.equalsIgnoreCase("SQL Server 2008")) {
			return 2;
		}else if (serverVersionString.equalsIgnoreCase("Sybase ASE 11/12")) {
			return 3;
		}else if (serverVersionString.equalsIgnoreCase("Sybase ASE 15")) {
			return 4;
		}else if (serverVersionString.equalsIgnoreCase("Sybase SQL Anywhere 11")) {
			return 5;
		}
		return -1;
	}
}
