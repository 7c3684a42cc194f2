package com.brarovia.sqlshark.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jnetpcap.Pcap;
import org.jnetpcap.PcapHeader;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.protocol.network.Ip4;
import org.jnetpcap.protocol.network.Ip6;
import org.jnetpcap.protocol.tcpip.Tcp;

/**
 * A captured TCP segment; reassembles the payload of a TCP stream into its last segment.
 */
final class TcpSegment implements CapturedPacket {
 
  private int dbServerType = -1;
  private byte[] payload = null;
  private Date timestamp = null;
  private String srcHost = null;
  private String srcPort = null;
  private String destHost = null;
  private String destPort = null;
  private String clientKey = null;
  private boolean payloadSet = false;
  private String flowKey = null;
  private long sequence = -1;
  private long acknowledgment = -1;
  private PcapPacket packet = null;

  private void setPayload(byte[] bytes) {
    payloadSet = true;
    this.payload = bytes;
  }
  
  @Override
  public byte[] getData() {
    return payload;
  }

  @Override
  public Date getTimestamp() {
    return timestamp;
  }
  

    void setDbServerType(int dbServerType) {
        this.dbServerType = dbServerType;
    }

    @Override
    public int getDbServerType() {
         return dbServerType;
    }

    @Override
    public String getDestHost() {
        return destHost;
    }

    @Override
    public String getDestPort() {
        return destPort;
    }

    @Override
    public String getSrcHost() {
        return srcHost;
    }

    @Override
    public String getSrcPort() {
        return srcPort;
    }

    boolean isPayloadSet() {
        return payloadSet;
    }

  
      @Override
  public String toString() {
    return "{" + timestamp + " [from " + srcHost + ":" + srcPort + " to " + destHost + ":" + destPort + "]" + " dbServerType=" + dbServerType + "}";
  }  
  
     @Override
  public String forwardKey() {
    return srcHost + ":" + srcPort + "to" + destHost + ":" + destPort;
  }
  
   @Override
  public String reverseKey() {
    return destHost + ":" + destPort + "to" + srcHost + ":" + srcPort;
  }  
    
    
    void setFlowKey(String key) {
        this.flowKey = key;
    }
    
    @Override
    public String getFlowKey() {
        return flowKey;
    }
    
    
    void setClientKey(String key) {
        this.clientKey = key;
    }
    
    @Override
    public String getClientKey() {
        return clientKey;
    }
    
    
    @Override
    public long getAcknowledgment() {
        return acknowledgment;
    }
    
    @Override
    public long getSequence() {
        return sequence;
    }
    
  
   void setPacket(PcapPacket packet) {
    this.packet = packet;
  } 
   
