/*
 * Finds named database server instances on a host by UDP discovery and returns them as display
 * strings of the form "name [port]". discoverInstances picks the SQL Server or the Sybase routine
 * from the exact product label and returns an empty array for any other label. Both routines log
 * any exception and return the entries collected before it, so a timeout or an unreachable host
 * yields an empty array rather than an error.
 */
package com.brarovia.sqlshark.framework;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSSQLServerInstanceFinder {


	public static String[] discoverInstances(String product, String serverAddress) {
		if (product.equals("Microsoft SQL Server")){
			return discoverSqlServerInstances(serverAddress);
		}else if (product.equals("Sybase (ASE/SQL Anywhere)")){
			return discoverSybaseInstances(serverAddress);
		}
		return new String[0];
	}


	/**
	 * Runs the request through a DiscoveryThread on a daemon thread and blocks on join until that
	 * thread ends. Each reply is parsed by offsets: byte 39 is one more than the name length, the
	 * name starts at byte 40, and the port is read four bytes past the name's end. For example, a
	 * length byte of 6 gives a 5-byte name at bytes 40 to 44 and a port read at 48. A repeated
	 * name and port pair is kept only once.
	 */
	private static String[] discoverSybaseInstances(String serverAddress) {
		List<String> resultList=new ArrayList<String>();
		try{
			DatagramSocket socket=new DatagramSocket(null);
			socket.bind(null);
			socket.setSoTimeout(10000);
			socket.setBroadcast(true);
			InetAddress sybaseServerAddress=InetAddress.getByName(serverAddress);
			byte[] message=new byte[]{
				(byte)0x1b,0x00,0x00,0x3d,0x00,0x00,0x00,0x00,0x12,0x43,0x4f,0x4e,0x4e,0x45,0x43,0x54,
				0x49,0x4f,0x4e,0x4c,0x45,0x53,0x53,0x5f,0x54,0x44,0x53,0x00,0x00,0x00,0x01,0x00,
				0x00,0x04,0x00,0x05,0x00,0x05,0x00,0x00,0x01,0x02,0x00,0x00,0x03,0x01,0x01,0x04,
				0x08,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x07,0x02,0x04,0x4d};
			List<byte[]> results=new ArrayList<byte[]>();
			DatagramPacket receiveBuffer=new DatagramPacket(new byte[256],256);
			Thread t=new Thread(new DiscoveryThread(socket,message,receiveBuffer,sybaseServerAddress,results),
				"ssSybaseSqlAnywhereDiscovery");
			t.setDaemon(true);
			t.start();
			t.join();
        for(int i=0;i<results.size();i++){
        	byte[] thisResult=results.get(i);
        	byte[] tempBuffer=new byte[thisResult[39]-1];
        	System.arraycopy(thisResult, 40, tempBuffer,0,tempBuffer.length);
        	String instanceName=new String(tempBuffer,"UTF-8");
        	int startIndex=39+tempBuffer.length+4;
        	String port=Integer.toString(ByteUtils.readInt(thisResult,startIndex));
        	String instanceLine = instanceName+" ["+port+"]";
            if (!resultList.contains(instanceLine)){
	        	resultList.add(instanceLine);
            }
        }
        }catch (Exception e){
        	Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE,
        			"Unable to perform discovery of instances on server address "+serverAddress,e);
        }
        return resultList.toArray(new String[0]);
	}


	/**
	 * Sends one byte to UDP port 1434 and reads only the first reply, waiting up to 20 seconds.
	 * The reply is decoded as cp1252 after its first 3 bytes, split into instances at ";;" and
	 * into tokens at ";", and the tokens after InstanceName and tcp give name and port. For
	 * example, "InstanceName;INST1;tcp;1433" yields "INST1 [1433]", and an instance lacking either
	 * key is dropped.
	 */
	private static String[] discoverSqlServerInstances(String serverAddress) {
		List<String> resultList=new ArrayList<String>();
		try (DatagramSocket socket=new DatagramSocket()) {
			socket.setSoTimeout(20000);
			socket.setBroadcast(true);
			DatagramPacket packet=new DatagramPacket(new byte[]{2},1,InetAddress.getByName(serverAddress),1434);
			socket.send(packet);
			packet=new DatagramPacket(new byte[1000],1000);
			socket.receive(packet);
			byte[] tempBuffer=new byte[packet.getLength()-3];
			System.arraycopy(packet.getData(), 3, tempBuffer,0,tempBuffer.length);
			String discoveryResult=new String(tempBuffer,"cp1252");
			String[] instances=discoveryResult.split(";;");
			for(int i=0;i<instances.length;i++){
				String[] thisInstance=instances[i].split(";");
				String instanceName=null;
				String instancePort=null;
				for(int j=0;j<thisInstance.length;j++){
					String tempToken=thisInstance[j];
					if (tempToken.equalsIgnoreCase("InstanceName")) {
						instanceName=thisInstance[j+1];
					}else if (tempToken.equalsIgnoreCase("tcp")) {
						instancePort=thisInstance[j+1];
					}
				}
				if(instanceName!=null && instancePort!=null){
					resultList.add(instanceName+" ["+instancePort+"]");
				}
			}
		}catch (Exception e) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE,
					"Unable to perform discovery of instances on server address "+serverAddress,e);
		}
		return resultList.toArray(new String[0]);
	}


		/**
		 * Runs a Sybase discovery and discards the returned array.
		 */
		public static void main(String[] args) {
			discoverInstances("Sybase (ASE/SQL Anywhere)","192.168.1.105");
		}
}
