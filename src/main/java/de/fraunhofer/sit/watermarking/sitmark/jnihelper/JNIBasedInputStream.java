/*
 * Streams a byte sequence of known total length (watermarkedDataLength) through a movable window:
 * watermarkedDataBuffer holds one chunk, and globalBufferStartPos says where that chunk starts in
 * the whole sequence, so the buffer position plus that start is the global read position. Reads
 * copy from the window and call the subclass's fillBuffer with the current global position
 * whenever the window runs dry. The code relies on fillBuffer leaving the buffer's current byte at
 * that global position. Seeking through skip, mark and reset clamps targets to [0, length] and
 * moves inside the window or refills it.
 */
package de.fraunhofer.sit.watermarking.sitmark.jnihelper;

import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

abstract public class JNIBasedInputStream extends InputStream {

	/**
	 * 1024 * 1024 = 1048576 bytes.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

	/**
	 * Logger to write log messages
	 */
	static Logger logger = Logger.getLogger(JNIBasedInputStream.class.getCanonicalName());

	/**
	 * Maximum buffer size of this streaming stream helper
	 */
	public static int BUFFER_SIZE = DEFAULT_BUFFER_SIZE;

	/**
	 * Global offset of the first byte in watermarkedDataBuffer.
	 */
	protected long globalBufferStartPos;

	/**
	 * Global offset stored by mark and restored by reset; it starts at 0.
	 */
	protected long markedPosition;

	protected ByteBuffer watermarkedDataBuffer;

	/**
	 * Total byte count of the streamed data, and the end-of-stream bound for reads and seeks.
	 */
	protected long watermarkedDataLength;

	@Deprecated
	@Override
	public int read() throws IOException {

		final byte[] dst = new byte[1];
		// Returns the unsigned value 0–255, so a 0xFF byte gives 255 and is not confused with -1.
		final int readCount = read(dst, 0, 1);
		// unsigned byte value, -1 at end of stream
		return (readCount < 1) ? -1 : (dst[0] & 0xFF);

	}

	@Override
	public int read(byte[] b) throws IOException {

		return read(b, 0, b.length);

	}

	@Override
	public int read(byte[] dst, int off, int len) throws IOException {

		// The request is cut down to the bytes left in the stream, so the bounds check and the
		// loop below only deal with data that exists.
		int length = determineNumberOfBytesToRead(len);

		if ((off + length) > dst.length) {
			throw new IndexOutOfBoundsException("Cannot fit " + length + " available bytes starting at offset " + off
					+ " into given buffer of length " + dst.length);
		}

		// At or past the end this returns -1 even when len is 0.
		if (getGlobalPosition() >= watermarkedDataLength) {
			return -1;
		}

		int offset = off;
		int readBytes = 0;

		while (readBytes < length) {

			int toRead = length - readBytes;

			int remaining = watermarkedDataBuffer.remaining();

			// For example, with 3 bytes left in the window and 5 requested, the else branch copies
			// 3 and refills, and the next pass copies the last 2 and returns 5.
			if (toRead <= remaining) {

				watermarkedDataBuffer.get(dst, offset, toRead);
				readBytes += toRead;
				return readBytes;

			} else {

				watermarkedDataBuffer.get(dst, offset, remaining);
				readBytes += remaining;
				offset += remaining;

				try {
					// The refill starts at the global position just after the copied bytes, so the
					// next pass continues without a gap.
					fillBuffer(getGlobalPosition());
				} catch (final JNIHelperException e) {
					throw new IOException(e);
				}

			}

		}

		return readBytes;

	}

	@Override
	public int available() throws IOException {
		final long availableBytesAsLong = watermarkedDataLength - getGlobalPosition();

		return (availableBytesAsLong > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) availableBytesAsLong;

	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
		// readlimit is ignored: the mark is a global offset, so reset can go back any distance.
		markedPosition = globalBufferStartPos + watermarkedDataBuffer.position();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void reset() throws IOException {
		position(markedPosition);
	}

	@Override
	public long skip(long n) throws IOException {
		final long oldPosition = getGlobalPosition();
		position(oldPosition + n);
		// Returns the distance actually moved after clamping: at position 10 of 15, skip(100)
		// stops at 15 and returns 5, and a negative n moves backwards.
		return getGlobalPosition() - oldPosition;
	}

	protected void position(long newPosition) throws IOException {

		final long checkedPosition = checkPosition(newPosition);

		if (checkedPosition >= globalBufferStartPos
				&& checkedPosition < globalBufferStartPos + watermarkedDataBuffer.remaining()) {
			((Buffer) watermarkedDataBuffer).position((int) (checkedPosition - globalBufferStartPos));
		} else {
			try {
				// fillBuffer's JNIHelperException is a WatermarkException, so it is caught here
				// and rethrown as an IOException.
				fillBuffer(checkedPosition);
			} catch (final WatermarkException e) {
				throw new IOException(e);
			}
		}

	}

	/**
	 * Clamps to [0, watermarkedDataLength]: -5 gives 0, and length + 3 gives length, which is end
	 * of stream.
	 */
	protected long checkPosition(long globalPosition) {

		if (globalPosition < 0) {
			// invalid negative position: skip to start position
			logger.fine("Negative positions are invalid. Setting position to 0");
			globalPosition = 0;
		} else if (globalPosition > watermarkedDataLength) {
			// invalid larger then length: skip to end (i.e. EOF)
			logger.fine("Position larger then total length. Setting to length=" + watermarkedDataLength);
			globalPosition = watermarkedDataLength;
		}

		return globalPosition;

	}

	protected long getGlobalPosition() {

		return globalBufferStartPos + watermarkedDataBuffer.position();
	}

	final private int determineNumberOfBytesToRead(int wantedBytes) {

		final long availableBytesAsLong = watermarkedDataLength - getGlobalPosition();

		final int availableBytes = (availableBytesAsLong > Integer.MAX_VALUE) ? Integer.MAX_VALUE
				: (int) availableBytesAsLong;

		// For example, length 100, position 90 and 50 wanted gives 10.
		return Math.min(wantedBytes, availableBytes);

	}

	protected abstract void fillBuffer(long globalPosition) throws JNIHelperException;

}