  /**
   * Extracts the packet payload and sets all the parameters obtained from the
   * headers
   *
   * @return the segment holding the reassembled stream payload, or null if
   *         no stream was completed by this packet
   */
  @SuppressWarnings("null")
  TcpSegment reassemble(Map ackMap, Map<String, Long[]> streamMapWindow, Map<String, SortedMap<Long, TcpSegment>> streamMapSegments) throws IOException {
    
    // Header lookups below assume Ethernet framing, since the frame is decoded as DLT_EN10MB.
    packet.scan(Pcap.DLT_EN10MB);

    PcapHeader hdr = packet.getCaptureHeader();
    // The timestamp is set before any early return, so a dropped frame still carries its capture
    // time.
    timestamp = new Date(hdr.timestampInMillis());

    Ip4 ip = new Ip4();
    Ip6 ipv6 = new Ip6();

    try {
      // Try saving the source and dest ip
      if (packet.hasHeader(ip)) {

        // getByAddress accepts the 4-byte IPv4 or 16-byte IPv6 form, so UnknownHostException only
        // arises from a malformed address length.
        srcHost = InetAddress.getByAddress(ip.source()).getHostAddress();
        destHost = InetAddress.getByAddress(ip.destination()).getHostAddress();

      }  else if (packet.hasHeader(ipv6)) {

        srcHost = InetAddress.getByAddress(ipv6.source()).getHostAddress();
        destHost = InetAddress.getByAddress(ipv6.destination()).getHostAddress();
      } else {
        // neither ipv4 nor ipv6?
        Logger log = Logger.getLogger("com.brarovia.sqlshark");
        String msg = "Frame has no IP header ... is this a filtered frame ? " + packet;
        log.log(Level.SEVERE, msg);
        return null;
      }
    } catch (UnknownHostException nextEx) {
      Logger log = Logger.getLogger("com.brarovia.sqlshark");
      String msg = "getNextPacket: nextEx UnknownHostException raised";
      log.log(Level.SEVERE, msg, nextEx);
      return null;
    }

    // Parse TCP header
    Tcp tcp = new Tcp();
    if (packet.hasHeader(tcp)) { // Is there a TCP header?

      sequence = tcp.seq();
      acknowledgment = tcp.ack();
      srcPort = Integer.toString(tcp.source());
      destPort = Integer.toString(tcp.destination());
      // Syn + Ack packets are discarded
      if (tcp.flags() == 18) {
        // The opposite direction's pending window and segments are cleared, so a new handshake
        // never joins bytes from an earlier window.
        if (streamMapWindow.containsKey(reverseKey())) { // Remove items from reverse map 
          streamMapWindow.remove(reverseKey());
          streamMapSegments.remove(reverseKey());
        }
        return null;
      }

      // The offset is from the start of the captured frame, which is what getByteArray expects.
      int dataOffset = tcp.getPayloadOffset(); // Offset of the data from start of JBuffer (payload of JMemory)
      int dataLength = tcp.getPayloadLength(); // Length of data

      if (dataLength != 0) {
        // A segment with no data leaves payload null and payloadSet false.
        setPayload(packet.getByteArray(dataOffset, dataLength));
      }

      // A null payload counts as zero bytes.
      long tcpPayloadLength = (getData() == null) ? 0 : getData().length;
      boolean wireReassembly = false;
      

      // An ACK with flags exactly 16 counts only if data was seen from the other side. Without an
      // ackMap entry for the reverse key, it cannot confirm anything.
      if (tcp.flags() == 16 && !ackMap.containsKey(reverseKey())) {
        // Pure ACK packet for an unknown stream : discard
        return null;
      }

      // Flag values are compared exactly, so extra bits such as URG or ECE send a packet past
      // every branch below without any stream update.
      if (tcp.flags() == 16) {
        if (tcpPayloadLength == 0) {
          if (checkAck(tcp, ackMap, streamMapWindow, streamMapSegments, reverseKey())) {
            wireReassembly = true;
          }
        } else {
          // Update window for current stream if present - Otherwise create entry
          if (updateStream(tcpPayloadLength, tcp, ackMap, streamMapWindow, streamMapSegments)) {
            wireReassembly = true;
          }
        }
      } else if (tcp.flags() == 24 || tcp.flags() == 17) {
        // Update window for current stream if present - Otherwise create entry
        if (updateStream(tcpPayloadLength, tcp, ackMap, streamMapWindow, streamMapSegments)) {
          wireReassembly = true;
        }
      }
      TcpSegment localSegment = null;
      // Assemble the payload of all packets of the stream into the last packet
      if (wireReassembly) {
        // Reassembly uses the reverse key because this packet's ACK confirms the opposite
        // direction. The TreeMap yields segments in ascending sequence order, and the concatenated
        // bytes go into the highest-sequence segment, which is what the method returns.
        Iterator<TcpSegment> it = streamMapSegments.get(reverseKey()).values().iterator();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (it.hasNext()) {
          localSegment = it.next();
          if (localSegment.getData() != null) {
            baos.write(localSegment.getData(), 0, localSegment.getData().length);
          }
        }
        if (localSegment != null) {
          localSegment.setPayload(baos.toByteArray());
        }       

         // Delete stream from map after reassemble
         streamMapWindow.remove(reverseKey());
         streamMapSegments.remove(reverseKey());
      }

      // The frame reference is dropped once parsed, so reassemble must not be called twice on one
      // segment.
      packet = null;
      return localSegment;

    } else {
      // This is not a tcp packet ... is this a filtered frame ?
      Logger log = Logger.getLogger("com.brarovia.sqlshark");
      String msg = "Frame has no tcp header ... is this a filtered frame ? " + packet;
      log.log(Level.SEVERE, msg);
      return null;
    }
  }

