package de.fraunhofer.sit.watermarking.algorithmmanager;

import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * An WatermarkMessage represents a message, which can be embedded within digital
 * data applying watermarking algorithms. It consists of any raw binary data,
 * but supports some more convenient types of messages eg. a String. This
 * String will also be stored in binary format. The WatermarkMessage
 * supports both, a real binary datamode and a text-mode.
 * 
 * In binary format the header of a WatermarkMessage contains some magic bytes at the beginning. 
 * These magic bytes can be used by a detector to get sure to detect a WatermarkMessage. 
 * After the magic bytes there will follow a type byte and an 8 byte (long) value, which contains the length 
 * of the watermark content in bits. Finally this will be followed by the content of the wm.
 * 
 * To support more information for the watermark, like source, timestamp, etc. WatermarkMessages
 * also support metadata, which will be stored in key:value pairs and can be set from the user side
 * by his needs.
 */

public class WatermarkMessage implements Serializable {

	/**
	 * The required default constructor
	 */
	protected WatermarkMessage(){		
	}

	/**
	 * Defines the default SUID.
	 */
	private static final long serialVersionUID = -8546455917616619379L;

	public static final String TEXT_MESSAGE = "text";

	public static final String BINARY_MESSAGE = "binary";

	public static final String SCORE_METADATA = "score";

	public static final String SOURCE_METADATA = "Source";

	public static final String CRC_METADATA = "CRC";
	
	public static final byte METADATA_LENGTH_HEADER_TYPE = 0x23;
	
	/**
	 * Type byte at index 3. The byte-array constructor rejects any message whose fourth byte
	 * differs from this value.
	 */
	public static final byte WATERMARK_LENGTH_HEADER_TYPE = 0x5c;

	/**
	 * Magic bytes at the beginning of every binary watermark message.
	 */
	public static final byte[] HEADER_IDENTIFIER = {0, 0, (byte) 0x80};

	/**
	 * Total header size: 3 magic bytes, 1 type byte and an 8-byte bit length give 3 + 1 + 8 = 12.
	 * The payload always starts at this offset.
	 */
	private static final int HEADER_TOTAL_LENGTH = 12;

	/**
	 * The wm message as string.
	 */
	private StringBuilder wmMessage;

	/**
	 * The wm in bytes.
	 */
	private byte[] wmBytes;

	/**
	 * The type of this message.
	 * Can be "binary" or "text".
	 */
	private String messageType;

	/**
	 * The metadata of this message.
	 */
	private Map<String, String> metaData;

	/**
	 * Creates a WatermarkMessage using a String.
	 * 
	 * @param message
	 *            String containing the watermark message
	 * @throws IOOperationException 
	 */
	public WatermarkMessage(final String message, final Map<String, String> metaData) throws IOOperationException {
		this(message, metaData, TEXT_MESSAGE);
	}

	/**
	 * Creates an WatermarkMessage from raw message bytes, prepending the watermark header.
	 * 
	 * @param message
	 *            the raw message bytes without header.
	 * @param bitlength 
	 * 			  length of the message in bits            
	 * @throws IOOperationException 
	 */
	public WatermarkMessage(final byte[] message, final int bitlength, final Map<String, String> metaData) throws IOOperationException {
		// The bit length is written as given and is never checked against message.length. For
		// example, 2 payload bytes with bitlength 13 give a 14-byte array whose header says 13
		// bits.
		messageType = BINARY_MESSAGE;
		ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
		DataOutputStream data_out = new DataOutputStream(byte_out);
		try {
			//insert header
			data_out.write(HEADER_IDENTIFIER);
			data_out.write(WATERMARK_LENGTH_HEADER_TYPE);

			// insert watermark length in bits
			data_out.writeLong(bitlength);

			// insert watermark
			data_out.write(message);
			wmBytes =  byte_out.toByteArray();
			this.metaData = metaData;
		} catch (IOException e) {
			throw new IOOperationException("Could not store the WatermarkMessage in bytes.", e);
		}
	}

