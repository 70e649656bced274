package firmware;

import android.witsi.misc.Printer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN, not the terminal's code: the firmware's native printer driver behind
 * android.witsi.misc.Printer, as a Robolectric shadow. It keeps what each native was given and
 * returns {@link #result} (0 unless set); the status native returns the bit mask {@link #status}.
 */
@Implements(value = Printer.class, isInAndroidSdk = false)
public class ShadowPrinter {
	public static class Image {
		public int xsize, ysize, alignment;
		public byte[] data;
	}

	public static int result;
	public static int status;
	public static StringBuilder text;
	public static List<Image> images;
	public static int hzFont, zmFont, grey, blank, lineSpace, wordSpace, underline;
	public static int inits, starts, exits;

	static {
		reset();
	}

	/** Forgets what was kept; the host calls it before each run. */
	public static void reset() {
		result = status = 0;
		text = new StringBuilder();
		images = new ArrayList<>();
		hzFont = zmFont = grey = blank = lineSpace = wordSpace = underline = -1;
		inits = starts = exits = 0;
	}

	@Implementation
	protected static int _prn_init() {
		inits++;
		return result;
	}

	@Implementation
	protected static int _prn_string(byte[] s, int len) {
		text.append(new String(s, 0, len, Charset.forName("GB2312")));
		return result;
	}

	@Implementation
	protected static int _prn_start() {
		starts++;
		return result;
	}

	@Implementation
	protected static int _prn_image(int xsize, int ysize, int alignment, byte[] data) {
		Image image = new Image();
		image.xsize = xsize;
		image.ysize = ysize;
		image.alignment = alignment;
		image.data = data.clone();
		images.add(image);
		return result;
	}

	@Implementation
	protected static int _prn_set_font(int hzfont, int zmfont) {
		hzFont = hzfont;
		zmFont = zmfont;
		return result;
	}

	@Implementation
	protected static int _prn_get_status() {
		return status;
	}

	@Implementation
	protected static int _prn_set_grey(int value) {
		grey = value;
		return result;
	}

	@Implementation
	protected static int _prn_set_space(int b, int linespace, int wordspace) {
		blank = b;
		lineSpace = linespace;
		wordSpace = wordspace;
		return result;
	}

	@Implementation
	protected static int _prn_set_underline(int flag) {
		underline = flag;
		return result;
	}

	@Implementation
	protected static int _prn_exit() {
		exits++;
		return result;
	}
}
