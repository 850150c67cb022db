/*
 * Keeps a TCP link to a device and exchanges framed messages over it. A sender thread started by
 * the constructor drains a queue of frames built by Send. A receiver thread started by
 * SetConnectionParameter connects, reads, splits the stream into frames between 0xFE and 0xFF,
 * decodes them and hands them to the SocketInterface callbacks. The two threads share the streams:
 * the sender waits until the receiver has set os, and either side closes is to make the receiver
 * drop the link and reconnect after retryConnectionTimeout. Disconnect ends the receive loop,
 * while the sender loop has no exit.
 */
package it.ud.microtek.app.socket;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SocketClient {

	private volatile DataOutputStream os = null;
	private InputStream is = null;
	private Socket socket = null;
	/**
	 * Marks the one receive loop allowed to run; clearing it makes the current loop exit at its
	 * next check.
	 */
	private volatile Thread receiveThread = null;
	private Thread sendThread = null;
	private boolean socketConnected = false;
	private int connectionTimeout;
	private long retryConnectionTimeout;
	private SocketInterface socketInterface;
	private String serverIpAddress;
	private int serverPort;
	private int timeout;
	private boolean run;
	/**
	 * Scratch buffer for Send's encoded payload, grown to twice the prepared length when too small
	 * and reused otherwise.
	 */
	private byte []multiByte = null;
	private byte []emptyBinary = new byte[0];
	static final Object mLock = new Object();
	private LinkedBlockingQueue<SocketMessage> buffers;
	private Object sendPauseLock;
	
	public SocketClient (SocketInterface i, int connectionTimeout, long retryConnectionTimeout) {
		socketInterface = i;
		this.connectionTimeout = connectionTimeout;
		this.retryConnectionTimeout = retryConnectionTimeout;
		run = true;
		sendPauseLock = new Object();
		buffers = new LinkedBlockingQueue<>();
		sendThread = new Thread(new SendSocketThread());
		sendThread.start();
	}	
	
	public synchronized void ConnectionStatus(){
		socketInterface.ConnectionStatus(socketConnected);
	}

	/**
	 * An empty address or port 0 is ignored. A change in any parameter closes the input stream, so
	 * the blocked read fails and the receive loop reconnects with the new values; the receive
	 * thread is started only when none exists.
	 */
	public synchronized void SetConnectionParameter(String _serverIpAddress, int _serverPort, int _timeout) {

		boolean conn_params_changed = false;
		
		if(_serverIpAddress.isEmpty() || _serverPort == 0)
			return;
		if(serverIpAddress == null || !serverIpAddress.equals(_serverIpAddress)) {
			serverIpAddress = _serverIpAddress;
			conn_params_changed = true;
		}
		if(serverPort != _serverPort) {
			serverPort = _serverPort;
			conn_params_changed = true;
		}
		if(timeout != _timeout) {
			timeout = _timeout;
			conn_params_changed = true;
		}

		if(conn_params_changed) {		
			// chiudendo lo stream il thread di ricezione si riconnette
			if(is != null)
	        	try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		if(receiveThread == null) { // effettua connessione verso device
			run = true;
			receiveThread = new Thread(new ReceiveSocketThread());
			receiveThread.start();
		}
	}

	/**
	 * run is cleared before the stream is closed so the receive loop, woken by the failing read,
	 * does not start another connection; stopThread then detaches and interrupts that thread.
	 */
	public void Disconnect() {
		run = false;
		
		if(is != null)
	        	try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		
		socketInterface.OnDisconnect();
		stopThread();
	}
	
	private synchronized void stopThread() {
        if(receiveThread != null) {
        	Thread tmpThread = receiveThread;
        	receiveThread = null;
            tmpThread.interrupt();
        }
    }
	
	public void Send(String msg) {
		Send(msg, emptyBinary);
	}
	
	/**
	 * ISO-8859-1 turns each char up to 255 into one byte. The frame is 0xFE, the type byte, the
	 * encoded payload and 0xFF: for type 1 and payload {0x41, 0xFC}, MultiByte gives {0x41, 0xFA,
	 * 0x02} and the frame is {FE, 01, 41, FA, 02, FF}. The notify wakes a sender waiting on an
	 * empty queue.
	 */
	public void Send(String msg, byte []binary) {

		byte []bytes;
		try {
			bytes = msg.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			bytes = msg.getBytes();
		}

		SocketInterface.PreparedData pd = socketInterface.PrepareData(bytes, binary);
		byte []send;
		int x = -1, i;
		
		// Each input byte yields at most two output bytes, so twice the length always fits.
		if(multiByte == null || multiByte.length < pd.length * 2)
			multiByte = new byte[pd.length * 2];

		i = MultiByte(pd.msg, pd.length, multiByte, multiByte.length);
		send = new byte[i + 3];			
		send[++x] = (byte) 0xFE;
		send[++x] = (byte) pd.type;
			
		System.arraycopy(multiByte, 0, send, ++x, i);
		x += i;
		send[x] = (byte) 0xFF;
		
		SocketMessage buffer = new SocketMessage(send);

		try {
			buffers.offer(buffer,500, TimeUnit.MILLISECONDS);
			Log("C: Add to send " + send.length);
		} catch (Exception e) {
			Log("Fallito aggiunta al buffers: " + e.getMessage());
		}
		synchronized (sendPauseLock) {
			sendPauseLock.notify();
		}
	
	}
	
	/**
	 * Escapes every byte of 250 or more as 0xFA followed by the byte minus 250, so 0xFE becomes
	 * 0xFA 0x04 and no 0xFE or 0xFF appears in the payload. Returns the number of bytes written.
	 */
	private int MultiByte(byte []in, int m, byte []out, int inOutSize) {

		byte x = (byte) 250; // fa -- Se è almeno 250, salvo con fa e sottraggo 250
		int sx = 0;

		for(int j = 0; j < m; j++) {
			int a = (in[j]) & 0xFF;

			if(a >= 250) {
				out[sx++] = x;
				a -= 250;
			}

			out[sx++] = (byte) a;
		}

		return sx;
	}
	
	/**
	 * Reverses the escaping: 0xFA then n gives n+250 for n up to 5, otherwise n+240. 0xFB then a
	 * count then a byte writes that byte count times, so FB 03 41 gives 41 41 41. Writing stops at
	 * the end of out, and the decoded length is returned.
	 */
	private int DeMultiByte(byte []in, int in_len, byte []out) {

		boolean flag_f = false, flag_ff = false;
		int newByte;
		int repeat = 1;
		int j = 0;
		
		for(int i = 0; i < in_len; i++) {
			newByte = in[i] & 0xff;

			if(newByte == 0xFB)
				flag_ff = true;
			else if(newByte == 0xFA)
				flag_f = true;
			else {
				if(flag_f) {
					if(newByte <= 5) // 0..5 dopo fa tornano 250..255
						newByte += 250;
					else
						newByte += 240;
					flag_f = false;
				}
				
				if(flag_ff) {
					repeat = newByte; // Prendo TOT di newByte
					flag_ff = false;

					continue;
				} else {	
					for (int k = 0; k < repeat && j < out.length; k++) {
						out[j++] = (byte) newByte;
					}				
					repeat = 1;
				}
			}
		}
		
		return j;
	}

	
	private void Log(String s) {
	}

	public class SendSocketThread implements Runnable{

		@Override
		public void run() {
			while (true) {
				try {
					// Waits only with nothing queued, so a Send that came before this wait isn't lost.
					synchronized (sendPauseLock){
						if (buffers.isEmpty())
							sendPauseLock.wait();
					}
					// Polls until the receive thread has connected and published an output stream.
					while (os == null) {
						Thread.sleep(100);
					}
					Log("Sending ["+(os!=null)+"]["+buffers.isEmpty()+"]...");
					if ((os != null) && (!buffers.isEmpty())) {

						SocketMessage sendMessage = buffers.poll();

						while (sendMessage != null) {
							byte[] toSend = sendMessage.Get();
							os.write(toSend);
							os.flush();
							socketInterface.OnTx(toSend.length);
							Log("... " + toSend.length + " bytes sent");
							sendMessage = buffers.poll();
						}
					}
				} catch (Exception e) {
					// A failure while writing closes the input stream, forcing the receiver to
					// drop this connection and reconnect, and is reported through OnError.
					String eMessage = e.toString();

					if (is != null)
						try {
							is.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					if(!eMessage.equals(""))
						socketInterface.OnError(eMessage);
				}
			}
		}
	}

	public class ReceiveSocketThread implements Runnable{

		private int msgLen;
		private int pos;
		private int INIT_LENGTH = -1;

		@Override
		public void run() {
			byte[] buf = new byte[2048];
			int bytes_read;
			// Raw bytes collect in array, onReceive copies one frame body into msg, and
			// DeMultiByte expands it into out.
			byte []array = new byte[65568], msg = new byte[65568], out = new byte[65568];

			// A thread that Disconnect stopped ends here even if a new one has set run again.
			while (run && receiveThread == Thread.currentThread()) {
				socketConnected = false;
				String error = "";
				try {
					Log("C: Connecting to "+ serverIpAddress +":[" + serverPort + "]...");
					socket = new Socket();
					socket.connect(new InetSocketAddress(serverIpAddress,serverPort),connectionTimeout);
					socket.setTcpNoDelay(true);
					Log("C: ...connected");

					socketConnected = true;
					is = socket.getInputStream();
					os = new DataOutputStream(socket.getOutputStream());
					socketInterface.OnError("");
					pos = 0;
					msgLen = INIT_LENGTH;

					while (true) {
						// The read is capped at the room left in array, so the copy below never
						// overflows it.
						if ((bytes_read = is.read(buf, 0, Math.min(buf.length, array.length - pos))) == -1) {
							error = "Input stream closed";
							socket.close();
							Log("C: Closed.");
							break;
						}
						socketInterface.OnRx(bytes_read);
						System.arraycopy(buf, 0, array, pos, bytes_read);
						pos += bytes_read;
						// Loops because one read can complete several frames; msgLen is reset so
						// the next frame must begin with a new 0xFE.
						while (onReceive(array, Math.min(pos, array.length), msg)) {
							int i = DeMultiByte(msg, msgLen, out);
							socketInterface.OnNewMessage(out, i);
							msgLen = INIT_LENGTH;
						}

						// buffer pieno: si riparte dall'inizio
						if(array.length - pos < 1) {
							pos = 0;				
						}
					}
				} catch (Exception e) {
					Log.e("ClientActivity", "C: Error", e);
					error = e.getMessage();
				} finally {
					// Both streams are nulled so the sender waits for the next connection instead
					// of writing to a closed one.
					if(os != null) {
						try {
							os.close();
						} catch (IOException e) {
							error = "Output stream error!";
						}
						os = null;
					}		
					if(is != null) {
						try {
							is.close();
						} catch (IOException e) {
							error = "Input stream error!";
						}
						is = null;
					}
					socketConnected = false;
				}
				// error is null when the exception carried no message.
				if(error != null && !error.equals("")) {
					socketInterface.OnError(error);
				}
				try {
					// After the retry pause, frames queued longer than that pause are discarded
					// before the next connection attempt.
					Thread.sleep(retryConnectionTimeout);
					LinkedBlockingQueue<SocketMessage> oldBuffer = new LinkedBlockingQueue<>();
					for (SocketMessage sm: buffers) {
						if(sm.IsOld(retryConnectionTimeout)) {
							oldBuffer.offer(sm);
						}
					}
					// Only the old ones go, so a message queued meanwhile stays.
					buffers.removeAll(oldBuffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Estrae in array il prossimo messaggio tra 0xFE e 0xFF e sposta il resto all'inizio del buffer
		private boolean onReceive(byte []msg_array, int len, byte [] array) {
			int i;

			// Scans from the start each time: 0xFE opens a frame, bytes outside a frame are
			// skipped, and a body longer than array abandons the frame. On 0xFF after a non-empty
			// body the bytes past it move to the front and pos is updated; when no frame closes,
			// pos stays and the partial frame is rescanned after the next read.
			for (i = 0; i < len; i++) {
				if (msg_array[i] == (byte) 0xFE) {
					msgLen = 0;
				} else if (msg_array[i] == (byte) 0xFF) {
					if (msgLen > 0) {
						i++;
						if (i < len) {
							pos = len - i;
							System.arraycopy(msg_array, i, msg_array,0, pos);
						} else {
							pos = 0;
						}
						return true;
					} else
						continue;
				} else if(msgLen != INIT_LENGTH) {
					if (msgLen < array.length)
						array[msgLen++] = msg_array[i];
					else
						msgLen = INIT_LENGTH;
				}
			}

			return false;
		}
	}
}
