/*
 * Forwards parsing and every lookup to an inner CardBlkList, so AIDs come back exactly as that
 * list reports card numbers.
 */
package android.witsi.arq;

/**
 * AID列表，格式与卡号黑名单相同：个数字节，然后每个AID为长度字节和AID字节（保存为十六进制字符串）。
 */
public class AidList {
	private CardBlkList mList = new CardBlkList();

	protected void setAidList(byte[] in, final int pos) {
		mList.setCardBlkList(in, pos);
	}

	public int getAidNum() {
		return mList.getCardBlkNum();
	}

	public String getAid(int index) {
		return mList.getCardBlkCardNo(index);
	}

	public String[] getAidList() {
		return mList.getCardBlkCardNoList();
	}
}
