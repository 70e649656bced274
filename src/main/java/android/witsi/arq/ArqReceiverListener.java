/*
 * Notices arrive through actionPerformed; Stub is an empty abstract base for implementers.
 */
package android.witsi.arq;

/**
 * 服务转发安全处理器主动上送的通知时调用的监听器。
 */
public interface ArqReceiverListener {
	public void actionPerformed(ArqMessage msg);

	public static abstract class Stub implements ArqReceiverListener {
	}
}
