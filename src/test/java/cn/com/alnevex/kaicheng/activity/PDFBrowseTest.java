/*
 * Writes small PDF manuals with PDFBox into the app's files/pdf folder, opens PDFBrowse on one by
 * name, and checks the page list and the outline drawer. The outline test depends on the exact
 * tree that writeManual builds. The outline has four levels, of which the drawer lists three. Taps
 * fold and unfold entries, which changes which row maps to which page. The second test checks the
 * toasts for a manual with no outline.
 */
package cn.com.alnevex.kaicheng.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import cn.com.alnevex.kaicheng.AppTestBase;
import cn.com.alnevex.kaicheng.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PDF manual as AppInfo "openPdf" starts it (extra "pdfName", file in files/pdf/). */
public class PDFBrowseTest extends AppTestBase {

    /**
     * Appends a child under parent that jumps to page with a fit destination. Returning the item
     * lets calls nest to build deeper levels.
     */
    private static PDOutlineItem entry(PDOutlineNode parent, String title, PDPage page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        PDPageFitDestination destination = new PDPageFitDestination();
        destination.setPage(page);
        item.setDestination(destination);
        parent.addLast(item);
        return item;
    }

    /** A 5-page manual; with outline: 1 安全 (p1) > 1.1 安全带 (p2) > 1.1.1 儿童座椅 (p3) > 1.1.1.1 (p3); 2 驾驶 (p4) > 2.1 起步 (p5). */
    private static void writeManual(String name, boolean withOutline) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdf");
        // The return value is ignored, so a folder left by an earlier call is fine.
        dir.mkdirs();
        PDDocument document = new PDDocument();
        PDPage[] pages = new PDPage[5];
        // Each page draws "Manual page n" so the rows of the page list can be told apart. Each
        // content stream is closed before the next page is started.
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new PDPage();
            document.addPage(pages[i]);
            PDPageContentStream content = new PDPageContentStream(document, pages[i]);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, 12);
            content.newLineAtOffset(72, 700);
            content.showText("Manual page " + (i + 1));
            content.endText();
            content.close();
        }
        if (withOutline) {
            PDDocumentOutline outline = new PDDocumentOutline();
            document.getDocumentCatalog().setDocumentOutline(outline);
            PDOutlineItem safety = entry(outline, "1 安全", pages[0]);
            PDOutlineItem belts = entry(safety, "1.1 安全带", pages[1]);
            // The ISOFIX entry is the fourth level, the one the drawer leaves out.
            entry(entry(belts, "1.1.1 儿童座椅", pages[2]), "1.1.1.1 ISOFIX", pages[2]);
            entry(entry(outline, "2 驾驶", pages[3]), "2.1 起步", pages[4]);
        }
        // The document is saved under the given name and closed, so the screen opens a complete
        // file.
        document.save(new File(dir, name));
        document.close();
    }

    /**
     * Sets up PDFBrowse with only the pdfName extra, as the screen's launcher does.
     */
    private static PDFBrowse open(String name) {
        return Robolectric.buildActivity(PDFBrowse.class, new Intent(RuntimeEnvironment.getApplication(), PDFBrowse.class)
                .putExtra("pdfName", name)).setup().get();
    }

    /**
     * Builds a fresh row view for the position, so the label reflects the adapter's current list
     * after folds.
     */
    private static String row(ListView tree, int position) {
        return ((TextView) tree.getAdapter().getView(position, null, tree).findViewById(R.id.id_treenode_label)).getText().toString();
    }

    /**
     * Passes the built view and item id as a real tap would, then idles so the page selection has
     * run.
     */
    private static void tap(ListView tree, int position) {
        ListAdapter adapter = tree.getAdapter();
        tree.performItemClick(adapter.getView(position, null, tree), position, adapter.getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outlineTreeOpensTheTappedEntrysPage() throws Exception {
        writeManual("用户手册.pdf", true);
        PDFBrowse activity = open("用户手册.pdf");
        // The title is the file name without .pdf.
        assertEquals("用户手册", ((TextView) activity.findViewById(R.id.section_name)).getText().toString());
        ListView pages = (ListView) activity.findViewById(R.id.content_list);
        // Five pages give five rows, and row 2 holds page 3's text.
        assertEquals(5, pages.getAdapter().getCount());
        assertTrue(((TextView) pages.getAdapter().getView(2, null, pages)).getText().toString().contains("Manual page 3"));

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.Main_DrawerLayout);
        View left = activity.findViewById(R.id.Main_LeftLayout);
        activity.findViewById(R.id.drawer_open).performClick();
        // Twenty 50 ms steps give the drawer a second to slide, and computeScroll moves it on
        // after each step.
        for (int frame = 0; frame < 20; frame++) {
            // Let the drawer slide in, frame by frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(left));

        // Levels 0-2 are kept, all open; the level-3 entry is left out.
        ListView tree = (ListView) activity.findViewById(R.id.tree_view);
        // The five rows are 1, 1.1, 1.1.1, 2 and 2.1.
        assertEquals(5, tree.getAdapter().getCount());
        assertEquals("1.1.1 儿童座椅", row(tree, 2));
        assertEquals("2 驾驶", row(tree, 3));

        // A tap on an open entry closes it (and its children) and shows its page.
        tap(tree, 0);
        // Closing entry 1 hides 1.1 and 1.1.1, leaving 1, 2 and 2.1, and selects page index 0.
        assertEquals(3, tree.getAdapter().getCount());
        assertEquals("2.1 起步", row(tree, 2));
        assertEquals(0, pages.getSelectedItemPosition());
        // Row 2 is now "2.1 起步", page 5 (index 4), not the third outline entry's page.
        tap(tree, 2);
        assertEquals(4, pages.getSelectedItemPosition());
        // Opening it again leaves its closed child closed.
        tap(tree, 0);
        // Reopening entry 1 brings back 1.1 only, giving the rows 1, 1.1, 2 and 2.1.
        assertEquals(4, tree.getAdapter().getCount());
        assertEquals("2 驾驶", row(tree, 2));

        activity.findViewById(R.id.drawer_back).performClick();
        // The back button in the drawer finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manualWithoutOutlineSaysSo() throws Exception {
        writeManual("manual.pdf", false);
        PDFBrowse activity = open("manual.pdf");
        // A manual with no outline toasts once when it opens and again when the drawer button is
        // tapped.
        assertEquals("获取目录为空", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.drawer_open).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("该说明书没有目录", ShadowToast.getTextOfLatestToast());
    }
}
