/*
 * Contract for protocol parts that convert to and from byte arrays.
 */
package com.selberia.tsa.common.gwproto;

public interface StreamCodec {
	public byte[] encode() throws Exception;
	public void decode(byte[] encoded) throws Exception;
}
