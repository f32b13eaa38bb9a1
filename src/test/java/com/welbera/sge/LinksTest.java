/*
 * Tests connection handling against two HsmStandIn servers that are started fresh before each test
 * and closed after it, so a test may stop and restart them. It covers: log output by level, short
 * links and fail-over, the per-thread pool, the long link's worker and error wrapping, and the
 * pool's background scan that reconnects or frees idle connections. Outcomes are read as return
 * codes: -1 for a lost or missing link, and 49409 for the long-link wrapper.
 */
package com.welbera.sge;

import static com.welbera.sge.Hsms.await;
import static com.welbera.sge.Hsms.code;
import static com.welbera.sge.Hsms.innerCode;
import static com.welbera.sge.Hsms.ips;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welbera.sge.database.Consts;
import com.welbera.sge.database.SydApi;
import com.welbera.sge.database.SydApi4Database;
import com.welbera.sge.database.SydApiBaseFunction;
import com.welbera.sge.database.SydApiBuilder;
import com.welbera.sge.log.LogFactory;
import com.welbera.sge.pool.PoolConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.HsmStandIn;

/**
 * Logging, links, the pool, the long link, fail-over and pool upkeep.
 */
public class LinksTest {
	private static final byte[] ABC = "abc".getBytes();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HsmStandIn a;
	private HsmStandIn b;

	@Before
	public void startHsms() throws Exception {
		a = Hsms.start(0);
		b = Hsms.start(0);
	}

	@After
	public void stopHsms() throws Exception {
		a.close();
		b.close();
	}

	private int[] ports() {
		return new int[] { a.getPort(), b.getPort() };
	}

