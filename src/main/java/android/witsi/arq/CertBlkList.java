/*
 * Holds entries each made of a 5-byte RID kept as hex text, a one-byte index and a 3-byte BCD
 * serial, parsed from a device frame by setCertBlkList. As a Parcelable it writes count, RIDs,
 * serials and indexes, and the Parcel constructor reads them in that same order. This order
 * differs from the byte order of the frame.
 */
package android.witsi.arq;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class CertBlkList implements Parcelable {
	private String TAG = "CertBlkList";
	private boolean D = true;
	
	private String[] ridList = null;
	private int[] snList = null;
	private int[] indexList = null;
	private int mCertBlkNum = 0;
	
	public CertBlkList() {
	}
	
	public CertBlkList(Parcel source) {
		mCertBlkNum = source.readInt();
		// A negative or oversized count is refused before the three arrays are sized to match the
		// written arrays.
		if (mCertBlkNum < 0 || mCertBlkNum > source.dataAvail()) {
			throw new BadParcelableException("Invalid cert count: " + mCertBlkNum);
		}
		ridList = new String[mCertBlkNum];
		snList = new int[mCertBlkNum];
		indexList = new int[mCertBlkNum];
		source.readStringArray(ridList);
		source.readIntArray(snList);
		source.readIntArray(indexList);
	}
	
	public static final Parcelable.Creator<CertBlkList> CREATOR
			= new Parcelable.Creator<CertBlkList>() {
		public CertBlkList createFromParcel(Parcel in) {
			return new CertBlkList(in);
		}
		
		public CertBlkList[] newArray(int size) {
			return new CertBlkList[size];
		}
	};

	public int describeContents() { return 0; }
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCertBlkNum);
		// A null array is replaced by a zero-filled one of the count's length so that the reader's
		// array sizes still match.
		dest.writeStringArray(ridList != null ? ridList : new String[mCertBlkNum]);
		dest.writeIntArray(snList != null ? snList : new int[mCertBlkNum]);
		dest.writeIntArray(indexList != null ? indexList : new int[mCertBlkNum]);
	}
	
	protected void setCertBlkList(byte[] in, final int pos) {
		int i;
		int offset = pos;
		
		// Each record is 9 bytes: RID (5 bytes), index (1 byte), then serial (3 BCD bytes). For
		// example, an index byte 05 followed by 00 01 23 stands for index 5 and serial 123. A
		// short final record ends the loop.
		if (pos < 0 || pos >= in.length) {
			return;
		}
		mCertBlkNum = in[offset++] & 0xff;

		ridList = new String[mCertBlkNum];
		snList = new int[mCertBlkNum];
		indexList = new int[mCertBlkNum];
		for (i = 0; i < mCertBlkNum; i++) {
			if (offset + 9 > in.length) {
				break;
			}
			ridList[i] = ArqConverts.bytesToHexString(in, offset, 5);
			offset += 5;
			
			indexList[i] = in[offset++] & 0xff;
			snList[i] = (int)ArqConverts.bcd2Dec(in, offset, 3);
			offset += 3;
		}
	}
	
	public int getCertBlkNum() {
		return this.mCertBlkNum;
	}
	
	/**
	 * The index and serial getters return 0 for an out-of-range id, and the RID getter returns
	 * null.
	 */
	public int getCertBlkIndex(int id) {
		if (id < 0 || id >= this.mCertBlkNum) {
			return 0;
		}
		
		return this.indexList[id];
	}
	
	public int[] getCertBlkIndexList() {
		return this.indexList;
	}
	
	public int getCertBlkSn(int id) {
		if (id < 0 || id >= this.mCertBlkNum) {
			return 0;
		}
		
		return this.snList[id];
	}
	
	public int[] getCertBlkSnList() {
		return this.snList;
	}
	
	public String getCertBlkRID(int id) {
		if (id < 0 || id >= this.mCertBlkNum) {
			return null;
		}
		
		return this.ridList[id];
	}
	
	public String[] getCertBlkRIDList() {
		return this.ridList;
	}
}
