package standin;

import static racal.welbera.main.SydApi4j.text;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

import racal.welbera.main.SydApi4j;

/**
 * Stand-in for the hardware security module, which is a device and is not rebuilt: a TCP server on
 * a loopback port that answers SydApi4j's requests with SM3 and SM4 from BouncyCastle. The SM4 key
 * under a mark is the first 16 bytes of SM3(secret, mark), so stand-ins started with one secret
 * hold the same keys, as the HSMs of one cluster do. SM3 states of long data stay here, under a
 * handle. Faults are answered with a positive code.
 *
 * Start: java standin.HsmStandIn PORT [SECRET]
 */
public class HsmStandIn implements Closeable {
	public static final int BAD_LENGTH = 21;
	public static final int BAD_PADDING = 22;
	public static final int UNKNOWN_STATE = 23;
	public static final int BAD_REQUEST = 24;
	private static final int MAX_BATCH_ITEMS = 10;

	private final ServerSocket server = new ServerSocket();
	private final byte[] secret;
	private final Set<Socket> links = ConcurrentHashMap.newKeySet();
	private final Map<String, SM3Digest> states = new ConcurrentHashMap<String, SM3Digest>();
	private final SecureRandom random = new SecureRandom();
	private final Thread acceptor = new Thread(this::accept, "hsm-stand-in");

	public HsmStandIn(int port, String secret) throws IOException {
		this.secret = secret.getBytes(StandardCharsets.UTF_8);
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptor.start();
	}

	public static void main(String[] args) throws IOException {
		HsmStandIn hsm = new HsmStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stand-in");
		System.out.println("stand-in HSM on 127.0.0.1:" + hsm.getPort());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Stops listening and closes every connection. The port refuses once the acceptor has ended.
	 */
	@Override
	public void close() throws IOException {
		server.close();
		try {
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket link : links) {
			link.close();
		}
	}

	private byte[] key(String mark) {
		SM3Digest sm3 = new SM3Digest();
		sm3.update(secret, 0, secret.length);
		byte[] m = text(mark);
		sm3.update(m, 0, m.length);
		byte[] digest = new byte[32];
		sm3.doFinal(digest, 0);
		return Arrays.copyOf(digest, 16);
	}

	private void accept() {
		try {
			while (true) {
				Socket link = server.accept();
				links.add(link);
				new Thread(() -> serve(link), "hsm-stand-in-link").start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket link) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(link.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(link.getOutputStream()));
			while (true) {
				byte[][] request = SydApi4j.read(in);
				byte[][] answer;
				try {
					answer = answer(request);
				} catch (Fault f) {
					answer = new byte[][] { text(f.code), text(f.getMessage()) };
				} catch (RuntimeException e) {
					answer = new byte[][] { text(BAD_REQUEST), text(e) };
				}
				SydApi4j.write(out, answer);
			}
		} catch (IOException e) {
			// the client went away or the stand-in stopped
		} finally {
			links.remove(link);
			try {
				link.close();
			} catch (IOException e) {
			}
		}
	}

	private byte[][] answer(byte[][] r) {
		String call = string(r[0]);
		if ("SYD_SM3_LongData".equals(call)) {
			return ok(sm3(r[1], Hex.toHexString(r[2]), number(r[3])));
		}
		if ("SYMEncryptData".equals(call)) {
			return ok(sm4(true, key(string(r[1])), null, pad(r[2])));
		}
		if ("SYMDecryptData".equals(call)) {
			return ok(unpad(sm4(false, key(string(r[1])), null, r[2])));
		}
		if ("SYD_SM4Mac_ShortData".equals(call)) {
			byte[] out = sm4(true, key(string(r[1])), new byte[16], pad(r[2]));
			return ok(Arrays.copyOfRange(out, out.length - 16, out.length));
		}
		if ("SYD_SM4_LongData".equals(call)) {
			boolean encrypt = 8 == number(r[1]);
			byte[] iv = 2 != number(r[2]) ? null : 0 == r[3].length ? new byte[16] : r[3];
			boolean last = 0 == number(r[6]) || 3 == number(r[6]);
			byte[] out = sm4(encrypt, key(string(r[4])), iv, encrypt && last ? pad(r[5]) : r[5]);
			return ok(!encrypt && last ? unpad(out) : out);
		}
		if ("SYMEncryptDecryptBatchData".equals(call)) {
			boolean encrypt = 8 == number(r[1]);
			int keys = number(r[3]);
			int items = r.length - 4 - keys;
			if (keys != items || items > MAX_BATCH_ITEMS) {
				throw new Fault(BAD_LENGTH, keys + " keys for " + items + " items");
			}
			byte[][] answer = new byte[items + 1][];
			answer[0] = text(0);
			for (int i = 0; i < items; i++) {
				byte[] key = key(string(r[4 + i]));
				byte[] iv = 2 == number(r[2]) ? new byte[16] : null;
				byte[] item = r[4 + keys + i];
				answer[i + 1] = encrypt ? sm4(true, key, iv, pad(item)) : unpad(sm4(false, key, iv, item));
			}
			return answer;
		}
		throw new Fault(BAD_REQUEST, "unknown call " + call);
	}

	private byte[] sm3(byte[] data, String handle, int pkg) {
		SM3Digest sm3 = 0 == pkg || 1 == pkg ? new SM3Digest() : states.remove(handle);
		if (null == sm3) {
			throw new Fault(UNKNOWN_STATE, "unknown SM3 state " + handle);
		}
		sm3.update(data, 0, data.length);
		if (1 == pkg || 2 == pkg) {
			byte[] next = new byte[16];
			random.nextBytes(next);
			states.put(Hex.toHexString(next), sm3);
			return next;
		}
		byte[] digest = new byte[32];
		sm3.doFinal(digest, 0);
		return digest;
	}

	/**
	 * SM4 over whole blocks: ECB when iv is null, else CBC from iv.
	 */
	private static byte[] sm4(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
		if (0 != data.length % 16) {
			throw new Fault(BAD_LENGTH, "data of " + data.length + " bytes is not whole blocks");
		}
		BlockCipher cipher = null == iv ? new SM4Engine() : CBCBlockCipher.newInstance(new SM4Engine());
		cipher.init(encrypt, null == iv ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 16) {
			cipher.processBlock(data, i, out, i);
		}
		return out;
	}

	private static byte[] pad(byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
		new PKCS7Padding().addPadding(padded, data.length);
		return padded;
	}

	private static byte[] unpad(byte[] data) {
		try {
			if (0 == data.length) {
				throw new InvalidCipherTextException("no block");
			}
			int count = new PKCS7Padding().padCount(Arrays.copyOfRange(data, data.length - 16, data.length));
			return Arrays.copyOf(data, data.length - count);
		} catch (InvalidCipherTextException e) {
			throw new Fault(BAD_PADDING, "bad padding");
		}
	}

	private static byte[][] ok(byte[] result) {
		return new byte[][] { text(0), result };
	}

	private static String string(byte[] field) {
		return new String(field, StandardCharsets.UTF_8);
	}

	private static int number(byte[] field) {
		return Integer.parseInt(string(field));
	}

	private static class Fault extends RuntimeException {
		private final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
