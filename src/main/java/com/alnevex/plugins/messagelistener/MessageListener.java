/*
 * Cordova plugin that reacts when the web page finishes loading. It reads a stored external URL
 * and a stored push message from the application singleton and forwards each one, if it is
 * non-empty, to JavaScript in the page. The URL is sent at once. The push message is sent from a
 * background thread after a 6-second wait, and the actual page call is posted back to the UI
 * thread.
 */
package com.alnevex.plugins.messagelistener;

import cn.com.alnevex.kaicheng.application.IMUserApplication;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import org.apache.cordova.CordovaPlugin;

public class MessageListener extends CordovaPlugin {
	@Override
	public Object onMessage(String id, Object data) {
		// Only the "onPageFinished" id triggers work here; every id, including this one, still
		// reaches the superclass handler at the end.
		if (id.equals("onPageFinished")) {
			IMUserApplication imUserApplication = IMUserApplication.instance();
			String externalUrl = imUserApplication.getExternalUrl();
			if (externalUrl != null && !externalUrl.equals("")) {
				// escape the url so it stays inside the single-quoted JS string
				String escapedUrl = externalUrl.replace("\\", "\\\\").replace("'", "\\'");
				webView.loadUrl("javascript:handleOpenURL('" + escapedUrl + "')");
			}
			final String pushMsg = imUserApplication.getPushMsg();
			if (pushMsg != null && !pushMsg.equals("")) {
				final MessageListener me = this;
				// The wait runs on a new thread so onMessage returns at once; Android requires
				// WebView calls on the UI thread, hence runOnUiThread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						MobileDispatcher.IxnodorThreadStart();
						try {
							Thread.sleep(6000);
							me.cordova.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MobileDispatcher.IxnodorThreadStart();
									// pushMsg is inserted unquoted, so it must already be a valid
									// JavaScript expression such as an object literal.
									String msg = "javascript:window.forksLoader.handlePushNotifications(true," + pushMsg + ")";
									me.webView.loadUrl(msg);
									MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
								}
							});
						} catch (InterruptedException e) {
						}
						MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
					}
				}).start();
			}
		}

		return super.onMessage(id, data);
	}
}
