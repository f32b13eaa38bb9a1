/*
 * Runs every test once for each mode from modes(): a short link made per test, a pooled SydApi
 * from builder.get(), or a long-link SydApi from builder.build(). All three use the same two
 * HsmStandIn servers, started once for the class. Most tests compare the api's output with what
 * Hsms computes locally with BouncyCastle under the same derived keys. A match shows that
 * packaging, grouping and streaming give the same bytes as a single plain SM3 or SM4 pass. Each
 * test's api is disconnected afterwards.
 */
package com.welbera.sge;

import static com.welbera.sge.Hsms.bytes;
import static com.welbera.sge.Hsms.ecb;
import static com.welbera.sge.Hsms.innerCode;
import static com.welbera.sge.Hsms.ips;
import static com.welbera.sge.Hsms.mac;
import static com.welbera.sge.Hsms.sm3;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welbera.sge.database.Consts;
import com.welbera.sge.database.DataAndMac;
import com.welbera.sge.database.DataAndMacCheck;
import com.welbera.sge.database.ISM3;
import com.welbera.sge.database.ISM4;
import com.welbera.sge.database.ISM4Mac;
import com.welbera.sge.database.SydApi;
import com.welbera.sge.database.SydApi4Database;
import com.welbera.sge.database.SydApiBuilder;
import com.welbera.sge.database.SydSM4Backup;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import standin.HsmStandIn;

/**
 * SM3 hashes and SM4 encryption and MACs, each through a short link, the pool and the long link over two stand-in HSMs.
 */
@RunWith(Parameterized.class)
public class DataCallsTest {
	/**
	 * Started in startHsms and shared by every mode and test; only stopHsms closes them.
	 */
	private static HsmStandIn a;
	private static HsmStandIn b;
	/**
	 * One builder serves both the pooled and the long-link modes for the whole class.
	 */
	private static SydApiBuilder builder;
	/**
	 * chunks() cycles through these sizes, so streamers get pieces smaller and larger than a
	 * 16-byte block that cross block edges. For 100 bytes the chunks are 5, 30, 17 and then 48,
	 * because the 64 is cut at the end of the data.
	 */
	private static final int[] CHUNKS = { 5, 30, 17, 64, 1 };

	/**
	 * The runner sets this from modes() before connect runs, so connect can branch on it.
	 */
	@Parameter
	public String mode;
	private SydApi api;

	@Parameters(name = "{0}")
	public static Object[] modes() {
		return new Object[] { "short", "pooled", "long-link" };
	}

	@BeforeClass
	public static void startHsms() throws Exception {
		a = Hsms.start(0);
		b = Hsms.start(0);
		// ports() reads a and b, so the builder can only be made after both have started.
		builder = new SydApiBuilder(ips(2), ports(), 1000, 6000);
	}

	@AfterClass
	public static void stopHsms() throws Exception {
		a.close();
		b.close();
	}

	private static int[] ports() {
		return new int[] { a.getPort(), b.getPort() };
	}

	@Before
	public void connect() {
		if ("short".equals(mode)) {
			api = new SydApi4Database().SYD_Short_Connect_Ex(ips(2), ports(), 1000, 6000);
		} else {
			api = "pooled".equals(mode) ? builder.get() : builder.build();
		}
	}

	@After
	public void disconnect() {
		// Runs for all three modes, including the pooled api.
		api.SYD_Disconnect_Ex();
	}

	@Test
	public void sm3ShortData() {
		assertEquals(Hsms.SM3_ABC, api.SYD_SM3_Hash_ShortData("abc".getBytes()));
	}

	@Test
	public void sm3LongDataInPackagesAndStreamed() throws Exception {
		byte[] data = bytes(100);
		// The head call starts with null state. Each getProcData result is passed to the next
		// call, and only the tail's getData holds the digest. The pieces 0–30, 30–70 and 70–100
		// cover all 100 bytes.
		String state = api.SYD_SM3_Hash_LongData(part(data, 0, 30), Consts.PkgNumHead, null).getProcData();
		state = api.SYD_SM3_Hash_LongData(part(data, 30, 70), Consts.PkgNumMiddle, state).getProcData();
		assertEquals(sm3(data), api.SYD_SM3_Hash_LongData(part(data, 70, 100), Consts.PkgNumTail, state).getData());
		// A single PkgNumAll call with null state hashes the whole input.
		assertEquals(sm3(data), api.SYD_SM3_Hash_LongData(data, Consts.PkgNumAll, null).getData());
		ISM3 sm3 = api.initSM3();
		for (byte[] chunk : chunks(data)) {
			sm3.update(chunk);
		}
		assertEquals(sm3(data), sm3.digest());
	}

