/*
 * Holds a list of candidate names, plus a timeout byte and a times byte, parsed from a raw device
 * frame by setCandidateListList and carried across processes as a Parcelable. The parcel layout is
 * timeout, times, count and then a string array whose length equals the count; the Parcel
 * constructor reads the fields back in that same order.
 */
package android.witsi.arq;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;

/**
 ** The {@link  #CandidateList } class, candidate
 *list.
 **/
@SuppressWarnings("unused")
public class CandidateList implements Parcelable {
	private String TAG = "CandidateList";
	private boolean D = true;
	
	private int mTimeOut=0;	
	private int mTimes = 0;
	private int mNum = 0;
	private String[] mCandidateList = null;
	
	public CandidateList() {
	}
	
	public CandidateList(Parcel source) {
		mTimeOut = source.readInt();
		mTimes = source.readInt();
		mNum = source.readInt();
		// A count that is negative or larger than the bytes left in the parcel is refused, so a
		// corrupt parcel cannot size a huge array; the array is sized to the count because
		// readStringArray only fills an array of matching length.
		if (mNum < 0 || mNum > source.dataAvail()) {
			throw new BadParcelableException("Invalid candidate count: " + mNum);
		}
		
		mCandidateList = new String[mNum];
		source.readStringArray(mCandidateList);
	}
	
	public static final Parcelable.Creator<CandidateList> CREATOR
			= new Parcelable.Creator<CandidateList>() {
		public CandidateList createFromParcel(Parcel in) {
			return new CandidateList(in);
		}
		
		public CandidateList[] newArray(int size) {
			return new CandidateList[size];
		}
	};

	public int describeContents() {
		// There is nothing special that we have to describe.
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mTimeOut);
		dest.writeInt(mTimes);
		dest.writeInt(mNum);
		// When no list has been parsed, an array of count nulls is written so that the reader's
		// array size still matches.
		dest.writeStringArray(mCandidateList != null ? mCandidateList : new String[mNum]);
	}
	
	public void setCandidateListList(byte[] in, final int pos) {
		int i;
		int offset = pos;
		int len=0;
		
		// The input holds timeout, times and count bytes, then for each name a length byte and
		// that many GBK bytes. For example 1E 03 02 02 41 42 01 43 gives timeout 30, times 3 and
		// the names "AB" and "C". Fewer than three bytes from pos leave the object unchanged.
		if (pos < 0 || pos + 3 > in.length) {
			return;
		}
		this.mTimeOut = in[offset++] & 0xff;
		this.mTimes = in[offset++] & 0xff;
		this.mNum = in[offset++] & 0xff;
		
		mCandidateList = new String[mNum];
		for (i = 0; i < mNum; i++) {
			// A truncated buffer stops the parsing; the later slots stay null while the count
			// keeps its declared value.
			if (offset >= in.length) {
				break;
			}
			len = in[offset++] & 0xff;
			if (offset + len > in.length) {
				break;
			}
			
			try {
				mCandidateList[i] = new String(in, offset, len, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			offset += len;
		}
	}
	
	public int getTimeOuts() {
		return this.mTimeOut;
	}
	
	public int getOperTimes() {
		return this.mTimes;
	}
	
	public int getCandidateNum() {
		return this.mNum;
	}
	
	public String[] getCandidateList() {
		return mCandidateList;
	}
	
	public String getCandidateName(int id) {
		if (id < 0 || mNum <= id) {
			return null;
		}
		
		return mCandidateList[id];
	}
}
