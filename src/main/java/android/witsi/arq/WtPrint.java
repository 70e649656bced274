/*
 * Runs print jobs on an AsyncTask background thread against this instance's ArqPrinter, holding a
 * lock on WtPrint.class for the whole job so jobs never interleave. Every job follows one order:
 * reset, set grey, write content, start the printer, then poll status every 50 ms. Each text item
 * sets its font, underline and spacing before its text is sent in chunks. Each image goes as a
 * header frame holding the first 800 bytes, then numbered continuation frames. The first failing
 * step ends the job, and onPostExecute hands the resulting PRINT_STATE and last return code to the
 * listener on the main thread.
 */
package android.witsi.arq;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.util.List;

/**
 * Drives ArqPrinter jobs. Each public call runs an AsyncTask that resets the printer, prints, and
 * reports to the listener given with that call.
 */
public class WtPrint {

	/**
	 * Single printer handle used by every task this instance starts; the class-wide lock in each
	 * task keeps their calls apart.
	 */
	private ArqPrinter mArqPrinter =null;
	/**
	 * The listener of the latest call. Each task keeps its own copy, so a second call before the
	 * first job finishes does not take the first job's result.
	 */
	private onPrintListener mListener;

	/**
	 * Refers only to the task started by the most recent call; each call replaces it.
	 */
	private AsyncTask<String, Integer, Drawable[]> itask = null;

	/**
	 * Text is sent in pieces of at most this many chars, so that a piece of two-byte GBK chars and
	 * its length fit one frame. For example, 1200 chars go out as 511, 511 and 178.
	 */
	private int limitLen = 511;
	/**
	 * Image bytes per frame. A 2000-byte bitmap gives count (2000 + 799) / 800 = 3, with frames
	 * starting at offsets 0, 800 and 1600.
	 */
	private int imageLimitLen = 800;

	public WtPrint(Context ctx){
		mArqPrinter = new ArqPrinter(ctx);
	}

	/**
	 * Returns at once; the outcome arrives later through listener.onComplete, so the listener must
	 * be non-null when the job ends.
	 */
	public void printString(int grey, List<WtPrintStringSet> list,onPrintListener listener) {

		mListener = listener;
		// The listener is assigned first because the task's final field copies mListener while the
		// task is being constructed.
		itask = new PrintStringTask(grey,list);
		// AsyncTask.execute must be called on the main thread.
		itask.execute();
	}

	public void printImage(int grey,WtPrintImageSet image,onPrintListener listener) {

		mListener = listener;
		itask = new PrintImageTask(grey,image);
		itask.execute();
	}

	/**
	 * Items are printed in list order; getType 0 items must be WtPrintStringSet and all others
	 * WtPrintImageSet, or the casts in PrintTask throw.
	 */
	public void print(int grey,List<WtPrintContent> list,onPrintListener listener) {

		mListener = listener;
		itask = new PrintTask(grey,list);
		itask.execute();
	}

	/**
	 * Prints a mixed list of text and image items as one job.
	 */
	private class PrintTask extends AsyncTask<String, Integer, Drawable[]> {
		/**
		 * Set just before each return in doInBackground, so whenever onPostExecute runs a state is
		 * present.
		 */
		private onPrintListener.PRINT_STATE mState;
		private final onPrintListener mListener = WtPrint.this.mListener;

		private int grey = 0;
		/**
		 * Return code of the last printer call. After success it is the last getStatus result;
		 * after a null bitmap it keeps the previous call's code.
		 */
		private int errCode = 0;

		private List<WtPrintContent> list = null;

