/*
 * Tracks the device position by listening to the GPS and network providers and keeping one best
 * fix in currentLocation. The constructor checks location permissions and, if they are granted or
 * the device is below Android M, registers a listener for each enabled provider. The first fix
 * from either provider is kept and both listeners are then removed, so updates stop after one
 * callback. getBestLocation returns that fix; while none has arrived, it compares the two
 * providers' last known locations using the same isBetterLocation rules.
 */
package cn.com.alnevex.kaicheng;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;

import java.lang.ref.WeakReference;

public class GPSLocationProvider {
	private LocationManager manager = null;								//定位管理
	private LocationListener gpsListener = null; 						//GPS定位监听器
	private LocationListener networkListener = null; 					//网络定位监听器
	private boolean gpsEnable = false; 									//是否支持GPS定位
	private boolean networkEnable = false; 								//是否支持网络定位
	private WeakReference<Activity> mContext = null;					//上下文
	private Location currentLocation = null;							//当前最新位置
	
	/**
	 * Two minutes in milliseconds (1000 * 60 * 2 = 120000). When two fixes differ in age by more
	 * than this, the newer one wins on age alone and accuracy is not compared.
	 */
	private static final int CHECK_INTERVAL = 1000 * 60 * 2; 			//时间差距大，被认为是2分钟
	
	/**
	 * 构造函数
	 * scontext          上下文
	 */
	public GPSLocationProvider(Activity scontext) {
		// Only a weak reference is held, so this provider does not keep the Activity alive;
		// getBestLocation dereferences it later.
		mContext = new WeakReference<>(scontext);
		manager = (LocationManager) mContext.get().getSystemService(Context.LOCATION_SERVICE);
		
		// On M and later both fine and coarse permission must be granted. Otherwise no listener is
		// registered, gpsEnable and networkEnable stay false, and getLastknownLocation finds
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionChecker.checkSelfPermission(scontext, "android.permission.ACCESS_FINE_LOCATION") == PermissionChecker.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(scontext, "android.permission.ACCESS_COARSE_LOCATION") == PermissionChecker.PERMISSION_GRANTED) {
				updateGPSLocation();
			}
		} else {
			updateGPSLocation();
		}
	}
	
	/**
	 * 更新位置
	 */
	private void updateGPSLocation() {
		// If querying a provider throws, the exception is swallowed and that provider's flag stays
		// false, so it is neither registered nor read for a last known location.
		try {
			gpsEnable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ignored) {
		}
		try {
			networkEnable = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception ignored) {
		}
		gpsListener = new MyLocationListener();
		networkListener = new MyLocationListener();
		// A minimum time of 0 and a minimum distance of 0 request every update, and only providers
		// found enabled get a listener.
		if (gpsEnable) {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
		}
		if (networkEnable) {
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
        }
	}
	
	/**
	 * 如果location_1好于location_2，则返回true，否则返回false
	 */
	private boolean isBetterLocation(Location location_1, Location location_2) {
		// If there is no second fix, the first one wins outright.
		if (location_2 == null)
			return true;
		long timeDelta = location_1.getTime() - location_2.getTime();
		boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
		boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
		boolean isNewer = timeDelta > 0;
		if (isSignificantlyNewer) {
			return true;
		}
		else if (isSignificantlyOlder) {
			return false;
		}
		int accuracyDelta;
		boolean isLessAccurate;
		boolean isSignificantlyLessAccurate;
		boolean isFromSameProvider;
		
		// Accuracy is a radius in metres, so a positive delta means location_1 is less accurate.
		// The float difference is truncated to int, so 10.7 - 10.2 gives 0 and counts as equal.
		accuracyDelta = (int) (location_1.getAccuracy() - location_2.getAccuracy());
		isLessAccurate = accuracyDelta > 0;
		isSignificantlyLessAccurate = accuracyDelta > 200;
		isFromSameProvider = isSameProvider(location_1.getProvider(), location_2.getProvider());
		// Within two minutes, a fix wins if it is strictly more accurate, whatever its age. It
		// also wins if it is newer and no less accurate, or newer, from the same provider and at
		// most 200 m worse. For example, a fix 30 s newer and 150 m worse returns true from the
		// same provider but false from a different one.
		if (accuracyDelta < 0) {
			return true;
		}
		else if (isNewer && !isLessAccurate) {
			return true;
		}
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}
	private boolean isSameProvider(String p_1,String p_2){
		// Two null provider names count as the same; one null and one non-null name do not.
		if (p_1 == null) {
			return p_2 == null;
		}
		return p_1.equals(p_2);
	}
	
	/**
	 * 获取GPS的最后已知位置，如果GPS不支持或者GPS关闭，则获取网络的最后已知位置
	 */
	public Location getBestLocation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mContext.get().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PermissionChecker.PERMISSION_GRANTED && mContext.get().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PermissionChecker.PERMISSION_GRANTED) {
				// The cached fixes are read only while currentLocation is null; once a fix is
				// held, later calls return it unchanged.
				if (currentLocation == null) {
					currentLocation = getLastknownLocation();
				}
			}
		} else{
			if (currentLocation == null) {
				currentLocation = getLastknownLocation();
			}
		}
		
		return currentLocation;
	}
	/**
	 * 获取GPS的最后已知位置，如果GPS不支持或者GPS关闭，则获取网络的最后已知位置
	 */
	private Location getLastknownLocation() {
		Location ret1 = null;
		Location ret2 = null;
		if (gpsEnable) {
			ret1 = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		
		if (networkEnable) {
			ret2 = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		Location ret = null;
		// When both providers have a fix, isBetterLocation picks between them with GPS as the
		// first argument. Otherwise the non-null fix is returned, or null if neither exists.
		if ((ret1 != null) && (ret2 != null)) {
			if (isBetterLocation(ret1, ret2)) {
				ret = ret1;
			}
			else {
				ret = ret2;
			}
		}
		else if (ret1 == null) {
			ret = ret2;
		}
		else {
			ret = ret1;
		}
		return ret;
	}
	
	/**
	 * 位置变化监听器，在收到其他定位服务推送的位置信息的时候触发回调
	 */
	private class MyLocationListener implements LocationListener {
		
		/**
		 * 位置发生变化时调用 ，如果新位置不是更好的位置，则不更换，否则更换当前位置。<br>
		 * 每当获取到一个新位置后都会移除所有定位监听
		 */
		@Override
		public void onLocationChanged(Location location) {
			// The incoming fix replaces the held one only if isBetterLocation prefers it.
			if (currentLocation != null) {
				if (isBetterLocation(location, currentLocation)) {
					currentLocation = location;
				}
			}
			else {
				currentLocation = location;
			}
			
			// Both listeners are removed after the first callback from either provider, and no
			// method here registers them again, so tracking ends after one fix.
			manager.removeUpdates(gpsListener);
			manager.removeUpdates(networkListener);
		}
		
		/**
		 * 当provide被禁用的时候调用，在这里不做处理
		 */
		@Override
		public void onProviderDisabled(String provider) {
		
		}
		
		/**
		 * 当provide被启用的时候调用，在这里不做处理
		 */
		@Override
		public void onProviderEnabled(String provider) {
		
		}
		
		/**
		 * 当provide 状态被改变的时候调用，在这里不做处理
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		
		}
	}
}