	/**
	 * Creates a WatermarkMessage directly from a byte-stream. 
	 * 
	 * The watermark message bytearray must be in network byteorder, which is: <b>BIG_ENDIAN</b>.
	 * 
	 * @param message
	 * 		the bytearray in big endian order containing the watermark
	 * @throws WatermarkException 
	 */
	public WatermarkMessage(final byte[] message, final Map<String, String> metaData) throws WatermarkException {
		// The array becomes wmBytes itself. Shorter than 12 bytes raises IOOperationException.
		// Wrong magic bytes or a wrong type byte raise WatermarkException. The stored bit length
		// is not compared with the payload size.
		boolean isValid = true;

		//check wm message length
		if(message.length < HEADER_TOTAL_LENGTH) {
			//print message
			for(int i = 0; i < message.length; i++) {
				System.err.print(message[i] + " ");
			}
			throw new IOOperationException("Error processing given WatermarkMessage, probably wrong format.");
		}

		//check header string & wm message format
		for (int i = 0; i < 3; i++) {
			if(HEADER_IDENTIFIER[i] != message[i]) {
				isValid = false;
			}
		}
		if(message[3] != WATERMARK_LENGTH_HEADER_TYPE) {
			isValid = false;
		}

		if(isValid) {
			messageType = BINARY_MESSAGE;
			wmBytes = message;
			this.metaData = metaData;
		} else {
			//print message
			for(int i = 0; i < message.length; i++) {
				System.err.print(message[i] + " ");
			}
			throw new WatermarkException("Wrong watermark message format!");
		}
	}

