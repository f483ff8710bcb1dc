package com.ixnodor.agent.app.conf;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Node;

/**
 * The switches the collector's config URL hands out, e.g.
 *
 * <code>
 * <config>
 * 	<submitInterval>60</submitInterval>       seconds between uploads
 * 	<isFreeSend>false</isFreeSend>            upload only while the app is idle (or every 3rd cycle)
 * 	<isWifiSend>false</isWifiSend>            off Wi-Fi, upload only part of the store
 * 	<isOpenWebview>true</isOpenWebview>       record WebView pages and their events
 * 	<isOpenCurl>false</isOpenCurl>            run the curl collector (local port 26789)
 * 	<isOpenLive>false</isOpenLive>            run the live-stream collector (local port 26791)
 * 	<isAddHttpHeader>false</isAddHttpHeader>  give app requests to these hosts the id headers
 * 	<httpDomain>api.example.com</httpDomain>  url parts, separated by blanks
 * </config>
 * </code>
 * A missing key keeps its default.
 */
public class MServerConfig extends MModel {
    public AtomicInteger submitInterval;
    public boolean isFreeSend = false;
    public boolean isWifiSend = false;
    public boolean isOpenWebview = true;
    public boolean isOpenCurl = false;
    public boolean isOpenLive = false;
    public boolean isAddHttpHeader = false;
    public HashMap<String, String> httpDomainMap = new HashMap<String, String>();

    public MServerConfig(int submitInterval) {
        this.submitInterval = new AtomicInteger(submitInterval);
    }

    @Override
    public void parse(Node config) {
        setInt(submitInterval, config, "submitInterval");
        isFreeSend = flag(config, "isFreeSend", isFreeSend);
        isWifiSend = flag(config, "isWifiSend", isWifiSend);
        isOpenWebview = flag(config, "isOpenWebview", isOpenWebview);
        isOpenCurl = flag(config, "isOpenCurl", isOpenCurl);
        isOpenLive = flag(config, "isOpenLive", isOpenLive);
        isAddHttpHeader = flag(config, "isAddHttpHeader", isAddHttpHeader);
        parseMap(config, httpDomainMap, "httpDomain");
    }

    private static boolean flag(Node config, String key, boolean def) {
        String value = getContent(config, key);
        return value == null || value.equals("") ? def : Boolean.parseBoolean(value);
    }
}
