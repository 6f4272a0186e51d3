/*
 * Receives UDP datagrams on the port given in a URI and copies each payload, without its first 8
 * bytes, into the caller's buffer, reusing one 1400-byte packet for every receive.
 */
package cn.melsadex.maudio;

import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class MAudioMixSource implements Closeable {
	
	private DatagramSocket socket;
	private DatagramPacket datagramPacket;

	public MAudioMixSource(Uri url) throws IOException {
		// The URI's host and port only become the packet's address; receive overwrites it with
		// each sender.
		final InetSocketAddress serverAddress = new InetSocketAddress(url.getHost(), url.getPort());
	    socket = new DatagramSocket(url.getPort());
	    socket.setReuseAddress(true);
	    socket.setReceiveBufferSize(1024*512);
	    // Datagrams longer than 1400 bytes are truncated to 1400.
	    datagramPacket=new DatagramPacket(new byte[1400], 0, 1400, serverAddress);
	}

	public int receiveData(int timeout, byte[] buffer) throws IOException {
		int len;
	    // A receive that waits longer than timeout ms throws SocketTimeoutException.
	    socket.setSoTimeout(timeout);
	    socket.receive(datagramPacket);
	    // Example: a 1008-byte datagram into a 1024-byte buffer gives min(1032, 1008) = 1008, so
	    // 1000 payload bytes are copied and 1008 (header included) is returned. Datagrams of 8
	    // bytes or fewer copy nothing.
	    if ((len=Math.min(buffer.length+8, datagramPacket.getLength()))>8){
	    	System.arraycopy(datagramPacket.getData(), datagramPacket.getOffset()+8, buffer, 0, len-8);
	    }
	    // Restores the packet's length to the full array, since receive shrinks it to the last
	    // datagram's size.
	    datagramPacket.setData(datagramPacket.getData());
	    return len;
	}

	@Override
	public void close() throws IOException {
		if (socket!=null) {
			socket.close();
		}
		socket = null;
	}
}
