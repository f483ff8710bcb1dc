package cn.com.alnevex.motorcade;

import android.app.Activity;
import android.content.Intent;

/**
 * Team actions. The team-chat SDK they were written for is gone; a team's code is shared through
 * Android's share chooser.
 */
public class ALiMethod {
    /** Offers the team's number to the apps that take text, so others can join by it. */
    public static void shareErWeiMa(Activity activity, long tribeId) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "加入我的车队，队伍编码：" + tribeId);
        activity.startActivity(Intent.createChooser(send, "分享车队"));
    }
}
