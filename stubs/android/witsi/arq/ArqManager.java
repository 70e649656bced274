package android.witsi.arq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, not the terminal's code: the firmware's "arq" system service with a plain secure
 * processor behind it. It keeps every frame it is given and answers a request with the replies
 * queued for its type and command (each used in turn, the last one kept; none queued is respond 0
 * with no data). The host (a test, the example) registers it as the "arq" service.
 */
public class ArqManager {
	private final Map<Integer, List<byte[]>> mReplies = new HashMap<>();
	private final Map<Integer, Integer> mServed = new HashMap<>();
	private final Map<Integer, List<ArqReceiverListener>> mListeners = new HashMap<>();
	private final List<Integer> mCodes = new ArrayList<>();
	private int mCodeIndex = 0;

	/** Frames received, in order: [type][cmd][BCD data length][data]. */
	public final List<byte[]> frames = new ArrayList<>();
	public final List<Integer> timeouts = new ArrayList<>();
	public int shutDown = -1;
	public int ioctlCmd = -1;
	public byte[] ioctlMsg;

	/** Queues a reply for a request of this type and command. */
	public void reply(int type, int cmd, int respond, byte[] data) {
		byte[] r = new byte[2 + data.length];
		r[0] = (byte) (respond >> 8);
		r[1] = (byte) respond;
		System.arraycopy(data, 0, r, 2, data.length);
		mReplies.computeIfAbsent(key(type, cmd), k -> new ArrayList<>()).add(r);
	}

	public void reply(int type, int cmd, int respond) {
		reply(type, cmd, respond, new byte[0]);
	}

	/** Return codes of the next calls, each used in turn, the last one kept. */
	public void setReturnCodes(int... codes) {
		mCodes.clear();
		for (int c : codes) {
			mCodes.add(c);
		}
		mCodeIndex = 0;
	}

	/** Hands a notice to each listener registered for its type, as the secure processor would. */
	public void notice(int type, ArqMessage msg) {
		for (ArqReceiverListener cb : new ArrayList<>(listeners(type))) {
			cb.actionPerformed(msg);
		}
	}

	public List<ArqReceiverListener> listeners(int type) {
		return mListeners.getOrDefault(type & 0xff, new ArrayList<>());
	}

	public byte[] lastFrame() {
		return frames.get(frames.size() - 1);
	}

	/** The data field of the last frame received. */
	public byte[] lastData() {
		byte[] f = lastFrame();
		return Arrays.copyOfRange(f, 4, f.length);
	}

	public int arqSendReceive(byte[] buf, int len, int timeout) {
		keepFrame(buf);
		timeouts.add(timeout);
		int code = nextCode();
		if (code != 0) {
			return code;
		}
		int key = key(buf[0], buf[1]);
		List<byte[]> queue = mReplies.get(key);
		byte[] r = new byte[2];
		if (queue != null) {
			int served = mServed.merge(key, 1, Integer::sum);
			r = queue.get(Math.min(served, queue.size()) - 1);
		}
		ArqConverts.dec2Bcd(r.length, buf, 2, 2);
		System.arraycopy(r, 0, buf, 4, r.length);
		return 0;
	}

	public int arqSendFrame(byte[] buf) {
		keepFrame(buf);
		return nextCode();
	}

	private void keepFrame(byte[] buf) {
		frames.add(Arrays.copyOf(buf, 4 + (int) ArqConverts.bcd2Dec(buf, 2, 2)));
	}

	public void registerListener(ArqReceiverListener cb, int type) {
		List<ArqReceiverListener> list = mListeners.computeIfAbsent(type & 0xff, k -> new ArrayList<>());
		if (cb != null && !list.contains(cb)) {
			list.add(cb);
		}
	}

	public void unregisterListener(ArqReceiverListener cb) {
		for (List<ArqReceiverListener> list : mListeners.values()) {
			list.remove(cb);
		}
	}

	public int arqShutDown(int on) {
		shutDown = on;
		return nextCode();
	}

	public int arqIoctl(int cmd, byte[] msg) {
		ioctlCmd = cmd;
		ioctlMsg = msg;
		return nextCode();
	}

	private int nextCode() {
		if (mCodes.isEmpty()) {
			return 0;
		}
		int code = mCodes.get(Math.min(mCodeIndex, mCodes.size() - 1));
		mCodeIndex++;
		return code;
	}

	private static int key(int type, int cmd) {
		return ((type & 0xff) << 8) | (cmd & 0xff);
	}
}
