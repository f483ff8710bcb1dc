package cn.com.alnevex.motorcade;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.alnevex.kaicheng.R;

/**
 * 扫码加入车队: the QR tab of the join screen. A team's code holds its number (ShareActivity),
 * which joins through the number tab.
 */
public class JoinTribeErWeiMaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.join_tribe_erweima_fragment, container, false);
    }

    /** True when text is non-empty and all digits, like a team number. */
    public static boolean isAllNum(String text) {
        return text != null && text.matches("[0-9]+");
    }
}
