package com.ixnodor.agent.app.conf;

import android.content.Context;

import com.ixnodor.agent.app.log.CLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The agent's settings: assets/ixnodor.xml (the sections appinfo, general and record, see
 * MAppInfo, MGeneral and MRecordInfo, and an optional injectJs, the URL of a monitoring script
 * that pages load instead of the bundled one), the bundled monitoring script
 * assets/Event4Android.js, and the switches from the collector's config URL.
 */
public class ConfManager {
    private static final String CONFIG_FILE = "ixnodor.xml";
    private static final String SCRIPT_FILE = "Event4Android.js";

    public static MAppInfo mappInfo;
    public static MGeneral mgeneral;
    public static MRecordInfo mrecord;
    public static ByteArrayBuffer jsbuffer;
    public static String injectJs;

    /**
     * Reads the settings and the script from the app's assets.
     */
    public static void load(Context context) throws Exception {
        Element root = parse(context.getAssets().open(CONFIG_FILE));
        MAppInfo appInfo = new MAppInfo();
        appInfo.parse((Node) MModel.path.evaluate("appinfo", root, XPathConstants.NODE));
        MGeneral general = new MGeneral();
        general.parse((Node) MModel.path.evaluate("general", root, XPathConstants.NODE));
        MRecordInfo record = new MRecordInfo();
        record.parse((Node) MModel.path.evaluate("record", root, XPathConstants.NODE));
        String script = MModel.getContent(root, "injectJs");
        mappInfo = appInfo;
        mgeneral = general;
        mrecord = record;
        injectJs = script == null || script.equals("") ? null : script;
        jsbuffer = read(context.getAssets().open(SCRIPT_FILE));
    }

    /**
     * The collector's switches for this app, or current while the config URL doesn't answer.
     */
    public static MServerConfig loadServerConfig(MServerConfig current) {
        try {
            String url = mappInfo.configUrl + "?appKey=" + URLEncoder.encode(String.valueOf(mappInfo.getAppKey()), "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            MServerConfig config = new MServerConfig(current.submitInterval.get());
            config.parse(parse(conn.getInputStream()));
            conn.disconnect();
            return config;
        } catch (Exception e) {
            CLog.w("[IXNODOR]", "No server config, the defaults stay : " + e);
            return current;
        }
    }

    private static Element parse(InputStream in) throws Exception {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
        }
    }

    private static ByteArrayBuffer read(InputStream in) throws Exception {
        ByteArrayBuffer buffer = new ByteArrayBuffer(in.available());
        byte[] chunk = new byte[1024];
        int len;
        while ((len = in.read(chunk)) > 0) {
            buffer.append(chunk, 0, len);
        }
        in.close();
        return buffer;
    }
}