	@Test
	public void logConfigWritesTheDatedFileAtItsLevelUntilStopped() throws Exception {
		File dir = folder.newFolder();
		// The file name carries the current date as yyyy-MM-dd.
		File log = new File(dir, "sydapi_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		SydApi.SYD_SetLogConfig(dir.getPath() + File.separator, Consts.LogLevelError);
		hashWithOneDeadHsm();
		LogFactory.stop();
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The file must start with the prefix "[1: " and contain the first phrase but not the
		// second.
		assertTrue(text, text.startsWith("[1: ") && text.contains("网络连接错误") && !text.contains("返回值"));
		hashWithOneDeadHsm();
		// After LogFactory.stop, a second failing run must leave the file unchanged.
		assertEquals(text, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
		// A null directory and levels 4 and -1 are all rejected.
		assertThrows(IllegalArgumentException.class, () -> SydApi.SYD_SetLogConfig(null, 1));
		assertThrows(IllegalArgumentException.class, () -> SydApi.SYD_SetLogConfig(dir.getPath(), 4));
		assertThrows(IllegalArgumentException.class, () -> SydApi.SYD_SetLogConfig(dir.getPath(), -1));
	}

	private void hashWithOneDeadHsm() throws Exception {
		// The dead port comes first, so connecting has to skip it and use a.
		SydApi api = new SydApi4Database().SYD_Short_Connect_Ex(ips(2), new int[] { Hsms.deadPort(), a.getPort() },
				1000, 2000);
		api.SYD_SM3_Hash_ShortData(ABC);
		api.SYD_Disconnect_Ex();
	}

	@Test
	public void shortLinkConnectsToThoseThatAnswerAndDisconnects() throws Exception {
		int dead = Hsms.deadPort();
		SydApi api = new SydApi4Database().SYD_Short_Connect_Ex(ips(2), new int[] { dead, a.getPort() }, 1000, 2000);
		assertEquals(Hsms.SM3_ABC, api.SYD_SM3_Hash_ShortData(ABC));
		api.SYD_Disconnect_Ex();
		// After disconnect, calls fail with -1, and connecting with only a dead port fails with -1
		// too.
		assertEquals(-1, code(() -> api.SYD_SM3_Hash_ShortData(ABC)));
		assertEquals(-1, code(() -> new SydApi4Database().SYD_Short_Connect_Ex(ips(1), new int[] { dead }, 1000, 2000)));
	}

	@Test
	public void poolKeepsOneConnectionSetPerThreadOnDaemonThreads() throws Exception {
		// Threads are snapshotted before the builder is made, so any new thread must be a daemon
		// or one of the servers' own.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		SydApiBuilder builder = new SydApiBuilder(ips(2), ports(), 1000, 2000);
		for (Thread started : Thread.getAllStackTraces().keySet()) {
			// the stand-in HSMs serve each link on a thread of their own
			assertTrue(started.getName(), before.contains(started) || started.isDaemon()
					|| started.getName().startsWith("hsm-stand-in"));
		}
		SydApi api = builder.get();
		// The same thread gets the same api back, and another thread gets a different, working
		// one.
		assertSame(api, builder.get());
		SydApi[] other = new SydApi[1];
		Thread thread = new Thread(() -> other[0] = builder.get());
		thread.start();
		thread.join();
		assertNotSame(api, other[0]);
		assertEquals(Hsms.SM3_ABC, other[0].SYD_SM3_Hash_ShortData(ABC));
	}

	@Test
	public void longLinkRunsOnTheConfiguredWorkersAndReportsAFailureAs49409() throws Exception {
		PoolConfig config = new PoolConfig();
		config.setKeepAliveNumber(1);
		config.setMaxAliveNumber(1);
		SydApiBuilder builder = new SydApiBuilder(ips(2), ports(), 1000, 2000, config);
		SydApi api = builder.build();
		assertEquals(Hsms.SM3_ABC, api.SYD_SM3_Hash_ShortData(ABC));
		// The long link wraps the failure as 49409, and the inner code is the 19 a short link
		// gives.
		assertEquals(49409, code(() -> api.SYD_SM4_ShortData(1, new byte[0], Consts.ECB_DEC)));
		assertEquals(19, innerCode(() -> api.SYD_SM4_ShortData(1, new byte[0], Consts.ECB_DEC)));
		// With one kept-alive and one maximum worker, four fTask runs report the same daemon
		// thread.
		Thread first = builder.getLongLinkWorks().fTask(Thread::currentThread).get();
		assertTrue(first.isDaemon());
		for (int i = 0; i < 3; i++) {
			assertSame(first, builder.getLongLinkWorks().fTask(Thread::currentThread).get());
		}
	}

	@Test
	public void shortLinkFailsOverToTheNextHsm() throws Exception {
		SydApi api = new SydApi4Database().SYD_Short_Connect_Ex(ips(2), ports(), 1000, 2000);
		// With a closed, the call moves on to b; once b is closed as well, no HSM is left, and the
		// call gives -1.
		a.close();
		assertEquals(Hsms.SM3_ABC, api.SYD_SM3_Hash_ShortData(ABC));
		b.close();
		assertEquals(-1, code(() -> api.SYD_SM3_Hash_ShortData(ABC)));
	}

	@Test
	public void poolDropsAnEntryWhenAllHsmsFailAndConnectsAnew() throws Exception {
		SydApiBuilder builder = new SydApiBuilder(ips(2), ports(), 1000, 2000);
		SydApi api = builder.get();
		a.close();
		assertEquals(Hsms.SM3_ABC, api.SYD_SM3_Hash_ShortData(ABC));
		b.close();
		assertEquals(-1, code(() -> api.SYD_SM4_ShortData(1, ABC, Consts.ECB_ENC)));
		// Once every HSM has failed, get tries to connect again and fails with -1. After a
		// restarts on its old port, get returns a new, working api.
		assertEquals(-1, code(builder::get));
		a = Hsms.start(a.getPort());
		SydApi again = builder.get();
		assertNotSame(api, again);
		assertEquals(Hsms.SM3_ABC, again.SYD_SM3_Hash_ShortData(ABC));
	}

	@Test
	public void poolScanKeepsAndReconnectsIdleConnections() throws Exception {
		PoolConfig config = new PoolConfig();
		config.setMaxIdle(100);
		SydApiBuilder builder = new SydApiBuilder(ips(2), ports(), 1000, 2000, config);
		SydApiBaseFunction api = (SydApiBaseFunction) builder.get();
		// After 400 ms idle with MaxIdle 100, the same api is expected back.
		Thread.sleep(400);
		assertSame(api, builder.get());
		a.close();
		// The scan clears slot 0 after a closes and fills it again after a restarts on the same
		// port.
		await(() -> null == api.getHsms()[0]);
		a = Hsms.start(a.getPort());
		await(() -> null != api.getHsms()[0]);
		b.close();
		// With b closed, success shows the call ran on the reconnected a.
		assertEquals(Hsms.SM3_ABC, api.SYD_SM3_Hash_ShortData(ABC));
		SydApiBaseFunction[] ofThread = new SydApiBaseFunction[1];
		Thread thread = new Thread(() -> ofThread[0] = (SydApiBaseFunction) builder.get());
		thread.start();
		thread.join();
		// The other thread has ended, and the test waits for its api's whole hsms array to become
		// null.
		await(() -> null == ofThread[0].getHsms());
	}

	@Test
	public void poolScanFreesConnectionsIdlePastMaxUseless() throws Exception {
		PoolConfig config = new PoolConfig();
		config.setMaxIdle(100);
		// With MaxUseless 150, the idle api is freed and get then returns a new one.
		config.setMaxUseless(150);
		SydApiBuilder builder = new SydApiBuilder(ips(2), ports(), 1000, 2000, config);
		SydApiBaseFunction api = (SydApiBaseFunction) builder.get();
		await(() -> null == api.getHsms());
		assertNotSame(api, builder.get());
		assertNull(api.getHsms());
	}
}
