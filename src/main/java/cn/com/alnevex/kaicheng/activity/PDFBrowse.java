/*
 * Opens a PDF named by the "pdfName" extra from the app's files/pdf folder with MuPDFCore and
 * lists its pages in pdfLv. initViews opens the document and, through addDatas, flattens its
 * outline into FileBean rows. initDatas, which reads core and fileBeans, needs initViews to have
 * run first. It then attaches the page adapter and a tree adapter in a side drawer that can only
 * be opened by the drawer_open button. Tapping an outline node scrolls the page list to that
 * entry's page and closes the drawer.
 */
package cn.com.alnevex.kaicheng.activity;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alnevex.changancv.BaseActivity;
import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.motorcade.Notification;
import cn.com.alnevex.motorcade.utils.FileBean;
import cn.com.alnevex.motorcade.utils.Node;
import cn.com.alnevex.motorcade.utils.SimpleTreeAdapter;
import cn.com.alnevex.motorcade.utils.TreeListViewAdapter;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.OutlineItem;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.pdf_browse)
public class PDFBrowse extends BaseActivity implements View.OnClickListener {


    @ViewInject(R.id.tree_view)
    private ListView treeLv;
    @ViewInject(R.id.content_list)
    private ListView pdfLv;
    @ViewInject(R.id.Main_DrawerLayout)
    private DrawerLayout drawerLlyt = null;
    @ViewInject(R.id.Main_LeftLayout)
    private LinearLayout leftLlyt = null;
    @ViewInject(R.id.section_name)
    private TextView titleTv;
    @ViewInject(R.id.drawer_back)
    private RelativeLayout backRlyt;
    @ViewInject(R.id.drawer_open)
    private RelativeLayout openDrawerRlyt;
    @ViewInject(R.id.content_listView)
    private LinearLayout mLinearLayoutView;

    private TreeListViewAdapter<FileBean> treeAdapter;
    /**
     * Filled by addDatas; each bean's id is its index in outlineItems, which the tree click
     * handler relies on.
     */
    private List<FileBean> fileBeans = new ArrayList<>();
    /**
     * Stays null when the file is missing, cannot be opened or needs a password, and onClick then
     * reports that there is no outline.
     */
    private OutlineItem[] outlineItems;
    private MuPDFCore core;

    @Override
    public void initViews() {
        Intent intent = getIntent();
        String pdfName = intent.getStringExtra("pdfName");

        super.initViews();

        // Locked closed, so swiping cannot open the drawer, though openDrawer in onClick still
        // can.
        drawerLlyt.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        if (core == null) {
            String path = getFilesDir().getAbsolutePath() + "/pdf/" + pdfName;
            File fileExit = new File(path);
            // When the file does not exist, nothing is opened and no message is shown here; core
            // simply stays null.
            if (fileExit.exists())
            {
                int position = path.lastIndexOf('/');
                String filename = new String(position == -1
                        ? path
                        : path.substring(position + 1));
                System.out.println("Trying to open " + path);
                try
                {
                    // An exception from opening is swallowed and leaves core null, which addDatas
                    // turns into a toast and finish().
                    core = new MuPDFCore(this, path);
                } catch (Exception e) {
                }

                // A password-protected file returns before its outline is read.
                if (core != null && core.needsPassword()) {
                    return;
                }
                addDatas();
            }
        }

    }

    @Override
    public void onDestroy() {
        if (core != null) {

            // Releases the native document before the reference is dropped.
            core.onDestroy();
        }
        core = null;
        super.onDestroy();
    }

    /**
     * 获取pdf目录并添加到树状图上面的数据
     */
    private void addDatas() {
        if (core == null) {
            Notification.showToastMsg(this, "文件出错请重新下载");
            finish();
            return;
        }
        outlineItems = core.getOutline();
        if (outlineItems != null && outlineItems.length > 0) {

            // These track the index of the latest level-0 and level-1 items, which become the
            // parents of the items that follow.
            int fileP = -1;
            int dirA = -1;

            // For example, levels 0,1,2,1,0 give parents -1,0,1,0,-1; items deeper than level 2
            // are dropped, and a level-1 item before any level-0 item gets parent -1.
            for (int i = 0; i < outlineItems.length; i++) {
                if (outlineItems[i].level == 0) {
                    fileBeans.add(new FileBean(i, -1, outlineItems[i].title, outlineItems[i].page));
                    fileP = i;
                } else if (outlineItems[i].level == 1) {
                    fileBeans.add(new FileBean(i, fileP, outlineItems[i].title, outlineItems[i].page));
                    dirA = i;
                } else if (outlineItems[i].level == 2) {
                    fileBeans.add(new FileBean(i, dirA, outlineItems[i].title, outlineItems[i].page));
                }
            }

        } else {
            ToastUtil.show(context, "获取目录为空");
        }
    }

    @Override
    public void initDatas() {
        openDrawerRlyt.setOnClickListener(this);
        backRlyt.setOnClickListener(this);
        Intent intent = getIntent();
        String pdfName = intent.getStringExtra("pdfName");
        // The title is the name up to its first dot ("guide.v2.pdf" gives "guide"), so pdfName
        // must contain a dot or substring throws.
        String pdfNameStr = pdfName.substring(0, pdfName.indexOf("."));

        titleTv.setText(pdfNameStr);
        // A missing or unreadable file leaves core null, and then there are no pages to list.
        if (core != null) {
            pdfLv.setAdapter(new MuPDFPageAdapter(this, core));
        }
        try {
            // If the adapter constructor throws, the error is only printed and treeAdapter stays
            // null.
            treeAdapter = new SimpleTreeAdapter<>(treeLv, this, fileBeans, 10);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        treeLv.setAdapter(treeAdapter);
        treeAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
            @Override
            public void onClick(Node node, int position) {
                // The node's id is its index in outlineItems (row positions shift as nodes
                // close), and the list jumps to that item's page before the drawer closes.
                pdfLv.setSelection(outlineItems[node.getId()].page);
                // The page list is moved before the drawer closes, so the chosen page is in place
                // once the drawer is gone.
                drawerLlyt.closeDrawer(leftLlyt);
            }
        });

        pdfLv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                switch (scrollState)
                {
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });

    }

    @Override
    public void onClick(View v) {
        // The clicked view is passed to MobileDispatcher before the switch handles it.
        List objectList = new ArrayList();
        objectList.add(v);
        MobileDispatcher.monitorListener(objectList, "cn/com/alnevex/kaicheng/activity/PDFBrowse", "onClick", "onClick(Landroid/view/View;)V");
        switch (v.getId()) {
            case R.id.drawer_back:
                finish();
                break;
            case R.id.drawer_open:
                // A missing outline shows a toast instead of opening the drawer.
                if(outlineItems == null)
                {
                    Notification.showToastMsg(this, "该说明书没有目录");
                    break;
                }
                drawerLlyt.openDrawer(leftLlyt);
                break;
        }
    }

    @Override
    public void onOptiClick(View v) {

    }


}
