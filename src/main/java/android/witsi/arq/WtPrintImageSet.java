/*
 * Converts an Android Bitmap into the packed one-bit-per-pixel buffer the print tasks send, along
 * with its width, height and x position. imageSet grayscales the bitmap, scales it by
 * 1/minification, then packs each row. Type code 1 marks it as image content for WtPrint.print.
 */
package android.witsi.arq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class WtPrintImageSet  extends WtPrintContent {

	public WtPrintImageSet() {
		super(1);
	}

	private int xsize = 0;
	private int ysize = 0;
	private int xPos = 0;

	private byte[] mBitmap = null;

	/**
	 * Scales by integer division of both sides onto a white canvas, so transparent areas end up
	 * white; 300 by 200 with 2 gives 150 by 100.
	 */
	private Bitmap compressPic(Bitmap bitmapOrg,int minification){
		// 获取这个图片的宽和高
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		// 定义预转换成的图片的宽度和高度
		int newWidth = width/minification;
		int newHeight = height/minification;
		Bitmap targetBmp = Bitmap.createBitmap(newWidth,newHeight,Bitmap.Config.ARGB_8888);
		Canvas targetCanvas = new Canvas(targetBmp);
		targetCanvas.drawColor(0xffffffff);
		targetCanvas.drawBitmap(bitmapOrg, new Rect(0, 0, width, height), new Rect(0, 0, newWidth, newHeight), null);
		return targetBmp;
	}

	/**
	 * A saturation-0 color matrix turns each pixel gray while drawing into an RGB_565 copy, which
	 * has no alpha.
	 */
	public Bitmap toGrayscale(Bitmap bmpOriginal){
		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth();
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c=new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * Both axes scale by 1/minification through a filtered matrix; width 384 with 1.5 gives 256, a
	 * scale of about 0.667.
	 */
	private Bitmap compressBitmap(Bitmap bitmap,float minification){
		Bitmap bitmapOrg = toGrayscale(bitmap);
		//1.得到待转换图片的以px为单位的尺寸
		//得到原始的宽和高
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		//定义预转换成的宽和高
		float newWidth = (width/minification);
		float newHeight = (height/minification);
		Log.i("WtPrintImageSet",String.format("width = %d,height = %d,newWidth = %f,newHeight = %f",width,height,newWidth,newHeight));
		//2.计算缩小的比例，准备转换
		float scaleWidth  = newWidth / width;
		float scaleHeight = newHeight / height;
		Log.i("WtPrintImageSet",String.format("scaleWidth = %f,scaleHeight = %f",scaleWidth,scaleHeight));
		//3.新建矩阵，准备按比例进行缩放
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg,0,0,width,height,matrix,true);
		return resizedBitmap;
	}

	/**
	 * Rows take (width + 7) / 8 bytes and bit 0x80 is the leftmost pixel; a pixel is set when any
	 * channel is below 128. With width 10, each row has 2 bytes and pixel 9 sets 0x40 in the
	 * second.
	 */
	private byte[] Bitmap2Bytes(Bitmap bm) {
		int width = (bm.getWidth()+7)/8;
		int height = bm.getHeight();
		byte[] map = new byte[width*height];
		for(int h = 0;h < bm.getHeight();h++){
			for(int w = 0;w < bm.getWidth();w++){
				int color = bm.getPixel(w, h);
				if(Color.blue(color)<128||Color.red(color)<128||Color.green(color)<128){
					map[h*width+(w>>3)] |= 0x80>>(w&0x7);
				}
			}
		}
		return map;
	}

	public void imageSet(int xPos,float minification,Bitmap bitmap){
		this.xPos = xPos;
		// Zero or negative values become 1, which keeps the full size.
		if(minification<=0f) minification =1;
		Bitmap tmpBitmap = compressBitmap(bitmap,minification);
		xsize = tmpBitmap.getWidth();
		ysize = tmpBitmap.getHeight();
		mBitmap = Bitmap2Bytes(tmpBitmap);
		Log.i("WtPrintImageSet",String.format("%d,%d,%d",xsize,ysize,mBitmap.length));
	}

	/**
	 * Same as the other overload with minification 1.
	 */
	public void imageSet(int xPos,Bitmap bitmap){
		this.xPos = xPos;
		Bitmap tmpBitmap = compressBitmap(bitmap,1);
		xsize = tmpBitmap.getWidth();
		ysize = tmpBitmap.getHeight();
		mBitmap = Bitmap2Bytes(tmpBitmap);
	}

	public int getXsize(){
		return xsize;
	}

	public int getYsize(){
		return ysize;
	}

	public byte[] getBitmap(){
		return mBitmap;
	}

	public int getXpos(){
		return xPos;
	}
}
