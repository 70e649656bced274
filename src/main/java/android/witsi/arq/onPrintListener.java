/*
 * Receives each print job's outcome from WtPrint's tasks: a PRINT_STATE and the last printer
 * return code.
 */
package android.witsi.arq;

public interface onPrintListener {
	public void onComplete(PRINT_STATE state, int errCode);

	public enum PRINT_STATE {
		STATE_SET_GREY_ERR,
		STATE_SET_FONT_ERR,
		STATE_SET_UNDERLINE_ERR,
		STATE_SET_SPACING_ERR,
		STATE_WRITE_STRING_ERR,
		STATE_WRITE_IMAGE_ERR,
		STATE_GET_STATUS_ERR,
		STATE_NO_PAPER,
		STATE_OVER_HEAT,
		STATE_VOLTAGE_ANOMALY,
		STATE_PRINT_SUCC
	}
}
