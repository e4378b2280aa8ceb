/*
 * Binds an included layout whose root is itself a ZXing scanner view, so both fields refer to the
 * same view. A null root throws `NullPointerException`, and a root of another type fails the cast.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public final class ScannerViewBinding {
    @NonNull
    private final ZXingScannerView rootView;

    @NonNull
    public final ZXingScannerView scannerView;

    private ScannerViewBinding(@NonNull ZXingScannerView rootView, @NonNull ZXingScannerView scannerView) {
        this.rootView = rootView;
        this.scannerView = scannerView;
    }

    @NonNull
    public static ScannerViewBinding bind(@NonNull View rootView) {
        // @NonNull is not checked at runtime, so null is rejected here explicitly.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        ZXingScannerView scannerView = (ZXingScannerView) rootView;

        return new ScannerViewBinding((ZXingScannerView) rootView, scannerView);
    }

}
