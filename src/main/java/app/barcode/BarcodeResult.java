/*
 * Holds one decoded barcode as its ZXing format and text, both set once by the constructor and
 * only read afterwards.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;

public class BarcodeResult {
	private BarcodeFormat format;
	private String text;

	public BarcodeResult(BarcodeFormat format, String text) {
		this.format = format;
		this.text = text;
	}

	public BarcodeFormat getFormat() {
		return format;
	}

	public String getText() {
		return text;
	}
}
