package racal.welbera.main;

import com.welbera.SydApiException;
import com.welbera.proto.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the HSM maker's client library, which no registry serves: one TCP connection to an
 * HSM such as standin.HsmStandIn. Each call is one request and its answer. A request is the call's
 * name and its arguments, an answer its return code and results, each a list of byte fields, with
 * numbers and marks as text. A failure of the connection is a SydApiException with code -1 and
 * closes it; a fault that the HSM reports keeps the HSM's positive code.
 */
public class SydApi4j {
	public static final int LINK_ERROR = -1;
	private static Logger logger = LogManager.getLogger(SydApi4j.class);
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public static void setLogger(Logger log) {
		logger = log;
	}

	/**
	 * pcReserved is not used by this stand-in. Throws SydApiException when no connection is made.
	 */
	public SydApi4j connect(String pcIp, int iPort, Object pcReserved, int iConnectTimeOut, int iDealTimeOut) {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(pcIp, iPort), iConnectTimeOut);
			socket.setSoTimeout(iDealTimeOut);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			return this;
		} catch (IOException e) {
			disconnect();
			throw new SydApiException("无法连接 " + pcIp + ":" + iPort, LINK_ERROR, e);
		}
	}

	public void disconnect() {
		try {
			if (null != socket) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
	}

	/**
	 * iPkgNum 0 hashes pcData whole; 1 starts a hash and 2 goes on with it, each returning the state
	 * to pass on as pcState; 3 ends it and returns the digest.
	 */
	public byte[] SYD_SM3_LongData(byte[] pcData, byte[] pcState, int iPkgNum) {
		return call("SYD_SM3_LongData", pcData, pcState, text(iPkgNum))[1];
	}

	/**
	 * SM4-ECB with PKCS#7 padding, the only kind that this stand-in knows, whatever iAlg and iPad.
	 */
	public byte[] SYMEncryptData(int iAlg, String pcKeyMark, int iPad, byte[] pcData) {
		return call("SYMEncryptData", text(pcKeyMark), pcData)[1];
	}

	public byte[] SYMDecryptData(int iAlg, String pcKeyMark, int iPad, byte[] pcData) {
		return call("SYMDecryptData", text(pcKeyMark), pcData)[1];
	}

	/**
	 * iFlag 8 encrypts and 9 decrypts; iMode 1 is ECB and 2 CBC from a zero IV. Item i uses key
	 * pcKeyMarks[i] and gives output i.
	 */
	public List<byte[]> SYMEncryptDecryptBatchData(int iFlag, int iMode, byte[] pcIv, String[] pcKeyMarks, int iPad,
			List<byte[]> pcData) {
		byte[][] args = new byte[3 + pcKeyMarks.length + pcData.size()][];
		args[0] = text(iFlag);
		args[1] = text(iMode);
		args[2] = text(pcKeyMarks.length);
		for (int i = 0; i < pcKeyMarks.length; i++) {
			args[3 + i] = text(pcKeyMarks[i]);
		}
		for (int i = 0; i < pcData.size(); i++) {
			args[3 + pcKeyMarks.length + i] = pcData.get(i);
		}
		byte[][] answer = call("SYMEncryptDecryptBatchData", args);
		return Arrays.asList(answer).subList(1, answer.length);
	}

	/**
	 * Like SYMEncryptDecryptBatchData for one package of long data. Packages 1 and 2 take whole
	 * blocks; 0 and 3 pad or strip the padding. pcIv is the CBC state, null for zeros.
	 */
	public byte[] SYD_SM4_LongData(int iFlag, int iMode, byte[] pcIv, String pcKeyMark, int iPad, byte[] pcData,
			int iPkgNum) {
		return call("SYD_SM4_LongData", text(iFlag), text(iMode), pcIv, text(pcKeyMark), pcData, text(iPkgNum))[1];
	}

	/**
	 * The hex text of the last block of SM4-CBC from a zero IV over the padded data.
	 */
	public String SYD_SM4Mac_ShortData(String pcKeyMark, byte[] pcData) {
		return Util.bytes2HexString(call("SYD_SM4Mac_ShortData", text(pcKeyMark), pcData)[1]);
	}

	private byte[][] call(String name, byte[]... args) {
		byte[][] request = new byte[args.length + 1][];
		request[0] = text(name);
		System.arraycopy(args, 0, request, 1, args.length);
		return call(request);
	}

	private synchronized byte[][] call(byte[][] request) {
		if (null == socket) {
			throw new SydApiException("未连接", LINK_ERROR);
		}
		byte[][] answer;
		try {
			write(out, request);
			answer = read(in);
		} catch (IOException e) {
			logger.error("加密机连接中断 {}", socket.getRemoteSocketAddress());
			disconnect();
			throw new SydApiException("加密机连接中断", LINK_ERROR, e);
		}
		int code = Integer.parseInt(new String(answer[0], StandardCharsets.UTF_8));
		if (0 != code) {
			throw new SydApiException(new String(answer[1], StandardCharsets.UTF_8), code);
		}
		return answer;
	}

	public static byte[] text(Object value) {
		return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Writes the fields as a count, then each one's length and bytes; null goes as empty.
	 */
	public static void write(DataOutputStream out, byte[]... fields) throws IOException {
		out.writeInt(fields.length);
		for (byte[] field : fields) {
			byte[] f = null == field ? new byte[0] : field;
			out.writeInt(f.length);
			out.write(f);
		}
		out.flush();
	}

	public static byte[][] read(DataInputStream in) throws IOException {
		byte[][] fields = new byte[in.readInt()][];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new byte[in.readInt()];
			in.readFully(fields[i]);
		}
		return fields;
	}
}