   /**
    * Returns true when this packet's ACK completes the opposite stream. The window array is
    * {lowest sequence seen, bytes not yet acknowledged}.
    */
   private boolean updateStream(long tcpPayloadLength, Tcp tcp, Map ackMap, Map<String, Long[]> streamMapWindow, Map<String, SortedMap<Long, TcpSegment>> streamMapSegments) {
    boolean wireReassembly = false;
    if (streamMapWindow.containsKey(forwardKey())) {
      Long param[] = streamMapWindow.get(forwardKey());
      SortedMap<Long, TcpSegment> segmentMap = streamMapSegments.get(forwardKey());
      // Duplicates are detected by sequence number alone. A retransmission with a different length
      // is ignored, so its extra bytes are never counted.
      if (!segmentMap.containsKey(tcp.seq())) {
        // Packet was not already received (to filter retransmissions)
        param[1] += tcpPayloadLength;
        segmentMap.put(tcp.seq(), this);
        // Update first sequence of the stream (lowest sequence number)
        if (tcp.seq() < param[0]) {
          // An out-of-order segment with a lower sequence becomes the new base the ACK is measured
          // from.
          param[0] = tcp.seq();
        }
      }
    } else {
      // Create stream for current source
      streamMapWindow.put(forwardKey(), new Long[]{tcp.seq(), tcpPayloadLength});
      TreeMap<Long, TcpSegment> newMap = new TreeMap<Long, TcpSegment>();
      newMap.put(tcp.seq(), this);
      streamMapSegments.put(forwardKey(), newMap);
      // Mark as unconfirmed by default (unless it is already known)
      if (!ackMap.containsKey(forwardKey())) {
        // An existing true entry is kept, so a stream confirmed before stays confirmed after its
        // window is rebuilt.
        ackMap.put(forwardKey(), Boolean.FALSE);
      }
    }
    // Has an update been received for the reverse stream? check confirmation
    if (streamMapWindow.containsKey(reverseKey())) {
      // A data packet can also carry an ACK for the other side, so sending data may complete the
      // opposite stream.
      if (checkAck(tcp, ackMap, streamMapWindow, streamMapSegments, reverseKey())) {
        wireReassembly = true;
      }
    }
    return wireReassembly;
  }
   
  /**
   * Rule: when key has a window, ackMap must hold a Boolean for key, because the unboxing below
   * needs it. updateStream creates both together.
   */
  private static boolean checkAck(Tcp tcp, Map ackMap, Map<String, Long[]> streamMapWindow, Map<String, SortedMap<Long, TcpSegment>> streamMapSegments, String key) {
    boolean wireReassembly = false;
    Long reverseParam[] = streamMapWindow.get(key);
    if (reverseParam == null) {
      return false; // Something  wrong with packet sequence - discard
    }
    // An ACK below the base means bytes before the window's start. That is only accepted once an
    // earlier ACK has confirmed the window.
    if (tcp.ack() < reverseParam[0]) {
      // ACK is lower than the first sequence of the stream
      boolean bytesConfirmed = (Boolean) ackMap.get(key);
      if (!bytesConfirmed) {
        // Was not able to check stream previously
        // Discard entire stream (most likely captured late)
        streamMapWindow.remove(key);
        streamMapSegments.remove(key);
        return false;
      } else {
        // ACK sequence is wrong but window has already been checked
        // use as is
        reverseParam[0] = tcp.ack();
      }

    } else if (tcp.ack() == reverseParam[0]) {
      // ACK is confirming zero bytes
    } else if (tcp.ack() > reverseParam[0]) {
      // ACK is confirming a number of bytes
      if (reverseParam[1] - (tcp.ack() - reverseParam[0]) < 0) {
        // If ack number is larger then the window this means that the 
        // capture started after the initiation of the window 
        // In this case discard this window
        streamMapWindow.remove(key);
        streamMapSegments.remove(key);
        return false;
      } else {
        // Confirm window verification has been performed - Store value
        ackMap.put(key, true);
        // Example: base 1000 with 150 pending. An ACK of 1100 leaves 50 and moves the base to
        // 1100. A later ACK of 1150 leaves 0 and triggers reassembly.
        reverseParam[1] = reverseParam[1] - (tcp.ack() - reverseParam[0]);
        if (reverseParam[1] == 0) {
          // Stream was reassembled
          wireReassembly = true;
          // ACK >>  last sequence number of stream
        } else if (reverseParam[1] < 0) {
          // Something bad - This means that the packet captured did not
          // match the sequence+ length
        } else if (reverseParam[1] > 0) {
          // Update sequence number of stream to current ACK
          reverseParam[0] = tcp.ack();
        }
      }
    }
    
    return wireReassembly;
  }
   
}
