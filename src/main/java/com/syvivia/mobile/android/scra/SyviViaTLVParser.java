/*
 * Parses BER-TLV style bytes into a flat list of maps, each holding hex "tag", decimal "len" and
 * hex "value" strings, and supplies hex and text helpers for byte arrays. The parser alternates
 * between a tag phase and a length phase on one cursor. Constructed tags are only recorded, and
 * their contents are read in place as the following entries, so nesting is not kept.
 */
package com.syvivia.mobile.android.scra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyviViaTLVParser {
	public static byte[] getByteArrayFromHexString(String str) {
		// A trailing odd character is dropped, so "0A1" gives one byte, 0x0A. A pair that is not
		// valid hex leaves its byte as zero.
		byte[] bArray = new byte[str.length()/2];
		
		char[] c_arr = str.toUpperCase().toCharArray();
		
		for (int i = 0; i < bArray.length; i++) {
			StringBuffer sb = new StringBuffer("");
			sb.append(String.valueOf(c_arr[i*2]));
			sb.append(String.valueOf(c_arr[i*2+1]));
			try {
				bArray[i] = (byte)Integer.parseInt(sb.toString(),16);
			}
			catch (Exception ex) {}
		}
		return bArray;
	}
	
	public static byte[] getByteArrayFromHexStringSpace(String str) {
		// Each byte takes three characters, so "0A 1B " gives 0x0A, 0x1B. The separator character
		// is never read.
		byte[] bArray = new byte[str.length()/3];
		
		char[] c_arr = str.toUpperCase().toCharArray();
		
		for (int i = 0; i < bArray.length; i++) {
			StringBuffer sb = new StringBuffer("");
			sb.append(String.valueOf(c_arr[i*3]));
			sb.append(String.valueOf(c_arr[i*3+1]));
			try {
				bArray[i] = (byte)Integer.parseInt(sb.toString(),16);
			}
			catch (Exception ex) {}
		}
		return bArray;
	}
	
	/**
	 * Bytes before start are skipped. Each byte becomes two uppercase digits with no separator,
	 * and null or empty input gives "".
	 */
	public static String getHexString(byte[] data, int start) {
		String s = "";
		
		if ((data != null) && (data.length > 0)) {
			StringBuilder l_sb = new StringBuilder((data.length * 3) + 1);
			
			for (int i = start; i < data.length; i++) {
				try	{
					l_sb.append(String.format("%02X", data[i]));
				}
				catch (Exception ex) {
					l_sb.append("  ");
				}
			}
			return l_sb.toString();
		}
		return s;
	}
	
	public static String getTextString(byte[] data, int start) {
		String s = "";		
		if ((data != null) && (data.length > 0)) {
			StringBuilder l_sb = new StringBuilder(data.length + 1);

			for (int i = start; i < data.length; i++) {
				try	{
					// A negative byte is not a valid code point for %c, so it is written as "<?>".
					l_sb.append(String.format("%c", data[i]));
				}
				catch (Exception ex) {
					l_sb.append("<?>");
				}
			}
			return l_sb.toString();
		}
		return s;
	}
	
	/*
		hasLengthPrefix - true if the data starts with a two-byte big-endian length
	 */
	
	public static List<HashMap<String, String>> parseTLVData(byte[] bytes, boolean hasLengthPrefix) {
		int l_len = 0;
		boolean isContainer = true;
		List<HashMap<String, String>> specs = new ArrayList<HashMap<String, String>>();
				
		// Input of fewer than two bytes gives an empty list.
		if ((bytes != null) && (bytes.length >= 2)) {
			int i = 0;
			boolean readingTag = true;
			byte[] b_tag = null;
			byte[] tagBuffer = new byte[50];
			byte[] b_data = null;
			
			if (hasLengthPrefix) {
				// The length prefix is clamped to the bytes that are present. For example, 00 05
				// followed by only three bytes gives 3.
				l_len = ((bytes[i]&0xFF) << 8) + ((bytes[i+1]&0xFF));
				if (l_len > bytes.length - 2)
					l_len = bytes.length - 2;
				b_data = new byte[l_len];
				System.arraycopy(bytes, 2, b_data, 0, b_data.length);
				bytes= b_data;
			}

			while ((bytes != null) && (i < bytes.length)) {
				int j = 0;
				boolean moreTagBytes = true;
				
				//----- Parse Tag
				if (readingTag) {
					while (moreTagBytes && (i < bytes.length) && (j < tagBuffer.length)) {
						tagBuffer[j] = bytes[i];
						i++; j++;
						// A first tag byte with its low five bits all set, or a later tag byte
						// with the high bit set, means another tag byte follows; tags are capped
						// at the 50 bytes of tagBuffer.
						moreTagBytes = (j == 1) ? ((tagBuffer[0]&0x1F) == 0x1F) : ((tagBuffer[j-1]&0x80) == 0x80);
					}
					b_tag = new byte[j];
					System.arraycopy(tagBuffer, 0, b_tag, 0, b_tag.length);
					readingTag = false;
					// The loop restarts so that the length phase is reached only after the bound
					// check on i.
					continue;
				}
				
				//----- Parse Length
				if ((bytes[i]&0x80) == 0x80) {
					// In long form, the low seven bits count the length bytes that follow. For
					// example, 82 01 00 gives 256.
					int ln = (int)bytes[i]&0x7F; i++; 
					l_len = 0;
					for (j = 0; j < ln; j++) {
						if (i < bytes.length) {
							l_len = ((l_len&0xFF) << 8) + (((int)bytes[i])&0xFF);
							i++;
						}
						else
							break;
					}
				}
				else {
					l_len = ((int)bytes[i])&0x7F; i++;
				}
				readingTag = true;
							
				// A tag counts as a container if it has the constructed bit 0x20 or both class
				// bits of 0xC0.
				isContainer = ((b_tag[0]&0x20) == 0x20) || ((b_tag[0]&0xC0) == 0xC0);
				
				//----- Container tag, or primitive tag with its value
				if (isContainer) {
					// The cursor is not moved past the contents, so the next tag is read from the
					// container's first inner byte.
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("tag", SyviViaTLVParser.getHexString(b_tag, 0));
					item.put("len", String.valueOf(l_len));
					item.put("value", "[Container]");
					specs.add(item);
				}
				else {
					// The value is clamped to the end of the data, but "len" still records the
					// declared length.
					int l = i + l_len;
					if (l > bytes.length)
						l = bytes.length;
					int dataLen = l - i;
					
					b_data = null;
					if (dataLen > 0) {
						b_data = new byte[dataLen];
						System.arraycopy(bytes, i, b_data, 0, b_data.length);
					}
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("tag", SyviViaTLVParser.getHexString(b_tag, 0));
					item.put("len", String.valueOf(l_len));
					
					if (b_data != null)
						item.put("value", SyviViaTLVParser.getHexString(b_data, 0));
					else
						item.put("value", "");
					specs.add(item);

					// The cursor advances by the declared length, so a value that overruns the
					// data ends the loop.
					i += l_len;
				}
			}
			
		}
		return specs;		
	}
}