		public PrintTask(int grey,List<WtPrintContent> list) {
			this.grey = grey;
			this.list = list;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Drawable[] doInBackground(String... params) {
			// Held through the content writes and the whole status poll, so the next job, from any
			// WtPrint, waits until this one reaches a final status or fails.
			synchronized (WtPrint.class) {
				int len = 0;
				// The reset runs inside the lock, so it never lands in another job's data.
				mArqPrinter.initPrinter();
				errCode = mArqPrinter.setGrey(grey);
				if (errCode < 0) {
					mState = onPrintListener.PRINT_STATE.STATE_SET_GREY_ERR;
					return null;
				}
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getType()!=0){
						WtPrintImageSet image = (WtPrintImageSet) list.get(i);
						byte[] tmpMap = image.getBitmap();
						if (tmpMap == null) {
							mState = onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR;
							return null;
						}
						// Ceiling division: the number of 800-byte frames needed to cover the
						// bitmap.
						int count = (tmpMap.length+imageLimitLen - 1)/imageLimitLen;
						// The first frame carries width, height, x position and the total frame
						// count along with bytes 0 to 799.
						errCode = mArqPrinter.printImage(image.getXsize(), image.getYsize(),image.getXpos(), count, ArqConverts.subBytes(tmpMap,0,imageLimitLen));
						if (errCode < 0) {
							mState = onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR;
							return null;
						}
						// Continuation frames are numbered from 1, and frame f takes the 800 bytes
						// starting at 800 * f.
						for (int f = 1; f < count; f++) {
							errCode = mArqPrinter.printImageContinue(f, ArqConverts.subBytes(tmpMap,imageLimitLen*f,imageLimitLen));
							if (errCode < 0) {
								mState = onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR;
								return null;
							}
						}
					}else {
						WtPrintStringSet tmp = (WtPrintStringSet) list.get(i);
						// getData must be non-null; its char count picks between the chunked and
						// the single send.
						len=tmp.getData().length();
						// Font, underline and spacing are set per item before its text, so each
						// item keeps its own format.
						errCode = mArqPrinter.setPrintFont(tmp.getHzFont(), tmp.getAscFont());
						if (errCode < 0) {
							mState = onPrintListener.PRINT_STATE.STATE_SET_FONT_ERR;
							return null;
						}
						errCode = mArqPrinter.setUnderline(tmp.getIsUnderline());
						if (errCode < 0) {
							mState = onPrintListener.PRINT_STATE.STATE_SET_UNDERLINE_ERR;
							return null;
						}
						errCode = mArqPrinter.setSpacing(tmp.getBorder(), tmp.getColumn(), tmp.getRow());
						if (errCode < 0) {
							mState = onPrintListener.PRINT_STATE.STATE_SET_SPACING_ERR;
							return null;
						}
						// A string of exactly 511 chars enters this branch but skips the loop, and
						// is sent whole below.
						if (len >= limitLen) {
							String tempString = tmp.getData();
							int tempLen = len;
							// While more than 511 chars remain, sends the first 511. For 1022
							// chars, one pass sends 511; the remaining 511 fail the test and go
							// out in the send below.
							while (tempLen > limitLen) {
								errCode = mArqPrinter.printData(tempString.substring(0,limitLen));
								if (errCode < 0) {
									mState = onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR;
									return null;
								}
								tempString = tempString.substring(limitLen);
								tempLen = tempString.length();
							}
							if (tempString != null && tempString.length() > 0)
								errCode = mArqPrinter.printData(tempString);

							if (errCode < 0) {
								mState = onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR;
								return null;
							}
						} else {
							errCode = mArqPrinter.printData(tmp.getData());
							if (errCode < 0) {
								mState = onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR;
								return null;
							}
						}
					}
				}
				byte[] state = new byte[1];
				// Printing begins only after all content has been loaded.
				mArqPrinter.startPrinter();
				// Polls every 50 ms while still holding the class lock.
				while (true) {
					ArqConverts.ProgramSleep(50);
					errCode = mArqPrinter.getStatus(state);
					if (errCode < 0) {
						mState = onPrintListener.PRINT_STATE.STATE_GET_STATUS_ERR;
						return null;
					}
					// 0 maps to success, 2 to no paper, 3 to overheat and 4 to voltage anomaly; 1
					// and any other value keep polling.
					switch (state[0]) {
					case 0:
						mState = onPrintListener.PRINT_STATE.STATE_PRINT_SUCC;
						return null;
					case 1:
						break;
					case 2:
						mState = onPrintListener.PRINT_STATE.STATE_NO_PAPER;
						return null;
					case 3:
						mState = onPrintListener.PRINT_STATE.STATE_OVER_HEAT;
						return null;
					case 4:
						mState = onPrintListener.PRINT_STATE.STATE_VOLTAGE_ANOMALY;
						return null;
					}
				}
			}
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Runs on the main thread after doInBackground returns; the result is always null, and
		 * only mState and errCode are passed on.
		 */
		protected void onPostExecute(Drawable[] result) {
			mListener.onComplete(mState, errCode);
		}
	}

	/**
	 * Same job flow as PrintTask, but every item is text.
	 */
	private class PrintStringTask extends AsyncTask<String, Integer, Drawable[]> {
		private onPrintListener.PRINT_STATE mState;
		private final onPrintListener mListener = WtPrint.this.mListener;

		private int grey = 0;
		private int errCode = 0;

		private List<WtPrintStringSet> list = null;

