/*
 * Static helpers that move work onto the main thread. Every method except showDialog posts a
 * Runnable to mHandler, which is bound to the main Looper, so callers on any thread can show
 * toasts, update views or run script. Each posted body is wrapped in
 * MobileDispatcher.IxnodorThreadStart and IxnodorThreadEnd. The script helpers build a call string
 * and pass it to MainActivity.instance().execScript, so that instance is looked up when the
 * Runnable runs, not when the helper is called. showDialog does not post and works on its caller's
 * thread.
 */
package cn.com.alnevex.motorcade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alnevex.kaicheng.MainActivity;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.mobile.g2.BitmapInjector;

import org.json.JSONObject;

public class Notification {

    /**
     * Read only by showImageToast; nothing in this class assigns it, so it has to be set before
     * that method's Runnable runs.
     */
    static Context mContext;
    /**
     * Created when the class loads; getMainLooper works from any thread, so the first use of the
     * class may come from a background thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void showToastMsg(final Context context, final String msg) {
        // Posting queues the toast behind whatever the main thread is already doing rather than
        // showing it at once.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void memberOutTeam(final String tribeId, final String userId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void getImageCode() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                MainActivity.instance().execScript("javascript:getImageCode()");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    /**
     * neme becomes the function name and jsonData is written with its toString, which emits JSON
     * text; for "foo" and {"a":1} the script is javascript:foo({"a":1}).
     */
    public static void RemoteControlFunc(final JSONObject jsonData, final String neme) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                MainActivity.instance().execScript("javascript:" + neme + "(" + jsonData + ")");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void RemoveTeam(final String tribeId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void countDownTime(final TextView codeButton) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The timer is created inside the posted Runnable, so it belongs to the main
                // thread and its callbacks can touch the view.
                MobileDispatcher.IxnodorThreadStart();
                // Runs 60000 ms with a tick every 1000 ms; integer division shows whole seconds
                // left, so 59500 ms left displays "59s".
                new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Every tick greys the view and disables clicks again, keeping it locked
                        // until onFinish.
                        codeButton.setBackgroundColor(0xffcdcdcd);
                        codeButton.setText(millisUntilFinished / 1000 + "s");
                        codeButton.setClickable(false);
                    }

                    @Override
                    public void onFinish() {
                        // Restores the colour, clickability and fixed label once the countdown
                        // ends.
                        codeButton.setBackgroundColor(0xff00c3fe);
                        codeButton.setClickable(true);
                        codeButton.setText("获取验证码");
                    }
                }.start();
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void updateTeam(final String tribeId, final String name) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void createTeam(final String mTribeName) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                // The name is passed as an escaped string literal so it cannot break out of the script
                MainActivity.instance().execScript("createTeam(" + JSONObject.quote(String.valueOf(mTribeName)) + ")");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void acceptMsg(final long mTribeId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                // The id is wrapped in single quotes, so the script receives a string: 12 gives
                // acceptMsg('12'). A long needs no escaping.
                MainActivity.instance().execScript("acceptMsg('" + mTribeId + "')");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void frobiddenMsg(final long mTribeId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                // Quotes the id the same way as acceptMsg.
                MainActivity.instance().execScript("frobiddenMsg('" + mTribeId + "')");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void memberAddTeam(final long tribeID, final String userID) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                // The id is single-quoted and userID is escaped with JSONObject.quote after
                // String.valueOf, so null becomes "null"; tribe 5 and user u1 give
                // memberAddTeam('5',"u1").
                MainActivity.instance().execScript("memberAddTeam('" + tribeID + "'," + JSONObject.quote(String.valueOf(userID)) + ")");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void getAllTeamMember(final long tribeID) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                // Here the id is left unquoted, so the script receives a number, e.g.
                // getAllTeamMember(7).
                MainActivity.instance().execScript("getAllTeamMember(" + tribeID + ")");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void sentCode() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                MainActivity.instance().execScript("javascript:sentCode()");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    /**
     * The function name comes first in this overload, unlike the JSONObject overload where it is
     * the second argument.
     */
    public static void RemoteControlFunc(final String mFunctionName, final String confirmData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                // confirmData is escaped with JSONObject.quote, so "ok" gives fn("ok") and quotes
                // inside it cannot end the literal.
                MainActivity.instance().execScript(mFunctionName + "(" + JSONObject.quote(confirmData) + ")");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    public static void showToastMsgLong(final Context context, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    /**
     * Toast.makeText looks the id up as a string resource and throws when no such resource exists.
     */
    public static void showToastMsg(final Context context, final int resId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    /**
     * The array is captured by reference and decoded in full only when the Runnable runs, so it
     * must be non-null and left unchanged until then.
     */
    public static void showImageToast(final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                Toast toast = Toast.makeText(mContext, "图片", Toast.LENGTH_SHORT);
                ImageView view = new ImageView(mContext);
                // The decoded bitmap becomes the toast's custom view, replacing its text.
                view.setImageBitmap(BitmapInjector.decodeByteArray(data, 0, data.length,"android.graphics.BitmapFactory","decodeByteArray"));
                toast.setView(view);
                toast.show();
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    /**
     * Builds a new dialog on every call; the neutral button's listener dismisses it.
     */
    public static void showDialog(Context context, String message) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("对话框")
                .setMessage(message)
                .setNeutralButton("看完了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

}
