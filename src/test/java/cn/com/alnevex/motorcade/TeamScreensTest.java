package cn.com.alnevex.motorcade;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.com.alnevex.kaicheng.AppTestBase;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.activity.customTimeDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** I6 and T1: the team screens as AppInfo and the team pages start them. */
public class TeamScreensTest extends AppTestBase {

    @Test
    public void shareScreenShowsTheTeamQrCodeAndSharesIt() throws Exception {
        // AppInfo "createTeamSuccess": long "id" and String "name".
        Bundle extras = new Bundle();
        extras.putLong("id", 20481024L);
        extras.putString("name", "周末自驾");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtras(extras)).setup().get();
        assertEquals("20481024", ((TextView) activity.findViewById(R.id.tribe_number_text)).getText().toString());
        assertEquals("周末自驾", ((TextView) activity.findViewById(R.id.tribe_name_text)).getText().toString());

        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.er_wei_ma_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("20481024", decoded);

        activity.findViewById(R.id.share_erweima).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("20481024"));
        activity.findViewById(R.id.share_activity_return).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeDialogWritesTheChosenDaysAndTime() {
        customTimeDialog activity = Robolectric.buildActivity(customTimeDialog.class).setup().get();
        activity.findViewById(R.id.layout_time).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.button1).performClick();
        dialog.findViewById(R.id.button3).performClick();
        dialog.findViewById(R.id.button5).performClick();
        dialog.findViewById(R.id.button5).performClick();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_picker);
        assertEquals(12, (int) picker.getCurrentMinute());
        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1,3,", ((EditText) activity.findViewById(R.id.editText1)).getText().toString());
        assertEquals("07:05:00", ((EditText) activity.findViewById(R.id.showtime)).getText().toString());
    }
}