	/**
	 * Creates a WatermarkMessage of the given type. A binary message is given as a bitstring.
	 * @param message the message as string
	 * @param metaData the metadata of the message
	 * @param messageType the type of the message
	 */
	public WatermarkMessage(String message, final Map<String, String> metaData, String messageType) throws IOOperationException {
		// Only "text" and "binary" are handled. Any other type leaves messageType, wmBytes and
		// wmMessage unset.
		if(TEXT_MESSAGE.equals(messageType)) {
			this.messageType = TEXT_MESSAGE;
			wmMessage = new StringBuilder(message);
			this.metaData = metaData;

			ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
			DataOutputStream data_out = new DataOutputStream(byte_out);
			try {
				//insert header
				data_out.write(HEADER_IDENTIFIER);
				data_out.write(WATERMARK_LENGTH_HEADER_TYPE);

				// insert watermark length in bits
				data_out.writeLong(message.length() * 8);

				// insert watermark
				data_out.writeBytes(message);
				wmBytes =  byte_out.toByteArray();
			} catch (IOException e) {
				// A write failure here leaves wmBytes null instead of throwing.
				wmBytes = null;
			}
		} else if(BINARY_MESSAGE.equals(messageType)) {
			this.messageType = BINARY_MESSAGE;
			this.metaData = metaData;

			// Rounds up to whole bytes: 10 bits give 2 bytes.
			final int byteMessageLength = (int)Math.ceil(message.length() / 8.0d);
			wmBytes = new byte[byteMessageLength + HEADER_TOTAL_LENGTH];

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);

			try {
				//insert header
				daos.write(HEADER_IDENTIFIER);
				daos.write(WATERMARK_LENGTH_HEADER_TYPE);
				// The bit length counts every character of the string, including any that are
				// neither '0' nor '1'.
				daos.writeLong(message.length());

				//insert wm
				for (int i = 0; i < byteMessageLength; i++) {
					byte tmp = 0;
					for (int j = 0; j < 8; j++) {
						if (i * 8 + (7 - j) < message.length()) {
							if (message.charAt(i * 8 + (7 - j)) == '0')
								tmp = (byte) (((byte) 0 << j) | tmp);
							else if (message.charAt(i * 8 + (7 - j)) == '1')
								tmp = (byte) (((byte) 1 << j) | tmp);
						} else 
							tmp = (byte) (((byte) 0 << j) | tmp);
					}
					daos.write(tmp);
				}
				wmBytes = baos.toByteArray();

				daos.close();
				baos.close();
			} catch (IOException e) {
				throw new IOOperationException("Could not store the WatermarkMessage in bytes.", e);
			}
		}  
	}

	/**
	 * Creates a WatermarkMessage of the given type without metadata.
	 * @param message the message as string 
	 * @param messageType the type of the message 
	 */
	public WatermarkMessage(String message, String messageType) throws IOOperationException {		
		this(message,new TreeMap<String, String>(), messageType);		
	}

	/**
	 * Creates a text WatermarkMessage without metadata.
	 * @param message the message as string 
	 */
	public WatermarkMessage(String message) throws IOOperationException {		
		this(message, new TreeMap<String, String>());
	}

	/**
	 * Creates a WatermarkMessage from raw message bytes without metadata.
	 * 
	 * @param wmBytes
	 *            the raw message bytes without header.
	 * @param bit_Length
	 *            length of the message in bits
	 * @throws IOOperationException
	 */
	public WatermarkMessage(byte[] wmBytes, int bit_Length) throws IOOperationException {
		this(wmBytes, bit_Length, new TreeMap<String, String>());
	}

	/**
	 * Creates a WatermarkMessage directly from a byte-stream. 
	 * 
	 * The watermark message bytearray must be in network byteorder, which is: <b>BIG_ENDIAN</b>.
	 * 
	 * @param wmBytes
	 * 		the bytearray in big endian order containing the watermark
	 * @throws WatermarkException
	 */
	public WatermarkMessage(byte[] wmBytes) throws WatermarkException {
		this(wmBytes, new TreeMap<String,String>());
	}

	/**
	 * Creates a copy of a WatermarkMessage. The byte array and the metadata are shared.
	 * @param watermarkMessage
	 * 			the WatermarkMessage which should be copied.
	 */
	public WatermarkMessage(WatermarkMessage watermarkMessage) {
		// Copies the reference to the original's array, and the metadata map is shared too. Any
		// type other than text becomes binary.
		this.wmBytes = watermarkMessage.toBytes();
		if(TEXT_MESSAGE.equals(watermarkMessage.getMessageType())) {
			this.wmMessage = new StringBuilder(watermarkMessage.toString());
			this.messageType = TEXT_MESSAGE;
		} else {
			this.messageType = BINARY_MESSAGE;
		}
		this.metaData = watermarkMessage.getMetaData();
	}
	
	/**
	 * Returns this message as Array of byte objects.
	 * 
	 * @return a representation of this message in byte
	 */
	public byte[] toBytes() {
		// Returns the internal array including the 12-byte header; changes to it alter this
		// message.
		return this.wmBytes;
	}

	/**
	 * Returns the raw version of the corresponding message.
	 * 
	 * @return the raw message as a string
	 */
	public String toText() {
		// Null for binary messages, which have no text form.
		return (wmMessage != null) ? wmMessage.toString() : null;
	}

	/**
	 * Returns this message as hexadecimal String.
	 * 
	 * @return a representation of this message in hex
	 */
	public String toHexString() {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < this.wmBytes.length; i++) {
			// Two digits per byte, so (byte)0x80 gives "80" and 0x0A gives "0a".
			result.append(String.format("%02x", wmBytes[i]));
		}
		return result.toString();
	}

	/**
	 * Returns the length of the WatermarkMessage in bit.
	 * The bit length can be encoded at position 4 until 11 in bytes.
	 * 
	 * @return the length of the WatermarkMessage
	 */
	public long getBitLength() {
		// Reads bytes 4 to 11 as a big-endian long. On a read failure the error is printed and 0
		// is returned.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(wmBytes));
		long result = 0;
		try {
			dis.skipBytes(4);
			result = dis.readLong();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns an bytearray holding the watermark message, without
	 * any header informations, for users to convert them into concrete
	 * data.
	 * @return bytearray holding the WatermarkMessage without any header informations
	 */
	public byte[] getTrimmedBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The result includes any padding bits of the last byte.
		for(int i = HEADER_TOTAL_LENGTH; i < wmBytes.length; i++) {
			baos.write(wmBytes[i]);
		}
		try {
			baos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	/**
	 * Returns the message as string. If the message ist a regular string, the
	 * plain text will be returned, but if the watermark is binary, the result
	 * will be a bitstring.
	 * 
	 * @return the message as a string
	 */
	@Override
	public String toString() {
		// A binary message returns every payload bit, including the padding. "101" therefore comes
		// back as "10100000". A type other than text or binary yields null.
		String s = null;
		if (TEXT_MESSAGE.equals(messageType))
			s = wmMessage.toString();
		else if (BINARY_MESSAGE.equals(messageType)) {
			StringBuilder tempMsg = new StringBuilder();
			byte[] pureMessage = getTrimmedBytes();
			for (int i = 0; i < pureMessage.length; i++)
				tempMsg.append(byte2bits(pureMessage[i]));
			return tempMsg.toString();
		}
		return s;
	}

	/**
	 * Returns the hash code of the WatermarkMessage.
	 * Uses the String representation for hashing.
	 * @return  A hash code value for this object.
	 */
	@Override
	public int hashCode() {
		// Based on toString, like equals, so equal messages share a hash code.
		return Objects.hashCode(toString());
	}

	/**
	 * Returns true, if class is WatermarkMessage and base on the same string representation.
	 * @param obj
	 * 			the WatermarkMessage this one should be compared to
	 * @return true, if this watermark is equal to another one based on string representation, otherwise false
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// True only when obj has the same runtime class as this message, so null and instances of
		// other classes never compare equal. A text message equals a binary one whose bit string
		// matches the text.
		if(obj != null && obj.getClass() == getClass()) {
			WatermarkMessage other = (WatermarkMessage) obj;
			result = Objects.equals(this.toString(), other.toString());
		}
		return result;
	}

	/**
	 * Tries to interpret the array as string.
	 * @return array interpreted as string, null if not possible
	 */
	public String interpretAsString() {
		// Only whole-byte lengths taken from the header are decoded. Text messages store one byte
		// per char, so characters above 0xFF do not come back unchanged.
		if(getBitLength() % 8 == 0) {
			try {
				return new String(getTrimmedBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {

			}
		}
		return null;
	}

	/**
	 * Converts one byte to bitstring.
	 * 
	 * @param input
	 *            binary input as byte
	 * @return the binary message as a string
	 */
	public static String byte2bits(byte input) {
		StringBuilder result = new StringBuilder();
		for (int i = 7; i > -1; i--) {
			// The byte is sign-extended to int, but masking with 1 << i still isolates bit i. For
			// example, (byte)0xA0 gives "10100000".
			if (( (1 << i) & input) > 0) 
				result.append("1");
			else 
				result.append("0");
		}
		return result.toString();
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messagetype) {
		this.messageType = messagetype;
	}

	public Map<String, String> getMetaData() {
		return metaData;
	}

	public void setMetaData(Map<String, String> metaData) {
		this.metaData = metaData;
	}

	/**
	 * Returns null when no metadata map is set.
	 */
	public String getMetaDate(String key) {
		return (metaData == null) ? null : metaData.get(key);
	}

	/**
	 * Takes a String like "srcUrl=sdfafsd; text23past" and parses key-value 
	 * pairs. Then the result is stored as a Map. Entries that are not well
	 * formed are skipped; an empty string results in an empty Map.
	 * 
	 * @param metaData the valid meta data of e.g. a WatermarkLog
	 * @return Map the extracted meta information as Map
	 */
	public static Map<String, String> parseMetaData(String metaData) {
		TreeMap<String, String> metaDataMap = new TreeMap<String, String>();
		// parse

		String[] keyValuePairs = metaData.split(";");

		for (int i = 0; i < keyValuePairs.length; i++) {
			String[] splittedKeyValue = keyValuePairs[i].split("=");
			if (splittedKeyValue.length == 2) {
				String key = deleteEnclosingWhitespaces(splittedKeyValue[0]);
				String value = deleteEnclosingWhitespaces(splittedKeyValue[1]);
				metaDataMap.put(key, value);
			}
		}
		return metaDataMap;
	}

	/**
	 * Helper method for deleting enclosing whitespaces
	 * @param input the string
	 * @return String without enclosing whitespaces
	 */
	private static String deleteEnclosingWhitespaces(String input) {
		// An empty or all-whitespace input returns "".
		String result = "";
		int i = 0;
		while (i < input.length()) {
			if(!Character.isWhitespace(input.charAt(i))) {
				if(i < input.length()) {
					result = input.substring(i, input.length());
				} else {
					result = input;
				}
				break;
			}
			i++;
		}
		i = result.length() - 1;
		while (i >= 0) {
			if(!Character.isWhitespace(result.charAt(i))) {
				if(i >= 0) {
					result = result.substring(0, i+1);
				}
				break;
			}
			i--;
		}
		return result;
	}

	/**
	 * Converts one byte from bitstring.
	 * 
	 * @param input
	 *            binary input as a string
	 * @return binary message as a byte
	 */
	public static byte bits2byte(String input) {
		int result = 0;
		for (int i = 0; i < 8; i++) {
			// Character 0 is the most significant bit, as in byte2bits. For example, "10000000"
			// gives (byte)0x80. Only the first eight characters are read, and at least eight are
			// required.
			result += (1 << (7 - i)) * (input.charAt(i) - '0');
		}
		return (byte) result;
	}

}
