/*
 * Shows a tribe's share page. onCreate reads the tribe name and numeric id from the intent extras,
 * draws the id as a QR code with a logo through CreateQRImage, and shows the id and name as text.
 * Each click is first passed to MobileDispatcher.monitorListener and then routed by view id: the
 * return image finishes the activity and the share text hands the id to ALiMethod.shareErWeiMa.
 * The lifecycle overrides bracket the superclass calls with MobileDispatcher enter and insert
 * calls.
 */
package cn.com.alnevex.motorcade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alnevex.kaicheng.R;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motorcade);
        mBundle = getIntent().getExtras();
        tribeName = mBundle.getString("name");
        // getLong returns 0 when "id" is absent or stored as another type, so the QR code and
        // number text then show 0.
        tribeId = mBundle.getLong("id");
        mClose = (ImageView) findViewById(R.id.share_activity_return);
        mClose.setOnClickListener(this);
        mShareErweima = (TextView) findViewById(R.id.share_erweima);
        mShareErweima.setOnClickListener(this);
        mErWeiMaImage = (ImageView) findViewById(R.id.er_wei_ma_image);

        // The QR content is the decimal id alone, e.g. 1024 encodes "1024", the same text set in
        // mTribeNumberText below.
        mErWeiMaImage.setImageBitmap(CreateQRImage.addLogo(CreateQRImage.createQRImage(Long.toString(tribeId))));

        mTribeNumberText = (TextView) findViewById(R.id.tribe_number_text);
        mTribeNumberText.setText(Long.toString(tribeId));

        mTribeNameText = (TextView) findViewById(R.id.tribe_name_text);
        mTribeNameText.setText(tribeName);
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
    }


    private String tribeName;
    private TextView mTribeNameText,mShareErweima,mTribeNumberText;
    private ImageView mClose,mErWeiMaImage;
    private long tribeId;
    private Bundle mBundle;


    @Override
    public void onClick(View v) {
        List<Object> list = new ArrayList<>();
        list.add(v);
        MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/ShareActivity", "onClick",
                "onClick(Landroid/view/View;)V");
        // The monitor call runs before the switch, so every click is reported whatever its id; ids
        // other than the two handled fall to default and do nothing.
        switch (v.getId()){
            case R.id.share_activity_return:
                finish();
                break;
            case R.id.share_erweima:
                ALiMethod.shareErWeiMa(this,tribeId);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStart");
        super.onStart();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
    }

    @Override
    public void onStop() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
        super.onStop();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
    }
}
