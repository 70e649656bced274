/*
 * Holds a list of card numbers, each kept as the hex text of its raw bytes, parsed from a device
 * frame by setCardBlkList. The list travels as a Parcelable in the order count, then string array.
 */
package android.witsi.arq;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class CardBlkList implements Parcelable {
	private String TAG = "CardBlkList";
	private boolean D = true;
	
	private String[] cardNoList = null;
	private int mCardBlkNum = 0;
	
	public CardBlkList() {
	}
	
	public CardBlkList(Parcel source) {
		this.mCardBlkNum = source.readInt();
		// The count must lie between 0 and the number of bytes left in the parcel, and it sizes
		// the array that readStringArray fills.
		if (this.mCardBlkNum < 0 || this.mCardBlkNum > source.dataAvail()) {
			throw new BadParcelableException("Invalid card count: " + this.mCardBlkNum);
		}
		
		cardNoList = new String[this.mCardBlkNum];
		
		source.readStringArray(cardNoList);
	}
	
	public static final Parcelable.Creator<CardBlkList> CREATOR
			= new Parcelable.Creator<CardBlkList>() {
		public CardBlkList createFromParcel(Parcel in) {
			return new CardBlkList(in);
		}
		
		public CardBlkList[] newArray(int size) {
			return new CardBlkList[size];
		}
	};

	public int describeContents() { return 0; }
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCardBlkNum);
		dest.writeStringArray(cardNoList != null ? cardNoList : new String[mCardBlkNum]);
	}
	
	protected void setCardBlkList(byte[] in, final int pos) {
		int i, len;
		int offset = pos;
		
		// The frame holds a count byte, then for each card a length byte and that many raw bytes;
		// for example 01 03 12 34 56 gives one entry built from 12 34 56. Parsing stops at the
		// first entry that runs past the end of the buffer.
		if (pos < 0 || pos >= in.length) {
			return;
		}
		this.mCardBlkNum = in[offset++] & 0xff;

		cardNoList = new String[mCardBlkNum];
		for (i = 0; i < mCardBlkNum; i++) {
			if (offset >= in.length) {
				break;
			}
			len = in[offset++] & 0xff;
			if (offset + len > in.length) {
				break;
			}
			
			cardNoList[i] = ArqConverts.bytesToHexString(in,
					offset, len);
			offset += len;
		}
	}
	
	public int getCardBlkNum() {
		return this.mCardBlkNum;
	}
	
	/**
	 * Returns null for an index outside the count, or for an entry that was never parsed.
	 */
	public String getCardBlkCardNo(int index) {
		if (index < 0 || index >= this.mCardBlkNum) {
			return null;
		}
		return this.cardNoList[index];
	}
	
	public String[] getCardBlkCardNoList() {
		return this.cardNoList;
	}
}
