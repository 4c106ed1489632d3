package de.fraunhofer.sit.watermarking.algorithmmanager;

import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Serialized key layout: 3 identifier bytes, 1 type byte, an 8-byte big-endian bit length, then
 * the key bytes. That makes a fixed 12-byte header.
 */
public class WatermarkKey implements Serializable {

	public static final byte[] HEADER_IDENTIFIER = new byte[]{0, 0, -128};
	public static final byte KEY_LENGTH_HEADER_TYPE = 0x59;
	public static final String BINARY_KEY = "binary";
	public static final String TEXT_KEY = "text";
	public static final String HEX_INPUT_KEY = "hexInput";
	
	private static final long serialVersionUID = -5570479854404340346L;
	
	private String keyType = null;
	private StringBuilder key_message = null;
	private byte[] key_bytes;

	protected WatermarkKey() {
		super();
	}
	
	public WatermarkKey(String key, String keyType) throws IOOperationException {
		if (TEXT_KEY.equals(keyType)) {
			this.keyType = TEXT_KEY;
			key_message = new StringBuilder(key);
			
			//START Create Binary Key
			/*
			 * Layout of the key bytes
			 * 
			 * 1. Header identifier and key length header type - 0x00008059
			 * 2. Length of the key in bits - 8 bytes (long)
			 * 3. Key - 0x00-0xFF
			 * 
			 */
			ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
			DataOutputStream data_out = new DataOutputStream(byte_out);
			
			try {
				data_out.write(HEADER_IDENTIFIER);
				data_out.write(KEY_LENGTH_HEADER_TYPE);
				
				// Bit length is characters × 8, so "ab" stores 16 followed by 0x61 0x62.
				// writeBytes keeps only the low 8 bits of each char.
				data_out.writeLong(key.length() * 8);
				data_out.writeBytes(key); //Bytes are exactly the way the string was typed
				
				key_bytes = byte_out.toByteArray();
			} catch (IOException e) {
				//Something went wrong storing the key as bytes.
				key_bytes = null;
			}
		}
		else if (BINARY_KEY.equals(keyType)) {
			this.keyType = BINARY_KEY;
			int byteKeyLength = (int) Math.ceil(key.length() / 8.0); 
			key_bytes = new byte[byteKeyLength + 12];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			try {
				daos.write(HEADER_IDENTIFIER);
				daos.write(KEY_LENGTH_HEADER_TYPE);
				daos.writeLong(key.length());
			} catch (IOException e) {
				throw new IOOperationException("Could not store the Key in bytes.", e);
			}
			
			for (int i = 0; i < byteKeyLength; i++) {
				byte tmp = (byte) 0;
				for (int j = 0; j < 8; j++) {
					// Within each group of eight characters, the first character becomes the most
					// significant bit, so "101" packs to 1010 0000. Positions past the end, and
					// characters other than '1', leave the bit at 0.
					if ((i*8 + (7 - j)) < key.length()) {		//Excluding filler 0s
						if (key.charAt(i*8 + (7 - j)) == '0') {
							tmp = (byte) (tmp | (0<<j));
						}
						else if (key.charAt(i*8 + (7 - j)) == '1') {
							tmp = (byte) (tmp | (1<<j));
						}	
					}
					else {
						tmp = (byte) (tmp | (0<<j));	//If goes over the bitlength, store 0s
					}
				}
				try {
					daos.write(tmp);
				} catch (IOException e) {
					throw new IOOperationException("Could not store the Key in bytes.", e);
				}
			}
			
			key_bytes = baos.toByteArray();
			
			try {
				daos.close();
				baos.close();
			} catch (IOException e) {
				throw new IOOperationException("Could not store the Key in bytes.", e);
			}
		}
		else if (HEX_INPUT_KEY.equals(keyType)) {
			// Hex input is stored and reported as a BINARY_KEY.
			this.keyType = BINARY_KEY;
			int byteKeyLength = (int) Math.ceil(key.length() / 2.0); 
			key_bytes = new byte[byteKeyLength + 12];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			try {
				daos.write(HEADER_IDENTIFIER);
				daos.write(KEY_LENGTH_HEADER_TYPE);
				daos.writeLong(key.length() * 4);	//Four bits per hex digit
				
				// Padding happens after the length is written, so "ABC" becomes 0x0A 0xBC.
				if (key.length() % 2 == 1) {	//An odd number of hex digits gets a leading filler 0.
					key = "0" + key;
				}
				
				for (int i = 0; i < byteKeyLength; i++) {
					// Non-hex characters throw NumberFormatException. It is not an IOException, so
					// it is not wrapped.
					byte result = (byte) Integer.parseInt(key.substring(i * 2, i * 2 + 2), 16); //Convert each pair of hex digits to one byte, i.e., C0 -> 1100 0000
					daos.write(result);
				}
				
				key_bytes = baos.toByteArray();
				
				daos.close();
				baos.close();
				
			} catch (IOException e) {
				throw new IOOperationException("Could not store the Key in bytes.", e);
			}
		}
	}
	
