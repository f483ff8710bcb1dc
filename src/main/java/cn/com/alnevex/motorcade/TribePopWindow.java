/*
 * Shows a small drop-down menu with save and delete rows for one recorded video in VideoActivity,
 * and carries out whichever row is tapped. The caller passes the video's Info to showPopupWindow,
 * which stores it in a field that onClick later reads, so the window must be shown with an Info
 * before either row can be tapped. Save sends a request to the dashcam. Delete asks for
 * confirmation in a dialog, then either removes the phone copy and its thumbnail and closes the
 * activity, or asks the dashcam to delete its copy.
 */
package cn.com.alnevex.motorcade;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.changancv.view.CommomDialog;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.activity.VideoActivity;
import cn.com.alnevex.kaicheng.entity.Info;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.loopj.android.http.RequestParams;
import com.rendalia.common.GlobalConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TribePopWindow extends PopupWindow implements View.OnClickListener
{

    /**
     * Root of the inflated menu layout; the two rows and the image below are looked up inside it.
     */
    private View conentView;
    /**
     * Video the menu acts on; it is replaced on every showPopupWindow call, including calls that
     * only dismiss.
     */
    private Info info;
    /**
     * Held as the concrete activity so the menu can call its request, download-state and
     * delete-by-key methods.
     */
    private VideoActivity mContext;

    private LinearLayout mLayoutDelet;
    private LinearLayout mLayoutSave;

    /**
     * 获取LayoutDelet<br/>
     * 
     * @return LayoutDelet
     */
    public LinearLayout getmLayoutDelet()
    {
        return mLayoutDelet;
    }

    public LinearLayout getmLayoutSave()
    {
        return mLayoutSave;
    }

    private ImageView mWhaitIMG;

    public ImageView getmWhaitIMG()
    {
        return mWhaitIMG;
    }

    /**
     * Inflates the menu, wires both rows to this listener and configures the window, but does not
     * show it.
     */
    public TribePopWindow(VideoActivity context)
    {
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the layout's own root layout params, which is why width
        // and height are set to wrap content below.
        conentView = inflater.inflate(R.layout.popwindow_itme, null);
        mLayoutDelet = (LinearLayout) conentView.findViewById(R.id.delet_ly);
        mLayoutSave = (LinearLayout) conentView.findViewById(R.id.layout_save);
        mWhaitIMG = (ImageView) conentView.findViewById(R.id.whait_img);
        mLayoutDelet.setOnClickListener(this);
        mLayoutSave.setOnClickListener(this);
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();
        // 设置SelectPicPopupWindow的View
        this.setContentView(conentView);
        // 设置SelectPicPopupWindow弹出窗体的宽
        this.setWidth(LayoutParams.WRAP_CONTENT);
        // 设置SelectPicPopupWindow弹出窗体的高
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // 设置SelectPicPopupWindow弹出窗体可点击
        this.setFocusable(true);
        // Together with focusable, lets a touch outside the menu close it.
        this.setOutsideTouchable(true);
        this.update();

        // 设置SelectPicPopupWindow弹出窗体的背景
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // Fully transparent (alpha 0) background, so only the inflated layout is visible.
        this.setBackgroundDrawable(dw);

    }

    /**
     * 显示popupWindow<br/>
     * 
     * @param parent parent
     * @param info info
     */
    public void showPopupWindow(View parent, Info info)
    {
        // Stored before the toggle, so a second call that only dismisses still replaces the Info.
        this.info = info;
        if (!this.isShowing())
        {

            // Acts as a toggle: the menu appears below parent, shifted right by half its layout
            // width and 18 px down, so a width of 200 gives an offset of 100. For MATCH_PARENT
            // (-1) or WRAP_CONTENT (-2), integer division gives 0 or -1.
            this.showAsDropDown(parent, parent.getLayoutParams().width / 2, 18);

        }
        else
        {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View v)
    {
        List<Object> monitorArgs = new ArrayList<Object>();
        monitorArgs.add(v);
        // Reports the tapped view to the monitoring dispatcher before any menu action runs.
        MobileDispatcher.monitorListener(monitorArgs, "cn/com/alnevex/motorcade/TribePopWindow", "onClick",
                "onClick(Landroid/view/View;)V");
        switch (v.getId())
        {
            case R.id.layout_save:
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("filename", info.getFileName());
                RequestParams params = new RequestParams(params1);
                // Asks the dashcam at the configured dashcamUrl to save the file named by info,
                // passing a status message along, and the menu closes right after the request is
                // issued.
                mContext.get(GlobalConfig.instance().getString("dashcamUrl") + "/dir/saveFile", params, "车机正在保存...");
                dismiss();
                break;

            case R.id.delet_ly:

                // The menu closes first, so it is gone even when the download check below stops
                // the delete.
                dismiss();

                // While the activity reports a download in progress, only a toast is shown and no
                // dialog opens.
                if(mContext.isDownload()){
                	ToastUtil.show(mContext, "当前视频正在下载，暂不能删除！");
                	return;
                }
                String content = "将删除行车记录仪内存卡中的文件，且不可恢复，是否确定？";
                // A path containing the device data directory's path counts as a phone copy, and
                // any other path is treated as a file on the dashcam card; the warning text names
                // the matching storage.
                if (info.getFilePath().contains(Environment.getDataDirectory().getAbsolutePath()))
                {
                    content = "将删除手机内存卡中的文件，且不可恢复，是否确定？";
                }

                CommomDialog cmd = new CommomDialog(mContext, R.style.dialog, content, "取消", "删除", new CommomDialog.OnCloseListener()
                {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm)
                    {
                        if (confirm)
                        {
                        	dialog.dismiss();
                            // 文件在手机本地则直接删除，否则请求车机删除
                            if (info.getFilePath().contains(Environment.getDataDirectory().getAbsolutePath()))
                            {
                                // The video is expected in the Downloads folder under the app's
                                // external files directory, under info's file name.
                                String downloadPath = mContext.getExternalFilesDir("/Downloads/").getAbsolutePath() + "/";
                                File f = new File(downloadPath + info.getFileName());
                                if (f.isFile() && f.exists())
                                {
                                    f.delete();
                                }

                                // The thumbnail shares the video's name with .jpg in place of
                                // .mp4, so clip.mp4 becomes clip.jpg; every ".mp4" in the name is
                                // replaced.
                                String fileName = info.getFileName().replace(".mp4", ".jpg");

                                File file = new File(mContext.getExternalFilesDir("/thumbs/").getAbsolutePath() + "/", fileName);
                                if (file.isFile() && file.exists())
                                {
                                    file.delete();
                                }

                                // Removes the activity's entry kept under this file name, after
                                // both files are handled.
                                mContext.deleteBykey(info.getFileName());
                                ToastUtil.show(mContext, "删除成功");
                                // Closes the player, then calls backFromNative in the main
                                // activity's web content so that page can react to the return.
                                mContext.finish();
                                dialog.dismiss();
                                MainActivity.instance().execScript("javascript:backFromNative()");

                            }
                            else
                            {
                                Map<String, String> params1 = new HashMap<String, String>();
                                // fileType is sent as text; an int 2 becomes "2" through string
                                // concatenation.
                                params1.put("fileType", "" + info.getFileType());
                                params1.put("filename", info.getFileName());
                                RequestParams params = new RequestParams(params1);
                                // In this branch the activity stays open, and the success message
                                // is passed with the request instead of being shown here.
                                mContext.get(GlobalConfig.instance().getString("dashcamUrl") + "/dir/deleteFile", params, "删除成功");

                            }

                        }
                        else
                        {
                            dialog.dismiss();
                        }
                    }

                }).setTitle("提示");

                cmd.show();
                break;
            default:
                break;
        }

    }
}
