/*
 * Holds the limits used for batching and throttling uploads and picks a send policy from free
 * storage and memory: 1 stores events, 2 sends them immediately, 3 drops them.
 */
package com.ixnodor.agent.app.mobile.dataupload;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.EventsHolder;

public class SendPolicyUtil {
	private static final String TAG = "[IXNODOR]";

	// 数据发送线程池
	public static final int THREAD_POOL_COUNT = 20;

	// 对性能监控数据和埋点数据进行限流
	public static final long DISK_UNUSED_SIZE = 5*1024*1024;// 5M
	/**
	 * Below this much free memory, events are neither stored nor sent directly, and periodic
	 * uploads are skipped.
	 */
	public static final long MEM_UNUSED_SIZE = 1*1024*1024;// 1M 

	// 控制每网络请求发送的条数
	public static final int SEND_BATCH_DATA_NUM = 20;

	// 第一次手机上传数据时，保障数据正常上传，设置每次发送的数据量的最大条数
	public static final int SEND_ONCE_DATA_NUM = 100;
	/**
	 * Share of stored rows sent per cycle off Wi-Fi once that share exceeds SEND_ONCE_DATA_NUM.
	 */
	public static final double SEND_DATA_PERCENT = 0.60; // 60%

	// 数据库中数据条数的阈值
	public static final int SQLITE_DATA_NUM = 10000;

	public static final long HTTP_SLEEP_TIME = 4000; // 4秒

	/**
	 * 返回数据上传方式类型
	 */
	public static int getSendPolicyType(){
		try{
			long diskUnUsedSize = EventsHolder.getAvailableInternalMemorySize();
			long memUnUsedSize = EventsHolder.getAvailableMemSize();
			// Storage is checked first: with enough disk and memory the result is 1, with memory
			// but too little disk it is 2, and low memory or any exception gives 3.
			if(diskUnUsedSize >= DISK_UNUSED_SIZE){
				if(memUnUsedSize >= MEM_UNUSED_SIZE){
					CLog.i(TAG, "Data is collected successfully.");
					return 1;
				} else{
					CLog.w(TAG, "There is not enough available memory.");
				}
			} else{
				if(memUnUsedSize >= MEM_UNUSED_SIZE){
					CLog.w(TAG, "There is not enough available internal storage.");
					CLog.i(TAG, "Send data immediately.");
					return 2;
				} else{
					CLog.w(TAG, "There is not enough available memory and not enough available storage.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 3;
	}
}
