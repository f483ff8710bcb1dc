package com.artifex.mupdfdemo;

import android.content.Context;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MuPDF's document core (a native renderer that no registry serves). It opens the
 * file with Apache PDFBox, counts its pages, reads its outline (bookmarks) and each page's text.
 * A document locked with a user password opens as one that needs a password.
 */
public class MuPDFCore {
    private PDDocument document;
    private boolean needsPassword;

    public MuPDFCore(Context context, String filename) throws Exception {
        try {
            document = PDDocument.load(new File(filename));
        } catch (InvalidPasswordException e) {
            needsPassword = true;
        }
    }

    public boolean needsPassword() {
        return needsPassword;
    }

    public int countPages() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /** The outline in reading order, each entry with its depth (0 = top) and page (0-based). */
    public OutlineItem[] getOutline() {
        if (document == null) {
            return null;
        }
        PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
        if (outline == null) {
            return null;
        }
        List<OutlineItem> items = new ArrayList<OutlineItem>();
        try {
            collect(outline.getFirstChild(), 0, items);
        } catch (IOException e) {
            return null;
        }
        return items.toArray(new OutlineItem[items.size()]);
    }

    private void collect(PDOutlineItem item, int level, List<OutlineItem> items) throws IOException {
        for (; item != null; item = item.getNextSibling()) {
            PDPage page = item.findDestinationPage(document);
            items.add(new OutlineItem(level, item.getTitle(), page == null ? 0 : document.getPages().indexOf(page)));
            collect(item.getFirstChild(), level + 1, items);
        }
    }

    /** The text of one page (0-based); empty when it cannot be read. */
    String getPageText(int page) {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(page + 1);
            stripper.setEndPage(page + 1);
            return stripper.getText(document).trim();
        } catch (IOException e) {
            return "";
        }
    }

    public void onDestroy() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            document = null;
        }
    }
}
