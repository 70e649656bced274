/*
 * Tests four list types, each filled from a count-prefixed byte buffer: candidates, CAPKs, card
 * blacklist and certificate blacklist. Each list is written to a Parcel and rebuilt through its
 * CREATOR, and the getters must give the same entries. Further tests cover lists never filled,
 * truncated input, and a parcel whose count is refused.
 */
package android.witsi.arq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;

public class ListsTest extends ArqHost {

	/**
	 * Rewinding to position 0 is needed because writing leaves the position at the end, where the
	 * creator would read nothing.
	 */
	private static <T> T roundTrip(Parcelable list, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		list.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	@Test
	public void listsCrossProcessesThroughParcels() {
		CandidateList candidates = new CandidateList();
		// Buffer layout: timeout 30, operation count 3, entry count 2, then each name as a length
		// byte and its bytes. The six-byte second name must decode to the asserted Chinese text.
		candidates.setCandidateListList(bytes(30, 3, 2, 4, 'V', 'I', 'S', 'A', 6, 0xC9, 0xCC,
				0xB5, 0xEA, 0xBF, 0xA8), 0);
		CandidateList c = roundTrip(candidates, CandidateList.CREATOR);
		assertEquals(30, c.getTimeOuts());
		assertEquals(3, c.getOperTimes());
		assertEquals("VISA", c.getCandidateName(0));
		assertEquals("商店卡", c.getCandidateName(1));

		CapkList capks = new CapkList();
		// After the count, each CAPK entry is a five-byte RID and a one-byte index, so the index
		// bytes 8 and 0x0B come back as 8 and 11.
		capks.setCapkList(bytes(2, 0xA0, 0, 0, 0, 3, 8, 0xA0, 0, 0, 3, 0x33, 0x0B), 0);
		CapkList k = roundTrip(capks, CapkList.CREATOR);
		assertArrayEquals(new String[] {"A000000003", "A000000333"}, k.getCapkRidList());
		assertArrayEquals(new int[] {8, 11}, k.getCapkIdList());

		CardBlkList cards = new CardBlkList();
		cards.setCardBlkList(bytes(1, 3, 0x62, 0x22, 0x02), 0);
		assertArrayEquals(new String[] {"622202"},
				roundTrip(cards, CardBlkList.CREATOR).getCardBlkCardNoList());

		CertBlkList certs = new CertBlkList();
		// A certificate entry is RID, index and a three-byte serial; the serial bytes 00 01 23
		// read as 123, digit for digit.
		certs.setCertBlkList(bytes(1, 0xA0, 0, 0, 0, 3, 8, 0x00, 0x01, 0x23), 0);
		CertBlkList t = roundTrip(certs, CertBlkList.CREATOR);
		assertEquals("A000000003", t.getCertBlkRID(0));
		assertEquals(8, t.getCertBlkIndex(0));
		assertEquals(123, t.getCertBlkSn(0));
	}

	@Test
	public void listsNeverFilledCrossProcessesEmpty() {
		assertEquals(0, roundTrip(new CandidateList(), CandidateList.CREATOR).getCandidateNum());
		CapkList capks = new CapkList();
		capks.setCapkList(new byte[0], 0);
		assertEquals(0, roundTrip(capks, CapkList.CREATOR).getCapkNum());
		CardBlkList cards = new CardBlkList();
		// Reading from offset 1 of a one-byte buffer finds no count, leaving zero entries.
		cards.setCardBlkList(bytes(1), 1);
		assertEquals(0, roundTrip(cards, CardBlkList.CREATOR).getCardBlkNum());
		assertEquals(0, roundTrip(new CertBlkList(), CertBlkList.CREATOR).getCertBlkNum());
	}

	@Test
	public void shortInputLeavesLaterEntriesEmptyAndBadCountsAreRefused() {
		CapkList capks = new CapkList();
		// The count says 2 but only one entry is complete, so getCapkNum reports 2 while the
		// second RID is null and index 2 returns -1.
		capks.setCapkList(bytes(2, 0xA0, 0, 0, 0, 3, 8, 0xA0), 0);
		assertEquals(2, capks.getCapkNum());
		assertNull(capks.getCapkRid(1));
		assertEquals(-1, capks.getCapkId(2));
		CandidateList candidates = new CandidateList();
		candidates.setCandidateListList(bytes(0, 0, 2, 9, 'A'), 0);
		assertNull(candidates.getCandidateName(0));
		CertBlkList certs = new CertBlkList();
		certs.setCertBlkList(bytes(1, 0xA0), 0);
		assertEquals(0, certs.getCertBlkSn(0));

		Parcel parcel = Parcel.obtain();
		parcel.writeInt(1000000);
		parcel.setDataPosition(0);
		try {
			CardBlkList.CREATOR.createFromParcel(parcel);
			fail();
		} catch (BadParcelableException expected) {
		}
	}
}
