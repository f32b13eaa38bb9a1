/*
 * Splits each host:port argument into parallel address and port arrays, sets up logging, builds a
 * SydApi through SydApiBuilder and runs one of each kind of call, printing the results. Three
 * items are batch encrypted and decrypted under key indices 1 to 3. Then comes an SM3 hash, an SM4
 * MAC with its check, and an encrypt-and-MAC followed by check-and-decrypt.
 */
package example;

import com.welbera.proto.Util;
import com.welbera.sge.database.Consts;
import com.welbera.sge.database.DataAndMac;
import com.welbera.sge.database.DataAndMacCheck;
import com.welbera.sge.database.SydApi;
import com.welbera.sge.database.SydApiBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Encrypts, decrypts, hashes and MACs a few items through the long link over the HSMs named as
 * arguments, each as host:port, and logs to ./sydapi-logs/.
 */
public class Example {
	public static void main(String[] args) {
		String[] ips = new String[args.length];
		int[] ports = new int[args.length];
		// An argument with no colon throws ArrayIndexOutOfBoundsException, and a non-numeric port
		// throws NumberFormatException, before any logging or connection is set up.
		for (int i = 0; i < args.length; i++) {
			ips[i] = args[i].split(":")[0];
			ports[i] = Integer.parseInt(args[i].split(":")[1]);
		}
		SydApi.SYD_SetLogConfig("./sydapi-logs/", Consts.LogLevelInfo);
		SydApi api = new SydApiBuilder(ips, ports, 1000, 3000).build();

		List<byte[]> items = Arrays.asList(text("first item"), text("second, a little longer item"), text("third"));
		// Key index i + 1 goes with item i, so the key array and the list must be the same length;
		// decrypting with the same indices gives the text back.
		List<byte[]> encrypted = api.SYD_SM4_BatchData(new int[] { 1, 2, 3 }, items, Consts.ECB_ENC);
		List<byte[]> decrypted = api.SYD_SM4_BatchData(new int[] { 1, 2, 3 }, encrypted, Consts.ECB_DEC);
		for (int i = 0; i < items.size(); i++) {
			System.out.println("SM4 key " + (i + 1) + ": " + Util.bytes2HexString(encrypted.get(i)) + " -> "
					+ new String(decrypted.get(i), StandardCharsets.UTF_8));
		}
		System.out.println("SM3 of \"abc\": " + api.SYD_SM3_Hash_ShortData(text("abc")));
		// The three-argument overload checks the given MAC and returns the boolean that is
		// printed.
		String mac = api.SYD_SM4Mac_ShortData(4, items.get(0));
		System.out.println("SM4 MAC key 4 of the first item: " + mac + ", verified: "
				+ api.SYD_SM4Mac_ShortData(4, items.get(0), mac));
		// Key 1 encrypts and key 4 MACs, and check-and-decrypt gets the same pair in the same
		// order.
		DataAndMac sealed = api.SYD_SM4_EncryptAndMac_ShortData(1, 4, items.get(1));
		DataAndMacCheck opened = api.SYD_SM4_CheckMacAndDecrypt_ShortData(1, 4, sealed.getData(), sealed.getMac());
		System.out.println("encrypted and MACed: " + Util.bytes2HexString(sealed.getData()) + " / " + sealed.getMac()
				+ ", MAC checked: " + opened.isCheck() + ", decrypted: "
				+ new String(opened.getData(), StandardCharsets.UTF_8));
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