	@Test
	public void sm4ShortData() throws Exception {
		byte[] data = bytes(37);
		byte[] encrypted = api.SYD_SM4_ShortData(7, data, Consts.ECB_ENC);
		assertArrayEquals(ecb(7, data), encrypted);
		assertArrayEquals(data, api.SYD_SM4_ShortData(7, encrypted, Consts.ECB_DEC));
		// Decrypting zero bytes fails. innerCode reads past the long-link wrapper, so all three
		// modes expect the same 19.
		assertEquals(19, innerCode(() -> api.SYD_SM4_ShortData(7, new byte[0], Consts.ECB_DEC)));
	}

	@Test
	public void sm4BatchDataInGroups() throws Exception {
		List<byte[]> items = new ArrayList<byte[]>();
		int[] keys = new int[23];
		// Item i is 3000 bytes when i is a multiple of 4 and 7 * i bytes otherwise; for example,
		// item 0 is 3000 bytes and item 5 is 35.
		for (int i = 0; i < keys.length; i++) {
			// 23 items, and some groups are closed by bytes, not by count
			items.add(bytes(i % 4 == 0 ? 3000 : i * 7));
			// Key indices cycle 0, 1, 2, so neighbouring items in a group use different keys.
			keys[i] = i % 3;
		}
		List<byte[]> encrypted = api.SYD_SM4_BatchData(keys, items, Consts.ECB_ENC);
		List<byte[]> decrypted = api.SYD_SM4_BatchData(keys, encrypted, Consts.ECB_DEC);
		for (int i = 0; i < keys.length; i++) {
			// Each output must equal ECB with PKCS#7 padding over that item alone under its own
			// key, whatever group it was sent in.
			assertArrayEquals(ecb(keys[i], items.get(i)), encrypted.get(i));
			assertArrayEquals(items.get(i), decrypted.get(i));
		}
	}

