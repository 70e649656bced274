/*
 * Callback for PIN entry: delivers PIN bytes, or an error state with text.
 */
package android.witsi.arq;

public interface onPinListener {
	public void onGetPinData(byte[] data);

	public enum ERR_STATE {
		STATE_PIN_QUIT,
		STATE_PIN_BYPASS,
		STATE_PIN_TIMEOUT,
		STATE_PIN_FAIL
	}
	public void onError(ERR_STATE state,String data);
}
