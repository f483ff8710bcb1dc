/*
 * Bridge whose closeWindow method carries @JavascriptInterface, so page script can end the
 * scanLogin page timing in MobclickAgent, close the ThemeableBrowser plugin's dialog and record a
 * confirm or cancel event.
 */
package cn.com.alnevex.changancv;

import android.webkit.JavascriptInterface;

import com.umeng.analytics.MobclickAgent;

import org.apache.cordova.themeablebrowser.ThemeableBrowser;

public class JavaScriptMethod  {
	public static final String JAVAINTERFACE = "javaInterface";
	private ThemeableBrowser mPlugin;

	public JavaScriptMethod(ThemeableBrowser plugin){
		mPlugin = plugin;
	}

	@JavascriptInterface
	public void closeWindow(String flag){
		MobclickAgent.onPageEnd("scanLogin");
		mPlugin.closeDialog();
		// Only the flag "0" counts as confirm; any other value, null included, is recorded as
		// cancel.
		if("0".equals(flag)){
			MobclickAgent.onEvent(mPlugin.cordova.getActivity(), "confirmLogin");
		}else{
			MobclickAgent.onEvent(mPlugin.cordova.getActivity(), "cancelLogin");
		}

	}
}
