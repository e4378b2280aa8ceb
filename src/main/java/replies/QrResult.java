/*
 * Carries the food card result to the watch in one of two shapes: a code with its format for a
 * card to draw, or no code with the error flag. Code and format are always set together or are
 * both null.
 */
package replies;

import bridge.FoodcardData;

import com.google.gson.annotations.SerializedName;
import com.google.zxing.BarcodeFormat;

/**
 * The food card for the watch: the code to draw and its barcode format, or no code. Without a
 * code, error tells the two cases apart: true when the card could not be fetched right now
 * (network or server trouble, worth a retry), false when there is no card to show (no account,
 * nothing set up, or the service refused).
 */
public class QrResult extends FoodcardData {
    @SerializedName("code")
    private final String code;

    @SerializedName("format")
    private final BarcodeFormat format;

    @SerializedName("error")
    private final boolean error;

    public QrResult(boolean error) {
        super(TYPE_FOODCARD);
        this.code = null;
        this.format = null;
        this.error = error;
    }

    public QrResult(String code, BarcodeFormat format) {
        super(TYPE_FOODCARD);
        this.code = code;
        this.format = format;
        // A card that was found never counts as an error, so a receiver can check code first and
        // read error only when code is null.
        this.error = false;
    }
}