	/**
	 * The array is kept as given, not copied. It must start with the identifier and type byte and
	 * be at least 12 bytes long.
	 */
	public WatermarkKey(byte[] key) throws IOOperationException {
		boolean isValid = true;
		for (int i = 0; i < 3 && i < key.length; i++) {
			if (HEADER_IDENTIFIER[i] != key[i]) {
				isValid = false;
			}
		}
		if (key.length < 4 || KEY_LENGTH_HEADER_TYPE != key[3]) {
			isValid = false;
		}
		if (key.length < 12) {
			for (int i = 0; i < key.length; i++) {System.err.print(key[i] + " ");}
			throw new IOOperationException("Error processing given Key, probably wrong format.");
		}
		if (isValid) {
			this.keyType = BINARY_KEY;
			this.key_bytes = key;
		}
		else {
			for (int i = 0; i < key.length; i++) {System.err.print(key[i] + " ");}
			throw new IOOperationException("Wrong Key format!");
		}
	}
	
	/**
	 * Adds the header to raw key bytes. bitLength is stored as given and is not checked against
	 * key.length × 8.
	 */
	public WatermarkKey(byte[] key, int bitLength) throws IOOperationException {
		this.keyType = BINARY_KEY;
		ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
		DataOutputStream data_out = new DataOutputStream(byte_out);
		
		try {
			data_out.write(HEADER_IDENTIFIER);
			data_out.write(KEY_LENGTH_HEADER_TYPE);
			
			data_out.writeLong(bitLength);
			data_out.write(key);
			
			this.key_bytes = byte_out.toByteArray();
		} catch (IOException e) {
			throw new IOOperationException("Could not store the Key in bytes.", e);
		}
	}

	public WatermarkKey(String key) throws IOOperationException {
		this(key, TEXT_KEY);
	}

	/**
	 * Gets the type of the key. 
	 * Implemented keytypes are {@link #TEXT_KEY} and {@link #BINARY_KEY}.
	 * @return keytype of the key
	 */
	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
	
	/**
	 * Returns the internal array, header included.
	 */
	public byte[] toBytes() {
		return key_bytes;
	}
	
	public String toText() {
		if (key_message != null) {
			return key_message.toString();
		}
		return null;
	}
	
	public String toHexString() {
		StringBuilder result = new StringBuilder();
		
		for (int i = 0; i < key_bytes.length; i++) {
			// Two digits per byte, so 0x0A gives "0a" and -128 gives "80".
			result.append(String.format("%02x", key_bytes[i]));	//Convert each byte to hex
		}

		return  result.toString();
	}
	
	@Override
	public String toString() {
		String s = null;
		
		// For binary keys the bit string covers all bytes, including the 12-byte header.
		if (keyType.equals(TEXT_KEY)) {
			return key_message.toString();
		}
		else if (keyType.equals(BINARY_KEY)) {
			StringBuilder temp_msg = new StringBuilder();
			for (int i = 0; i < key_bytes.length; i++) {
				temp_msg.append(WatermarkMessage.byte2bits(key_bytes[i]));
			}
			return temp_msg.toString();
		}
		return s;
	}
	
	/**
	 * Returns the bitlength of the key.
	 * 
	 * @return the bitlength stored in the key header
	 */
	public long getBitLength() {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(key_bytes));
		long result = 0;
		try {
			// Reads the length big-endian, the order DataOutputStream wrote it in. A key shorter
			// than 12 bytes gives 0 and a printed stack trace.
			dis.skipBytes(4);	//Skip header identifier and header type
			result = dis.readLong();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public byte[] getTrimmedBytes() {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		for (int i = 12; i < key_bytes.length; i++) {		//Skipping first 3 bytes of HEADER_IDENTIFIER and byte of KEY_LENGTH_HEADER_TYPE, long bit length 8 bytes.
			baos.write(key_bytes[i]);
		}
		
		try {
			baos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Interprets key as String. If number of bits is not divisible by 8, return null.
	 * 
	 * @return String or null
	 */
	public String interpretAsString() {
		// Text keys were written one byte per char, so decoding them as UTF-8 gives back the
		// original text only for ASCII. For example, "ab" has bit length 16 and decodes to "ab".
		if (getBitLength() % 8 == 0) {	
			//Number of bits is divisible by 8
			try {
				return new String(getTrimmedBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		return null;
	}

}
