/*
 * Base of print items; WtPrint.print treats type 0 as text and any other as image.
 */
package android.witsi.arq;

public class WtPrintContent {
	int mType = 0;

	public WtPrintContent(int type) {
		this.mType = type;
	}

	public int getType(){
		return mType;
	}
}
