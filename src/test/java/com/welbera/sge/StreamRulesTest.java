/*
 * Tests the limits shared by the streamers from initSM4, SydSM4Backup, initSM4Mac and initSM3 over
 * one HsmStandIn short link. A 4065-byte chunk is refused with 32774, and after finish, disget or
 * digest every further call on that streamer gives 32775. It also traces BytesQueue's pop forms
 * over 40 known bytes.
 */
package com.welbera.sge;

import static com.welbera.sge.Hsms.bytes;
import static com.welbera.sge.Hsms.code;
import static com.welbera.sge.Hsms.ips;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.welbera.sge.bytes.BytesQueue;
import com.welbera.sge.database.Consts;
import com.welbera.sge.database.ISM3;
import com.welbera.sge.database.ISM4;
import com.welbera.sge.database.ISM4Mac;
import com.welbera.sge.database.SydApi;
import com.welbera.sge.database.SydApi4Database;
import com.welbera.sge.database.SydSM4Backup;

import java.util.Arrays;

import org.junit.Test;

import standin.HsmStandIn;

/**
 * The rules that the streamers rest on: chunk size, one use, and BytesQueue's pop.
 */
public class StreamRulesTest {

	@Test
	public void streamersRefuseChunksOver4064AndUseAfterTheEnd() throws Exception {
		try (HsmStandIn hsm = Hsms.start(0)) {
			SydApi api = new SydApi4Database().SYD_Short_Connect_Ex(ips(1), new int[] { hsm.getPort() }, 1000, 2000);
			ISM4 sm4 = api.initSM4(1, Consts.ECB_ENC);
			ISM4 backup = new SydSM4Backup(api, 1, Consts.ECB_DEC);
			ISM4Mac mac = api.initSM4Mac(1);
			ISM3 sm3 = api.initSM3();
			// 4065 is one byte over the 4064 limit named in the method; the refusal is checked
			// before any data is sent.
			assertEquals(32774, code(() -> sm4.update(new byte[4065])));
			assertEquals(32774, code(() -> backup.update(new byte[4065])));
			assertEquals(32774, code(() -> mac.update(new byte[4065])));
			sm4.finish();
			mac.disget();
			sm3.digest();
			assertEquals(32775, code(sm4::finish));
			assertEquals(32775, code(() -> sm4.update(new byte[1])));
			assertEquals(32775, code(mac::disget));
			assertEquals(32775, code(() -> mac.update(new byte[1])));
			assertEquals(32775, code(sm3::digest));
			assertEquals(32775, code(() -> sm3.update(new byte[1])));
			api.SYD_Disconnect_Ex();
		}
	}

	@Test
	public void bytesQueuePopsWholeMultiplesAcrossChunksAndKeepsTheReserve() {
		byte[] data = bytes(40);
		BytesQueue queue = new BytesQueue();
		queue.push(Arrays.copyOfRange(data, 0, 5));
		queue.push(Arrays.copyOfRange(data, 5, 35));
		queue.push(null);
		queue.push(Arrays.copyOfRange(data, 35, 40));
		// 40 bytes are pushed as 5, 30 and 5, with a null in between, and the final length of 8
		// shows the total stays 40. pop(16, 30) gives nothing, because keeping 30 leaves only 10.
		// pop(16, 16) takes 16 of the 24 it may take. pop(16, 0) takes the next 16, leaving 8.
		assertArrayEquals(new byte[0], queue.pop(16, 30));
		assertArrayEquals(Arrays.copyOfRange(data, 0, 16), queue.pop(16, 16));
		assertArrayEquals(Arrays.copyOfRange(data, 16, 32), queue.pop(16, 0));
		assertEquals(8, queue.getLength());
		// pop(5) returns only the 3 bytes left in the 30-byte chunk, and pop(7) returns only the
		// 5-byte chunk, so a pop with one argument stops at a chunk edge.
		assertArrayEquals(Arrays.copyOfRange(data, 32, 35), queue.pop(5));
		byte[] last = bytes(7);
		queue.push(last);
		assertArrayEquals(Arrays.copyOfRange(data, 35, 40), queue.pop(7));
		// A pop with no argument hands back the pushed array itself, not a copy.
		assertSame(last, queue.pop());
		assertEquals(0, queue.getLength());
	}
}
