/*
 * Round-trips each gateway message through encode and decode, checks that the validation methods
 * refuse malformed headers and bodies, and checks that generated time-stamp requests parse back in
 * BouncyCastle. The two helpers split an encoded message at TSGWHeader.HEADER_SIZE: header decodes
 * and validates the first part, and body returns the rest for the message's own decode.
 */
package com.selberia.tsa.common.gwproto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberia.tsa.common.tsp.TimeStampReqGenerator;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.junit.jupiter.api.Test;

/**
 * Every gateway message encodes to header + body and its body decodes back; the checks refuse
 * what doesn't fit; time-stamp requests parse back in BouncyCastle.
 */
class GatewayMessagesTest {

	/**
	 * Everything after the fixed-size header; a message with no body gives an empty array.
	 */
	private static byte[] body(byte[] encoded) {
		return Arrays.copyOfRange(encoded, TSGWHeader.HEADER_SIZE, encoded.length);
	}

	private static TSGWHeader header(byte[] encoded) throws Exception {
		TSGWHeader header = new TSGWHeader();
		// Only the header bytes are passed to decode, and checkValidation runs here, so every use
		// of this helper also proves the header is acceptable.
		header.decode(Arrays.copyOf(encoded, TSGWHeader.HEADER_SIZE));
		header.checkValidation();
		return header;
	}

	@Test
	void everyMessageEncodesAndDecodesBack() throws Exception {
		byte[] tsRequest = new byte[300];
		Arrays.fill(tsRequest, (byte) 7);
		byte[] encoded = new TSGWTSReqRequest(tsRequest).encode();
		// The 19-character header reads as magic TSAGW, version 01, body type 00 and a ten-digit
		// body length of 310, which is the ten-digit request length plus the 300 request bytes.
		assertEquals("TSAGW01000000000310", new String(encoded, 0, TSGWHeader.HEADER_SIZE, StandardCharsets.US_ASCII));
		assertEquals(TSGWHeader.HEADER_SIZE + header(encoded).getBodyLen(), encoded.length);
		TSGWTSReqRequest request = new TSGWTSReqRequest();
		request.decode(body(encoded));
		request.checkValidation();
		assertEquals("0000000300", new String(request.getTsRequestLen(), StandardCharsets.US_ASCII));
		assertArrayEquals(tsRequest, request.getTsRequest());

		byte[] hash = new byte[32];
		encoded = new TSGWHashRequest(hash, TSGWHashRequest.AlgId.SHA256).encode();
		assertEquals("01", new String(header(encoded).getBodytype()));
		TSGWHashRequest hashRequest = new TSGWHashRequest();
		hashRequest.decode(body(encoded));
		hashRequest.checkValidation();
		assertEquals("0032", new String(hashRequest.getHashlen()));
		assertEquals(TSGWHashRequest.AlgId.SHA256, TSGWHashRequest.AlgId.fromValue(new String(hashRequest.getAlgId())));

		encoded = new TSGWResponse("00", null, tsRequest).encode();
		// Response body: two-character error code, four-digit message length (zero here, as the
		// message is null), ten-digit token length, then the 300 token bytes, 316 in all.
		assertEquals(2 + 4 + 10 + 300, header(encoded).getBodyLen());
		TSGWResponse response = new TSGWResponse();
		response.decode(body(encoded));
		response.checkValidation();
		assertNull(response.getErrMsg());
		assertArrayEquals(tsRequest, response.getTsToken());

		// An error response with no token; the message mixes Hangul and ASCII to show that it
		// comes back intact as UTF-8 bytes.
		encoded = new TSGWResponse("02", "거절 refused", null).encode();
		response = new TSGWResponse();
		response.decode(body(encoded));
		assertEquals("거절 refused", new String(response.getErrMsg(), StandardCharsets.UTF_8));
		assertNull(response.getTsToken());

		encoded = new TSGWPingPongProtocol().encode();
		// A ping-pong is a header alone, with body length 0.
		assertEquals(TSGWHeader.HEADER_SIZE, encoded.length);
		assertEquals(0, header(encoded).getBodyLen());
	}

