/*
 * Holds one text item and its format for the print tasks; setters are public while getters are
 * protected, so only package classes read them. Type code 0 marks it as text.
 */
package android.witsi.arq;

public class WtPrintStringSet extends WtPrintContent {

	public WtPrintStringSet() {
		super(0);
	}

	/**
	 * Both font codes default to 1; border, column and row default to 0 and go to setSpacing as
	 * given.
	 */
	private int hzFont = 1;
	private int ascFont = 1;
	private int border = 0;
	private int column = 0;
	private int row = 0;
	private boolean isUnderline = false;

	// 要打印的内容
	private String data;

	public void setHzFont(int hzFont) {
		this.hzFont = hzFont;
	}

	protected int getHzFont() {
		return hzFont;
	}

	public void setAscFont(int ascFont) {
		this.ascFont = ascFont;
	}

	protected int getAscFont() {
		return ascFont;
	}

	public void setBorder(int border) {
		this.border = border;
	}

	protected int getBorder() {
		return border;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	protected int getColumn() {
		return column;
	}

	public void setRow(int row) {
		this.row = row;
	}

	protected int getRow() {
		return row;
	}

	public void setIsUnderline(boolean isUnderline) {
		this.isUnderline = isUnderline;
	}

	protected boolean getIsUnderline() {
		return isUnderline;
	}

	public void setData(String data) {
		this.data = data;
	}

	protected String getData() {
		return data;
	}
}