		public PrintStringTask(int grey,List<WtPrintStringSet> list) {
			this.grey = grey;
			this.list = list;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Drawable[] doInBackground(String... params) {
			synchronized (WtPrint.class) {
				int len = 0;
				mArqPrinter.initPrinter();
				errCode = mArqPrinter.setGrey(grey);
				if (errCode < 0) {
					mState = onPrintListener.PRINT_STATE.STATE_SET_GREY_ERR;
					return null;
				}
				for (int i = 0; i < list.size(); i++) {
					WtPrintStringSet tmp = (WtPrintStringSet) list.get(i);
					len=tmp.getData().length();
					errCode = mArqPrinter.setPrintFont(tmp.getHzFont(), tmp.getAscFont());
					if (errCode < 0) {
						mState = onPrintListener.PRINT_STATE.STATE_SET_FONT_ERR;
						return null;
					}
					errCode = mArqPrinter.setUnderline(tmp.getIsUnderline());
					if (errCode < 0) {
						mState = onPrintListener.PRINT_STATE.STATE_SET_UNDERLINE_ERR;
						return null;
					}
					errCode = mArqPrinter.setSpacing(tmp.getBorder(), tmp.getColumn(), tmp.getRow());
					if (errCode < 0) {
						mState = onPrintListener.PRINT_STATE.STATE_SET_SPACING_ERR;
						return null;
					}
					// Chunking is the same as in PrintTask. Exactly 511 chars are sent in one
					// call.
					if (len >= limitLen) {
						String tempString = tmp.getData();
						int tempLen = len;
						while (tempLen > limitLen) {
							errCode = mArqPrinter.printData(tempString.substring(0,limitLen));
							if (errCode < 0) {
								mState = onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR;
								return null;
							}
							tempString = tempString.substring(limitLen);
							tempLen = tempString.length();
						}
						if (tempString != null && tempString.length() > 0)
							errCode = mArqPrinter.printData(tempString);

						if (errCode < 0) {
							mState = onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR;
							return null;
						}
					} else {
						errCode = mArqPrinter.printData(tmp.getData());
						if (errCode < 0) {
							mState = onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR;
							return null;
						}
					}
				}
				// Same status poll and mapping as PrintTask.
				byte[] state = new byte[1];
				mArqPrinter.startPrinter();
				while (true) {
					ArqConverts.ProgramSleep(50);
					errCode = mArqPrinter.getStatus(state);
					if (errCode < 0) {
						mState = onPrintListener.PRINT_STATE.STATE_GET_STATUS_ERR;
						return null;
					}
					switch (state[0]) {
					case 0:
						mState = onPrintListener.PRINT_STATE.STATE_PRINT_SUCC;
						return null;
					case 1:
						break;
					case 2:
						mState = onPrintListener.PRINT_STATE.STATE_NO_PAPER;
						return null;
					case 3:
						mState = onPrintListener.PRINT_STATE.STATE_OVER_HEAT;
						return null;
					case 4:
						mState = onPrintListener.PRINT_STATE.STATE_VOLTAGE_ANOMALY;
						return null;
					}
				}
			}
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(Drawable[] result) {
			mListener.onComplete(mState, errCode);
		}
	}

	/**
	 * Prints a single image as one job, using the same frame scheme and status poll as PrintTask's
	 * image branch.
	 */
	private class PrintImageTask extends AsyncTask<String, Integer, Drawable[]> {
		private onPrintListener.PRINT_STATE mState;
		private final onPrintListener mListener = WtPrint.this.mListener;

		private int grey = 0;
		private int errCode = 0;

		private WtPrintImageSet image = null;

		public PrintImageTask(int grey,WtPrintImageSet image) {
			this.grey = grey;
			this.image = image;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Drawable[] doInBackground(String... params) {
			synchronized (WtPrint.class) {
				mArqPrinter.initPrinter();
				errCode = mArqPrinter.setGrey(grey);
				if (errCode < 0) {
					mState = onPrintListener.PRINT_STATE.STATE_SET_GREY_ERR;
					return null;
				}
				// Null until imageSet has been called on this item; then the job reports
				// STATE_WRITE_IMAGE_ERR with the setGrey return code.
				byte[] tmpMap = image.getBitmap();
				if (tmpMap == null) {
					mState = onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR;
					return null;
				}
				int count = (tmpMap.length+imageLimitLen - 1)/imageLimitLen;
				errCode = mArqPrinter.printImage(image.getXsize(), image.getYsize(),image.getXpos(), count, ArqConverts.subBytes(tmpMap,0,imageLimitLen));
				if (errCode < 0) {
					mState = onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR;
					return null;
				}
				for (int i = 1; i < count; i++) {
					errCode = mArqPrinter.printImageContinue(i, ArqConverts.subBytes(tmpMap,imageLimitLen*i,imageLimitLen));
					if (errCode < 0) {
						mState = onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR;
						return null;
					}
				}
				mArqPrinter.startPrinter();
				byte[] state = new byte[1];
				while (true) {
					ArqConverts.ProgramSleep(50);
					errCode = mArqPrinter.getStatus(state);
					if (errCode < 0) {
						mState = onPrintListener.PRINT_STATE.STATE_GET_STATUS_ERR;
						return null;
					}
					switch (state[0]) {
					case 0:
						mState = onPrintListener.PRINT_STATE.STATE_PRINT_SUCC;
						return null;
					case 1:
						break;
					case 2:
						mState = onPrintListener.PRINT_STATE.STATE_NO_PAPER;
						return null;
					case 3:
						mState = onPrintListener.PRINT_STATE.STATE_OVER_HEAT;
						return null;
					case 4:
						mState = onPrintListener.PRINT_STATE.STATE_VOLTAGE_ANOMALY;
						return null;
					}
				}
			}
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(Drawable[] result) {
			mListener.onComplete(mState, errCode);
		}
	}
}
