/*
 * Starts HsmStandIn servers on loopback with a shared secret. With BouncyCastle it computes the
 * results the tests expect: SM3 digests, SM4-ECB ciphertexts and SM4-CBC MACs as upper-case hex.
 * key() hashes SECRET together with an index's key mark, so expected values match only if
 * HsmStandIn derives its keys the same way. It also pulls return codes out of thrown
 * SydApiExceptions and polls conditions with a time limit.
 */
package com.welbera.sge;

import com.welbera.SydApiException;
import com.welbera.util.SYMUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import standin.HsmStandIn;

/**
 * Stand-in HSMs on loopback, and the results that a caller expects, computed with BouncyCastle apart
 * from the project.
 */
public class Hsms {
	static final String SECRET = "one cluster";
	static final String SM3_ABC = "66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0";
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	static HsmStandIn start(int port) throws IOException {
		return new HsmStandIn(port, SECRET);
	}

	/**
	 * Binds an ephemeral port and closes it on return, which gives a port that is very likely to
	 * have no listener.
	 */
	static int deadPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String[] ips(int count) {
		String[] ips = new String[count];
		Arrays.fill(ips, "127.0.0.1");
		return ips;
	}

	static byte[] bytes(int length) {
		byte[] b = new byte[length];
		// Seeded by length, so each call with the same length returns the same bytes, and tests
		// can rebuild their input.
		new Random(length).nextBytes(b);
		return b;
	}

	static int code(Runnable call) {
		try {
			call.run();
		} catch (SydApiException e) {
			return e.getRetCode();
		}
		// Reached only when the call returns normally; exceptions other than SydApiException pass
		// straight through.
		throw new AssertionError("no SydApiException");
	}

	/** The code of the innermost SydApiException, below the long-link wrapper's 49409. */
	static int innerCode(Runnable call) {
		try {
			call.run();
		} catch (SydApiException e) {
			int code = 0;
			// Walks the whole cause chain and keeps the last SydApiException code it finds; with
			// no wrapper, that is the outer code.
			for (Throwable t = e; null != t; t = t.getCause()) {
				code = t instanceof SydApiException ? ((SydApiException) t).getRetCode() : code;
			}
			return code;
		}
		throw new AssertionError("no SydApiException");
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times with a 50 ms sleep, about 5 seconds, then checks once more before
		// failing.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	static String sm3(byte[] data) throws GeneralSecurityException {
		return Hex.toHexString(MessageDigest.getInstance("SM3", BC).digest(data)).toUpperCase();
	}

	static byte[] ecb(int keyIndex, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("SM4/ECB/PKCS7Padding", BC);
		c.init(Cipher.ENCRYPT_MODE, key(keyIndex));
		return c.doFinal(data);
	}

	static String mac(int keyIndex, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("SM4/CBC/PKCS7Padding", BC);
		c.init(Cipher.ENCRYPT_MODE, key(keyIndex), new IvParameterSpec(new byte[16]));
		byte[] out = c.doFinal(data);
		// The MAC is the last 16-byte block of padded SM4-CBC from a zero IV, the same form that
		// SydApi4j's MAC describes.
		return Hex.toHexString(Arrays.copyOfRange(out, out.length - 16, out.length)).toUpperCase();
	}

	private static SecretKeySpec key(int keyIndex) {
		MessageDigest sm3;
		try {
			sm3 = MessageDigest.getInstance("SM3", BC);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		sm3.update(SECRET.getBytes());
		// For index 7 the mark is "000000" + "00A" + "00000007". It is hashed after SECRET with
		// "SK" in front, and the first 16 of the 32 digest bytes become the SM4 key.
		sm3.update(("SK" + SYMUtil.genPrivateKeyMark("000000", "00A", String.format("%08d", keyIndex))).getBytes());
		return new SecretKeySpec(Arrays.copyOf(sm3.digest(), 16), "SM4");
	}
}
