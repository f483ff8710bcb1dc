package cn.com.alnevex.motorcade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.activity.CaptureActivity;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫码加入车队: the QR tab of the join screen. A tap starts the scanner; a team's code holds its
 * number (ShareActivity), which joins through the number tab.
 */
public class JoinTribeErWeiMaFragment extends Fragment {
    /** The scanner's request code, the one JoinTribeFragment passes on to its number tab. */
    private static final int SCAN_REQUEST = 200;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.join_tribe_erweima_fragment, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Object> list = new ArrayList<Object>();
                list.add(v);
                MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/JoinTribeErWeiMaFragment$1", "onClick",
                        "onClick(Landroid/view/View;)V");
                startActivityForResult(new Intent(getActivity(), CaptureActivity.class), SCAN_REQUEST);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SCAN_REQUEST || resultCode != Activity.RESULT_OK) {
            return;
        }
        // In JoinTribeFragmentActivity the tabs are JoinTribeFragment's, which takes the result.
        Fragment tabs = getFragmentManager().findFragmentById(R.id.join_tribe_fragment);
        if (tabs != null) {
            tabs.onActivityResult(requestCode, resultCode, data);
        } else {
            JoinTribeActivity.tiaozhuan(data.getStringExtra("result"), getActivity());
        }
    }

    /** True when text is non-empty and all digits, like a team number. */
    public static boolean isAllNum(String text) {
        return text != null && text.matches("[0-9]+");
    }
}
