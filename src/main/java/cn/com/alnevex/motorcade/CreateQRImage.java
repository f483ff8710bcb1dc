package cn.com.alnevex.motorcade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.rendalia.common.DotCApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * QR codes for teams: the code of a text, and the code with the app's icon in its centre.
 */
public class CreateQRImage {
    private static final int QR_SIZE = 400;

    /** The QR code of text, black on white; null when it cannot be encoded. */
    public static Bitmap createQRImage(String text) {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // High error correction, so the code still reads with the logo over its centre.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
            int[] pixels = new int[QR_SIZE * QR_SIZE];
            for (int y = 0; y < QR_SIZE; y++) {
                for (int x = 0; x < QR_SIZE; x++) {
                    pixels[y * QR_SIZE + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, QR_SIZE, 0, 0, QR_SIZE, QR_SIZE);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A copy of the code with the app's icon drawn over its centre, a fifth of its width. */
    public static Bitmap addLogo(Bitmap qr) {
        if (qr == null) {
            return null;
        }
        Context context = DotCApplication.getGlobalContext();
        Drawable logo = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        Bitmap result = qr.copy(Bitmap.Config.ARGB_8888, true);
        int logoSize = result.getWidth() / 5;
        int left = (result.getWidth() - logoSize) / 2;
        int top = (result.getHeight() - logoSize) / 2;
        Canvas canvas = new Canvas(result);
        logo.setBounds(left, top, left + logoSize, top + logoSize);
        logo.draw(canvas);
        return result;
    }
}
