/*
 * Holds the app key and the endpoint URLs read from an appinfo XML element. parse(NodeList) walks
 * child elements and overrides the domain and path defaults for recognised tags. It then joins
 * each domain with its path into userInfo, dataURL, liveDataUrl and configUrl. parse(Node) reads
 * through XPath instead, and multiParse fills only the URLs that are still null. getAppKey prefers
 * a key set in code over the one from XML.
 */
package com.ixnodor.agent.app.conf;

import android.util.Log;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.util.StringUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 该类支持的xml格式
 * 
 * 
 * 
 *         <code>
 * <appinfo>
 * 		<appKey>YOUR_APP_KEY</appKey>
 * 重写新增字段, null表示使用默认值
	    <datadomain>http://data.collector.example</datadomain>
	    <dataparam>/mobile_rum/agentApi</dataparam>
	    <userdomain>http://portal.collector.example</userdomain>
	    <userparam>/your param</userparam>
        <config></config>
       </appinfo> 
 * </code>
 */
public class MAppInfo extends MModel {
	
	public static final String DATA_PARAM_DEF = "/mobile_rum/agentApi";
	public static final String LIVE_DATA_DEF = "/broadCast";
	public static final String USER_PARAM_DEF = "/sdk/tsb/modify_user_info";
	public static final String DATA_DOMAIN_DEF = "http://data.monitor.example";
	public static final String USER_DOMAIN_DEF = "http://portal.monitor.example";
	public static final String CONFIG_DOMAIN_DEF = "/api/v1/getMobileSetting";

	public String accountId;
	/**
	 * appKey comes from XML and codeAppKey from setAppKey; getAppKey decides between them.
	 */
	private String appKey, codeAppKey; // user appkey

	/**
	 * The full URLs stay null until one of the parse methods builds them.
	 */
	public String userInfo = null; // user update host:port
	public String dataURL = null; // data uplaod host:port
	
	public String configUrl=null;
	
	public String liveDataUrl = null;
	
	/**
	 * These domain and path pieces keep their defaults unless parse(NodeList) finds a non-empty
	 * matching element.
	 */
	public String dataDomain = DATA_DOMAIN_DEF;
	public String dataParam =DATA_PARAM_DEF; 
	public String userDomain = USER_DOMAIN_DEF;
	public String userParam = USER_PARAM_DEF;

	/**
	 * 这里解析xml appinfo节点
	 */
	public void parse(NodeList nodes) {
		try{
		if (null != nodes && nodes.getLength() > 0) {
			for (int index = 0; index < nodes.getLength(); index++) {
				Node node = nodes.item(index);
				String name = node.getNodeName();
				// DOM names beginning with "#" belong to text and comment nodes, not elements.
				if (StringUtil.isEmpty(name) || name.startsWith("#"))
					continue;
				String value = getContent(node);
				// An empty element keeps the default instead of blanking it.
				if (StringUtil.isEmpty(value))
					continue;
				if (name.equals("appKey")){
					appKey = value;
				}else if (name.equals("datadomain")){
				    dataDomain = value;
				}else if (name.equals("dataparam")){
					dataParam = value;
				}else if (name.equals("userdomain")){
				    userDomain = value;
				}else if (name.equals("userparam")){
				    userParam = value;
				}else if (name.equals("config")){
				    configUrl = value;
				}
			}
		}
		userInfo = userDomain+userParam;
		dataURL = dataDomain+dataParam;
		liveDataUrl = dataDomain+LIVE_DATA_DEF;
		// Without a config element this becomes userDomain + "/api/v1/getMobileSetting".
		if (configUrl==null){
			configUrl = userDomain+CONFIG_DOMAIN_DEF;
		}
	 } catch (Exception e) {
		 Log.e("[IXNODOR]", "parse xml appinfo exception : " + e.toString());
	 }
	}

	@Override
	public void parse(Node info) {
		
		if (null == info)
			return;
		try {
			// getContent returns null for a missing element and strips all whitespace from the
			// text.
			accountId = getContent(info, "accountId");
		   appKey = getContent(info, "appKey");
		   if (null == appKey || appKey.equals("")) {
			   CLog.e("[IXNODOR]", "Ixnodor Appkey is null.");
		   }
		   multiParse(info);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Uses local defaults rather than the dataDomain and userDomain fields. userInfo, dataURL and
	 * liveDataUrl are written only while still null, so values from an earlier parse win.
	 * configUrl is always replaced.
	 */
	private void multiParse(Node info) {
		if (info == null) {
			return;
		}
		
		String udomain = getContent(info, "userdomain");
		String uparam = getContent(info, "userparam");

		if (udomain == null || udomain.equals("")) {
			udomain = USER_DOMAIN_DEF;
		}
		if (uparam == null || uparam.equals("")) {
			uparam = USER_PARAM_DEF;
		}

		if (this.userInfo == null) {
			this.userInfo = new StringBuilder(udomain).append(uparam).toString();
		}

		String ddomain = getContent(info, "datadomain");
		String dparam = getContent(info, "dataparam");

		if (ddomain == null || ddomain.equals("")) {
			ddomain = DATA_DOMAIN_DEF;
		}
		if (dparam == null || dparam.equals("")) {
			dparam =DATA_PARAM_DEF; 
		}

		if (this.dataURL == null) {
			this.dataURL = new StringBuilder(ddomain).append(dparam).toString();
		}
		if (this.liveDataUrl == null) {
			this.liveDataUrl = ddomain + LIVE_DATA_DEF;
		}
		
		// Only a missing config element (null) falls back to the user domain plus
		// CONFIG_DOMAIN_DEF.
		configUrl = getContent(info, "config");
		if (configUrl==null){
			configUrl = new StringBuilder(udomain).append(CONFIG_DOMAIN_DEF).toString();
		}
	}

	private void singleParse(Node info) {
		userInfo = getContent(info, "userInfo");
		if(userInfo == null){
			userInfo = "http://portal.monitor.example/sdk/tsb/modify_user_info";
		}
		dataURL = getContent(info, "collectors");
		if (dataURL == null) {
			dataURL = "http://data.monitor.example/mobile_rum/agentApi";
		}
	}

	/**
	 * 设置tsbAppKey
	 */
	public void setAppKey(String key) {
		// Null or empty keys are ignored, so a previously set code key is kept.
		if (key == null || key.equals(""))
			return;
		codeAppKey = key;
	}

	/**
	 * 获取AppKey
	 */
	public String getAppKey() {
		// Falls back to the XML key, which may itself be null.
		if (codeAppKey == null || codeAppKey.equals(""))
			return this.appKey;
		else
			return this.codeAppKey;
	}
}
