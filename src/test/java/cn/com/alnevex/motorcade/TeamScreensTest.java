/*
 * Drives the team screens under Robolectric. Each test builds one activity with the extras its
 * caller would pass, clicks its views and drains the main looper so that posted work and toasts
 * land. It then asserts on views, started intents, dialogs and the finishing flag. The share test
 * decodes the shown QR bitmap with ZXing to confirm it holds the team id. The join tests go
 * through the joinWith and scanFromQrTab helpers, which feed input and idle the looper before
 * reading any result.
 */
package cn.com.alnevex.motorcade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.alnevex.customview.LoadingDialog;
import cn.com.alnevex.kaicheng.AppTestBase;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.activity.CaptureActivity;
import cn.com.alnevex.kaicheng.activity.customTimeDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The team screens as AppInfo and the team pages start them. */
public class TeamScreensTest extends AppTestBase {

    @Test
    public void shareScreenShowsTheTeamQrCodeAndSharesIt() throws Exception {
        // AppInfo "createTeamSuccess": long "id" and String "name".
        Bundle extras = new Bundle();
        // The id goes in as a long, and the screen must show it as its decimal text; the QR code
        // and the shared text are expected to carry the same digits.
        extras.putLong("id", 20481024L);
        extras.putString("name", "周末自驾");
        // setup() runs create, start and resume, so the views are already filled from the extras
        // when the asserts read them.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtras(extras)).setup().get();
        assertEquals("20481024", ((TextView) activity.findViewById(R.id.tribe_number_text)).getText().toString());
        assertEquals("周末自驾", ((TextView) activity.findViewById(R.id.tribe_name_text)).getText().toString());

        // The ImageView's drawable must be a BitmapDrawable; any other drawable type makes this
        // cast throw ClassCastException and fails the test.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.er_wei_ma_image)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row after row with a stride equal to the width,
        // which is the layout RGBLuminanceSource takes; a 300 by 300 image, for example, gives
        // 90000 ints.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it.
        // If no code is found, decode throws, and the throws clause lets that fail the test.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("20481024", decoded);

        // The share button must start a chooser that wraps the send intent, so the test unwraps
        // EXTRA_INTENT instead of reading the chooser's own extras.
        activity.findViewById(R.id.share_erweima).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the end of the shared text is checked, so any wording before it may change as long
        // as the team id comes last.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("20481024"));
        activity.findViewById(R.id.share_activity_return).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeDialogWritesTheChosenDaysAndTime() {
        // customTimeDialog is an Activity here. Tapping layout_time opens the day-and-time picker
        // as an AlertDialog, which ShadowAlertDialog records as the latest one.
        customTimeDialog activity = Robolectric.buildActivity(customTimeDialog.class).setup().get();
        activity.findViewById(R.id.layout_time).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.button1).performClick();
        dialog.findViewById(R.id.button3).performClick();
        // Button 5 is tapped twice, so it toggles on and then off again; only days 1 and 3 stay
        // picked, giving "1,3,".
        dialog.findViewById(R.id.button5).performClick();
        dialog.findViewById(R.id.button5).performClick();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_picker);
        // Before any change, the picker opens on the current clock minute.
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.MINUTE), (int) picker.getCurrentMinute());
        picker.setCurrentHour(7);
        picker.setCurrentMinute(5);
        // The positive button writes back through posted work, so the looper is drained before the
        // fields are read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each picked day is followed by a comma. The time has hour and minute padded to two
        // digits and seconds written as 00, so 7 and 5 give 07:05:00.
        assertEquals("1,3,", ((EditText) activity.findViewById(R.id.editText1)).getText().toString());
        assertEquals("07:05:00", ((EditText) activity.findViewById(R.id.showtime)).getText().toString());

        // Opened again, the kept days still show as picked.
        activity.findViewById(R.id.layout_time).performClick();
        // Reopening must restore the kept days: Monday's button background is checked to come from
        // buttonstyle1.
        View monday = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button1);
        assertEquals(R.drawable.buttonstyle1, shadowOf(monday.getBackground()).getCreatedFromResId());
    }

    /**
     * Types a number and taps join, then drains the looper so the check and any request callback
     * run, and returns the newest toast's text. If an attempt shows no toast, the earlier one is
     * still the latest and its text comes back.
     */
    private static String joinWith(android.app.Activity activity, String number) {
        ((EditText) activity.findViewById(R.id.join_tribe_editText)).setText(number);
        activity.findViewById(R.id.join_tribe_textview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void joinScreenSwitchesTabsAndChecksTheTeamNumber() {
        JoinTribeActivity activity = Robolectric.buildActivity(JoinTribeActivity.class).setup().get();
        // onCreate stores the running activity in the static instance field.
        assertSame(activity, JoinTribeActivity.instance);
        MyViewPager pager = (MyViewPager) activity.findViewById(R.id.join_tribe_activity_viewPager);
        // Tapping the QR image moves the pager to page 1, selects that tab and deselects the
        // number tab; tapping the number image goes back to page 0.
        activity.findViewById(R.id.join_tribe_activity_erweima_image).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.join_tribe_activity_erweima_image).isSelected());
        assertFalse(activity.findViewById(R.id.join_tribe_activity_number_image).isSelected());
        activity.findViewById(R.id.join_tribe_activity_number_image).performClick();
        assertEquals(0, pager.getCurrentItem());

        // Four inputs cover the checks in turn: empty text, text with a non-digit, a well-formed
        // number with no team, and a 20-digit number beyond Long.MAX_VALUE, which takes the
        // join-error path.
        assertEquals("请输入队伍编码！", joinWith(activity, ""));
        assertEquals("队伍不存在", joinWith(activity, "12a"));
        assertEquals("没有搜索到队伍，请确认id是否正确！", joinWith(activity, "20481024"));
        assertEquals("加入队伍出错啦！", joinWith(activity, "99999999999999999999"));
        activity.findViewById(R.id.join_tribe_activity_return).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Taps the QR tab's view, checks it started the scanner and answers it with the scanned text. */
    private static void scanFromQrTab(Activity activity, String text) {
        activity.findViewById(R.id.join_tribe_erweima_text).performClick();
        // getNextStartedActivityForResult gives the intent the view started, which must target
        // CaptureActivity. The same intent goes back to receiveResult, so the result is matched to
        // its request.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanned text travels as the string extra "result" with RESULT_OK. The looper is
        // drained afterwards so the work posted by the result handling completes.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrTabScansATeamNumberIntoTheNumberTab() {
        JoinTribeActivity activity = Robolectric.buildActivity(JoinTribeActivity.class).setup().get();
        MyViewPager pager = (MyViewPager) activity.findViewById(R.id.join_tribe_activity_viewPager);
        // The QR tab is selected first, so the test shows that a scan result switches the pager
        // back to page 0 and fills the number field.
        activity.findViewById(R.id.join_tribe_activity_erweima_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scanFromQrTab(activity, "5566");
        assertEquals(0, pager.getCurrentItem());
        assertEquals("5566", ((EditText) activity.findViewById(R.id.join_tribe_editText)).getText().toString());
    }

    @Test
    public void joinFragmentScreenSwapsItsTabs() {
        // The number and QR views live in fragments here, and the looper is idled so the fragment
        // transactions commit before the views are looked up.
        JoinTribeFragmentActivity activity = Robolectric.buildActivity(JoinTribeFragmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The number field view is kept from the start. isShown turns false while its fragment is
        // swapped out and true again when it returns.
        View number = activity.findViewById(R.id.join_tribe_editText);
        assertTrue(number.isShown());
        activity.findViewById(R.id.join_tribe_erweima_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(number.isShown());
        assertTrue(activity.findViewById(R.id.join_tribe_erweima_text).isShown());
        // Here JoinTribeFragment takes the scan's result; the screen stays as it is.
        scanFromQrTab(activity, "5566");
        assertFalse(number.isShown());
        activity.findViewById(R.id.join_tribe_number_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(number.isShown());
        activity.findViewById(R.id.join_tribe_fragment_return).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void teamLoginSignsInAndReturnsToThePage() {
        // AppInfo "LoginIM": the page's object as the text extra "datas".
        launch(null);
        Bundle extras = new Bundle();
        // The datas extra is JSON text carrying imUserId and imPassword for the sign-in.
        extras.putString("datas", "{\"imUserId\":\"u1001\",\"imPassword\":\"secret\"}");
        LoginTribeActivity activity = Robolectric.buildActivity(LoginTribeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginTribeActivity.class).putExtras(extras)).setup().get();
        // Draining the looper lets the sign-in finish, so its callback has dismissed the loading
        // dialog and finished the activity before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = null;
        // Every dialog shown during the test is scanned and the last LoadingDialog is kept. If
        // none was shown, loading stays null and the next line throws NullPointerException.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof LoadingDialog) {
                loading = shown;
            }
        }
        assertFalse(loading.isShowing());
        assertTrue(activity.isFinishing());
    }
}