	@Test
	void checksRefuseWrongMagicVersionBodyTypeAndLength() throws Exception {
		String valid = "TSAGW01000000000310";
		// Each string changes one field of the valid header: magic TSXGW, version 02, body type
		// 99, and body length 0, which a type 00 header may not carry although the ping-pong
		// header above passes with it.
		for (String wrong : new String[] { "TSXGW01000000000310", "TSAGW02000000000310", "TSAGW01990000000310", "TSAGW01000000000000" }) {
			TSGWHeader header = new TSGWHeader();
			header.decode(wrong.getBytes(StandardCharsets.US_ASCII));
			assertThrows(RuntimeException.class, header::checkValidation, wrong);
		}
		TSGWHeader header = new TSGWHeader();
		header.decode(valid.getBytes(StandardCharsets.US_ASCII));
		header.checkValidation();
		// setMagicNum refuses a three-byte magic at once with IllegalArgumentException, not later
		// at validation.
		assertThrows(IllegalArgumentException.class, () -> header.setMagicNum("TSA".getBytes()));

		TSGWTSReqRequest request = new TSGWTSReqRequest();
		// decode accepts a body whose ten-digit length says 5 while only four bytes follow; only
		// checkValidation refuses it.
		request.decode("0000000005abcd".getBytes(StandardCharsets.US_ASCII));
		assertThrows(Exception.class, request::checkValidation);

		TSGWHashRequest hashRequest = new TSGWHashRequest();
		// Again the lengths disagree: the body declares a hash length of 0032 with only four hash
		// bytes after it.
		hashRequest.decode("000032abcd".getBytes(StandardCharsets.US_ASCII));
		assertThrows(Exception.class, hashRequest::checkValidation);
		assertThrows(RuntimeException.class, () -> TSGWHashRequest.AlgId.fromValue("09"));

		TSGWResponse response = new TSGWResponse();
		// Sixteen characters: error code 99, which the check refuses, then a zero message length
		// and a zero token length.
		response.decode("990000000000000".concat("0").getBytes(StandardCharsets.US_ASCII));
		assertThrows(RuntimeException.class, response::checkValidation);
		// a body shorter than its length fields say
		assertThrows(RuntimeException.class, () -> new TSGWResponse().decode("000010ab".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	void timeStampRequestParsesBackAndRefusesUnknownAlgorithm() throws Exception {
		byte[] imprint = new byte[32];
		Arrays.fill(imprint, (byte) 1);
		// With 16 as the last argument the nonce stays within 128 bits, hence the bitLength check
		// below.
		TimeStampRequest request = new TimeStampRequest(TimeStampReqGenerator.generateTimeStampReq(imprint, "SHA-256", "1.2.3.4.1", 16));
		assertEquals(TSPAlgorithms.SHA256, request.getMessageImprintAlgOID());
		assertArrayEquals(imprint, request.getMessageImprintDigest());
		assertEquals("1.2.3.4.1", request.getReqPolicy().getId());
		assertTrue(request.getCertReq());
		assertTrue(request.getNonce().bitLength() <= 128);
		assertFalse(request.getNonce().equals(BigInteger.ZERO));

		// An empty policy OID leaves the request with no policy at all rather than failing.
		request = new TimeStampRequest(TimeStampReqGenerator.generateTimeStampReq(new byte[20], "SHA-1", "", 8));
		assertEquals(TSPAlgorithms.SHA1, request.getMessageImprintAlgOID());
		assertNull(request.getReqPolicy());
		// The two-argument form accepts the lower-case algorithm name and still asks for the
		// certificate.
		request = new TimeStampRequest(TimeStampReqGenerator.generateTimeStampReq(new byte[64], "sha-512"));
		assertTrue(request.getCertReq());

		// MD5 and SHA-224 are refused by both the four-argument and the two-argument forms.
		assertThrows(Exception.class, () -> TimeStampReqGenerator.generateTimeStampReq(imprint, "MD5", null, 16));
		assertThrows(Exception.class, () -> TimeStampReqGenerator.generateTimeStampReq(imprint, "SHA-224"));
	}
}