	@Test
	public void sm4LongDataInPackagesAndStreamed() throws Exception {
		byte[] data = bytes(85);
		byte[] whole = ecb(3, data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The head piece is 32 bytes and the middle 16, both whole blocks. The tail gets the
		// remaining 37 bytes and is padded. The joined outputs must equal one ECB pass over all 85
		// bytes.
		out.write(api.SYD_SM4_LongData(3, part(data, 0, 32), Consts.PkgNumHead, Consts.ECB_ENC));
		out.write(api.SYD_SM4_LongData(3, part(data, 32, 48), Consts.PkgNumMiddle, Consts.ECB_ENC));
		out.write(api.SYD_SM4_LongData(3, part(data, 48, 85), Consts.PkgNumTail, Consts.ECB_ENC));
		assertArrayEquals(whole, out.toByteArray());
		// 85 bytes stream as chunks of 5, 30, 17 and 33. This does not match block edges, yet
		// initSM4 and SydSM4Backup must both give the one-pass result in each direction.
		assertArrayEquals(whole, stream(api.initSM4(3, Consts.ECB_ENC), data));
		assertArrayEquals(data, stream(api.initSM4(3, Consts.ECB_DEC), whole));
		assertArrayEquals(whole, stream(new SydSM4Backup(api, 3, Consts.ECB_ENC), data));
		assertArrayEquals(data, stream(new SydSM4Backup(api, 3, Consts.ECB_DEC), whole));
	}

	@Test
	public void sm4MacShortData() throws Exception {
		byte[] data = bytes(40);
		String mac = api.SYD_SM4Mac_ShortData(4, data);
		assertEquals(mac(4, data), mac);
		assertTrue(api.SYD_SM4Mac_ShortData(4, data, mac));
		// bytes is seeded by length, so bytes(41) is different data, and the MAC of bytes(40) must
		// not verify against it.
		assertFalse(api.SYD_SM4Mac_ShortData(4, bytes(41), mac));
	}

	@Test
	public void sm4MacBatchData() throws Exception {
		List<byte[]> items = new ArrayList<byte[]>();
		int[] keys = new int[12];
		for (int i = 0; i < keys.length; i++) {
			// Item i is 9 * i bytes, so item 0 is empty. Keys alternate 0 and 1.
			items.add(bytes(i * 9));
			keys[i] = i % 2;
		}
		String[] macs = api.SYD_SM4Mac_BatchData(keys, items);
		for (int i = 0; i < keys.length; i++) {
			assertEquals(mac(keys[i], items.get(i)), macs[i]);
		}
		// Item 5 gets item 4's MAC, so only check 5 must be false.
		macs[5] = macs[4];
		boolean[] checks = api.SYD_SM4Mac_BatchData(keys, items, macs);
		for (int i = 0; i < keys.length; i++) {
			assertEquals(i != 5, checks[i]);
		}
	}

	@Test
	public void sm4MacLongDataInPackagesAndStreamed() throws Exception {
		byte[] data = bytes(85);
		String mac = mac(6, data);
		// This is the same head, middle and tail chaining as the SM3 test, with the key index
		// passed in every package.
		String state = api.SYD_SM4Mac_LongData(6, part(data, 0, 32), Consts.PkgNumHead, null).getProcData();
		state = api.SYD_SM4Mac_LongData(6, part(data, 32, 48), Consts.PkgNumMiddle, state).getProcData();
		assertEquals(mac, api.SYD_SM4Mac_LongData(6, part(data, 48, 85), Consts.PkgNumTail, state).getData());
		// With a MAC as the fifth argument, one PkgNumAll call checks the whole data, and getData
		// is the boolean result.
		assertTrue(api.SYD_SM4Mac_LongData(6, data, Consts.PkgNumAll, null, mac).getData());
		assertFalse(api.SYD_SM4Mac_LongData(6, bytes(3), Consts.PkgNumAll, null, mac).getData());
		ISM4Mac sm4Mac = api.initSM4Mac(6);
		for (byte[] chunk : chunks(data)) {
			sm4Mac.update(chunk);
		}
		assertEquals(mac, sm4Mac.disget());
	}

	@Test
	public void encryptAndMacShortData() throws Exception {
		byte[] data = bytes(20);
		DataAndMac sealed = api.SYD_SM4_EncryptAndMac_ShortData(1, 2, data);
		assertArrayEquals(ecb(1, data), sealed.getData());
		// The MAC is taken over the ciphertext under key 2, not over the plain data.
		assertEquals(mac(2, sealed.getData()), sealed.getMac());
		DataAndMacCheck opened = api.SYD_SM4_CheckMacAndDecrypt_ShortData(1, 2, sealed.getData(), sealed.getMac());
		assertTrue(opened.isCheck());
		assertArrayEquals(data, opened.getData());
		// This is a MAC of the plain data under the encryption key, so the check fails and no data
		// comes back.
		DataAndMacCheck refused = api.SYD_SM4_CheckMacAndDecrypt_ShortData(1, 2, sealed.getData(), mac(1, data));
		assertFalse(refused.isCheck());
		assertNull(refused.getData());
	}

	@Test
	public void encryptAndMacBatchData() throws Exception {
		List<byte[]> items = Arrays.asList(bytes(3), bytes(16), bytes(40));
		int[] encKeys = { 1, 2, 3 };
		int[] macKeys = { 4, 5, 6 };
		List<DataAndMac> sealed = api.SYD_SM4_EncryptAndMac_BatchData(encKeys, macKeys, items);
		// Tampering is done on a copy, so sealed stays intact for the per-item checks below. Entry
		// 1 gets entry 0's MAC.
		List<DataAndMac> tampered = new ArrayList<DataAndMac>(sealed);
		tampered.set(1, new DataAndMac(sealed.get(1).getData(), sealed.get(0).getMac()));
		List<DataAndMacCheck> opened = api.SYD_SM4_CheckMacAndDecrypt_BatchData(encKeys, macKeys, tampered);
		for (int i = 0; i < items.size(); i++) {
			assertArrayEquals(ecb(encKeys[i], items.get(i)), sealed.get(i).getData());
			assertTrue(api.SYD_SM4_CheckMacAndDecrypt_ShortData(encKeys[i], macKeys[i], sealed.get(i).getData(),
					sealed.get(i).getMac()).isCheck());
			assertEquals(i != 1, opened.get(i).isCheck());
			assertArrayEquals(i != 1 ? items.get(i) : null, opened.get(i).getData());
		}
		// A MAC-key array shorter than the items, and fewer sealed entries than keys, are both
		// refused with inner code 15.
		assertEquals(15, innerCode(() -> api.SYD_SM4_EncryptAndMac_BatchData(encKeys, new int[] { 4 }, items)));
		assertEquals(15, innerCode(() -> api.SYD_SM4_CheckMacAndDecrypt_BatchData(encKeys, macKeys, sealed.subList(0, 2))));
	}

	private static byte[] part(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	private static List<byte[]> chunks(byte[] data) {
		List<byte[]> chunks = new ArrayList<byte[]>();
		// Adding a chunk uses CHUNKS[i % length] and the step uses CHUNKS[i++ % length] with the
		// same i, so both use one size. The last chunk is cut at data.length, and empty data gives
		// no chunks.
		for (int i = 0, from = 0; from < data.length; from += CHUNKS[i++ % CHUNKS.length]) {
			chunks.add(part(data, from, Math.min(data.length, from + CHUNKS[i % CHUNKS.length])));
		}
		return chunks;
	}

	private static byte[] stream(ISM4 sm4, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] chunk : chunks(data)) {
			out.write(sm4.update(chunk));
		}
		// finish returns the output still owed after the last update, and the test expects the
		// joined whole to equal the one-pass result.
		out.write(sm4.finish());
		return out.toByteArray();
	}
}
