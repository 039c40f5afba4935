/*
 * Contract for turning byte arrays into strings and strings into byte arrays, with the scheme left
 * to implementers.
 */
package org.syrorio.irp.crypto;

public interface ByteStringCodec {
	String encodeToString(byte[] input);
	
	byte[] decodeFromString(String input);
}
