/*
 * PIN callback that adds onPinInputReturn, which reports an int code.
 */
package android.witsi.arq;

public interface onPinProcessListener {
	public void onGetPinData(byte[] data);

	public void onError(onPinListener.ERR_STATE state,String data);

	public void onPinInputReturn(int errCode);
}
