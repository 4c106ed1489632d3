package com.velmera.mojotags;

import java.io.InputStream;

/**
 * Fixed-size ring buffer guarded by objSync. write never blocks and stores only what fits.
 */
public class AudioStream extends InputStream
	{
	private Object objSync = new Object();
	
	private byte[] abBfr;   // The buffer
	
	private int iPut;		// Position to store input data
	private int iGet;		// Position to get next piece of data
	/**
	 * Needed to tell a full buffer from an empty one when iPut equals iGet.
	 */
	private int iCnt;		// Number of bytes in the buffer
	
	public AudioStream(int iBufferSize) {
		abBfr = new byte[iBufferSize];
		
		iPut = 0;
		iGet = 0;
		iCnt = 0;
	}

	public int write(byte[] abData, int iOff, int iLen) {
		int iWritten = 0;
		
		synchronized (objSync) {
			int iAvail;
			
			// Stops when the buffer is full or closed. For example, a buffer of 8 holding 6 stores
			// only 2 of 5 bytes, and write returns 2.
			while ((iLen > 0) && (abBfr != null) && (iCnt != abBfr.length)) {
				// Space available is up to the end of the buffer if
				// putting is ahead of (or at same as) getting, otherwise
				// it is amount between putting and getting positions.
				if (iPut >= iGet) {
					iAvail = abBfr.length - iPut;
				}
				else {
					iAvail = iGet - iPut;
				}
				
				// Get smaller of the two, what is available in buffer
				// and how much remains to be added
				if (iAvail > iLen) {
					iAvail = iLen;
				}
				
				System.arraycopy(abData, iOff, abBfr, iPut, iAvail);
				
				iLen -= iAvail;			// Take it away
				iWritten += iAvail;		// But add it here
				iOff += iAvail;			// Next position in data
				iCnt += iAvail;			// That many more in the buffer
				iPut += iAvail;			// Next position in buffer
				
				// If reached end of buffer, wrap position
				if (iPut >= abBfr.length) {
					iPut -= abBfr.length;
				}
			}
		}
		
		return iWritten;
	}
	
	@Override
	public int available() {
		return iCnt;
	}

	@Override
	public void close() {
		synchronized (objSync) {
			// After this, reads return -1 and writes store nothing.
			abBfr = null;	// Release the buffer
			iCnt = 0;		// No more available data
			iPut = iGet;	// Clear buffer
		}
	}

	@Override
	public void mark(int readlimit) {
		// Not supported
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() {
		int iReadVal = -1;		// Value to return, -1 when empty or closed
		int iBytesRead;			// Number of bytes actually read
		
		byte bt[] = new byte[1];
		
		do {
			// Try to read one byte from buffer to my byte array
			iBytesRead = read(bt);
			
			// If I got one
			if (iBytesRead > 0) {
				// Masked so the byte is returned as 0..255.
				iReadVal = bt[0] & 0xFF;	// Use its value
			}
		} while (iBytesRead == 0);		// Repeat if no bytes read
		
		return iReadVal;
	}

	@Override
	public int read(byte[] b) {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) {
		int iBytesRead;
		
		synchronized (objSync) {
			if (abBfr == null) {
				iBytesRead = -1;
			}
			else if ((off < 0) ||
					 (len < 0) ||
					 ((off + len) > b.length) ||
					 (iCnt == 0)) {
					 
				// Returns -1 both when the stream is closed and when no data is buffered.
				iBytesRead = -1;
			}
			else {
				// Max number of bytes I can return to client is what
				// is in the buffer or the length request, whichever is
				// smaller
				if (len > iCnt) {
					len = iCnt;
				}
				
				// This variable keeps track of how many bytes I need to
				// return to satisfy the client
				int iNRemain = len;
				
				// While I still need to return bytes
				while (iNRemain > 0) {
					int iAvail;
					
					// If get is behind put, client gets from get
					// position up to put position
					if (iGet < iPut) {
						iAvail = iPut - iGet;
					}
					// Otherwise client gets from get position to end of buffer
					else {
						iAvail = abBfr.length - iGet;
					}
					
					// Client gets min(iAvail, iNRemain) bytes
					if (iAvail > iNRemain) {
						iAvail = iNRemain;
					}

					System.arraycopy(this.abBfr, iGet, b, off, iAvail);

					off += iAvail;		// More bytes client can fill
					iNRemain -= iAvail; // I have that many fewer to send
					iCnt -= iAvail;		// And that many fewer available
					iGet += iAvail;		// And that many bytes processed
					
					// If I got to end of buffer, wrap to beginning of
					// buffer
					if (iGet >= abBfr.length) {
						iGet -= abBfr.length;
					}
				}
				
				// len was clamped to iCnt, so this equals the bytes actually copied.
				iBytesRead = len;	// Return could equal requested length
			}
		}

		return iBytesRead;
	}

	@Override
	public void reset() {
		// Not supported
	}

	@Override
	public long skip(long n) {
		long nGained = 0;

		synchronized (objSync) {
			if ((n >= 0) && (iCnt != 0) && (abBfr != null)) {
				// Max I can skip is number bytes in buffer
				if (n > iCnt) {
					// For example, with 5 bytes buffered, skip(10) skips 5 and returns 5. It
					// returns 0 when the stream is empty or closed.
					n = iCnt;
				}
				
				iCnt -= n;
				iGet += n;
				
				if (iGet >= abBfr.length) {
					iGet -= abBfr.length;
				}

				nGained = n;
			}
		}
		
		return nGained;
	}

}
