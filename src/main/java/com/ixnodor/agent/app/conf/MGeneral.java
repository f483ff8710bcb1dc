/*
 * Holds the clock-server URL and the upload and local-save intervals read from a general XML
 * element. There are two parse paths: parse(NodeList) walks child elements, and parse(Node) uses
 * XPath lookups. The getters apply overrides and clamps, so callers never see a save interval
 * outside 0 to 1200 seconds.
 */
package com.ixnodor.agent.app.conf;

import android.util.Log;

import com.ixnodor.agent.app.util.StringUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 该类支持的xml格式
 * 
 * 
 * 
 *         <code>
 * <general>
 * 	<cloudTimer></cloudTimer>
 * 	<submitIntervalSeconds>120</submitIntervalSeconds> 这里值得意思是app每次和服务器上传数据的频率,单位秒.
 * 	<saveIntervalSeconds>600</saveIntervalSeconds>
 * </general>
 * </code>
 */
public class MGeneral extends MModel {
	public String cloudTimer = "http://portal.monitor.example/server_clock";
	/**
	 * The AtomicInteger fields let one thread update the values while others read them without
	 * locking.
	 */
	private AtomicInteger submitIntervalSeconds = new AtomicInteger(60);
	private AtomicInteger saveIntervalSeconds = new AtomicInteger(600);//每隔10分钟本地存储
	
	/**
	 * When set, the submit interval is forced to 60 seconds whatever the XML says.
	 */
	public boolean is_sdk = false;

	/**
	 * 这里解析xml general节点
	 */
	public void parse(NodeList nodes) {
		try{
		if (null != nodes && nodes.getLength() > 0) {
			for (int index = 0; index < nodes.getLength(); index++) {
				Node node = nodes.item(index);
				String name = node.getNodeName();
				if (StringUtil.isEmpty(name) || name.startsWith("#"))
					continue;
				String value = getContent(node);
				if (StringUtil.isEmpty(value))
					continue;

				// This path reads only cloudTimer and saveIntervalSeconds; submitIntervalSeconds
				// keeps its current value.
				if (name.equals("cloudTimer")) {
					cloudTimer = value;
				} else if (name.equals("saveIntervalSeconds")) {
					try {
						saveIntervalSeconds.set(Integer.parseInt(value));
					} catch (Exception ignore) {
					  // A non-numeric value resets the interval to 600 seconds.
					  saveIntervalSeconds.set(600); //默认10分钟
					}
				}
			}
		}
	 } catch (Exception e) {
		 Log.e("[IXNODOR]", "parse xml general exception : " + e.toString());
	 }
	}

	@Override
	public void parse(Node general) {
		if (null == general)
			return;

		this.cloudTimer = getContent(general, "cloudTimer");
		// A missing or whitespace-only value falls back to the default clock URL.
		if (this.cloudTimer == null || this.cloudTimer.replaceAll("\\s", "").equals("")) {
			this.cloudTimer = "http://portal.monitor.example/server_clock";
		}
		
		// setInt leaves the interval unchanged if the element is missing or not numeric.
		MModel.setInt(this.submitIntervalSeconds, general, "submitIntervalSeconds");
		//读取xml中是否有自定义保存时间.但是设置过大时取默认值.
		String saveIntervalSecond = getContent(general, "saveIntervalSeconds");
		// Unlike the submit interval, a missing or invalid save interval resets to 600 instead of
		// keeping the previous value.
		if(saveIntervalSecond!=null){
			try{
			  saveIntervalSeconds.set(Integer.parseInt(saveIntervalSecond));
		   }catch(Exception e){
			 saveIntervalSeconds.set(600);
		   }
		}else{
			saveIntervalSeconds.set(600);
		}
		
		
	}

	public int getSubmitIntervalSeconds() {
		if(is_sdk)
			return 60;
		return submitIntervalSeconds.get();
	}

	public int getSaveIntervalSeconds() {
		// Values above 1200 or below 0 read as 600: 1800 gives 600, 900 gives 900, and 0 is
		// returned as 0.
		if(saveIntervalSeconds.get()>20*60 || saveIntervalSeconds.get()<0)
			return 600;//每十分钟本地存储一次,最大20分钟.
		    return saveIntervalSeconds.get();
	}
}
