package cn.com.alnevex.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.com.alnevex.database.ICarMessageInfo;
import cn.com.alnevex.database.MessageCenterDBHelper;
import cn.com.alnevex.database.MessageTypeInfo;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.packaging.UrlInfo;

import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;
import com.ixnodor.agent.app.mobile.g2.SQLiteDatabaseInjector;
import com.ixnodor.agent.app.mobile.okhttp3.Okhttp3Injector;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心管理类
 */
public class MessageCenterManager {

    private static MessageCenterManager ourInstance;

    /**
     * These are flag values for "hasUnReadMessage" in buildLatestMessage. markAsRead also writes
     * HAS_UNREAD_MESSAGE into readStatus.
     */
    private static final int HAS_UNREAD_MESSAGE = 1;
    private static final int NO_UNREAD_MESSAGE = 0;
    private static final String MULTY_MESSAGE_SIGN = ",";

    private static String mCurrentUserId = "";

    /**
     * 数据可以缓存用户个数，超过这个个数的，会从数据库删除用户的数据。
     * 该缓存机制以用户为单位
     */
    private LinkedList<String> list = new LinkedList<>();

    /**
     * 缓存用户个数的大小。
     */
    private int CACHE_USER_SIZE = 5;

    private Context mContext;

    // database
    private SQLiteDatabase dataBase;
    /**
     * These are selection arguments for readStatus. "0" matches the readStatus == 0 check that
     * buildLatestMessage treats as unread.
     */
    private static final String MESSAGE_STATUS_NOT_READ = "0";
    private static final String MESSAGE_STATUS_READ = "1";

    private List<MessageTypeInfo> mMessageTypeinfoList = new ArrayList<>();

    /**
     * 没有更多数据
     */
    private static final int NO_MORE_DATA_CODE = 101;

    /**
     * 数据请求失败
     */
    private static final int REQUEST_ERROR = 102;

    /**
     * This is sent as actionType in every request of this class.
     */
    private static final String RECEIVE_ACTION_TYPE = "4";

    private static final int EACH_PAGE_NUM = 200;

    private static final int FIRE_CACHE_NUM = EACH_PAGE_NUM * 10;

    /**
     * Used both to parse stored createdAt and to format query bounds. It uses the default time
     * zone and locale.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";


    /**
     * The database is opened writable once and reused by every method.
     */
    private MessageCenterManager(Context context) {
        this.mContext = context;
        dataBase = new MessageCenterDBHelper(mContext).getWritableDatabase();
    }

    /**
     * This goes one calendar month back from now. Calendar clamps the day, so the 31st of a month
     * becomes the last day of a shorter previous month.
     */
    private long getPreMonthTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTimeInMillis();
    }

    /**
     * The context of the first call is kept, and its database stays open for the life of the
     * instance. Later contexts are ignored.
     */
    public static MessageCenterManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new MessageCenterManager(context);
        }
        return ourInstance;
    }

    /**
     * Runs the cache query under this object's lock. Results are ordered by createdAt newest
     * first.
     */
    public synchronized void requestDataFromCache(String token, String userId, String messageType, int pageIndex, int pageNum, CallbackContext callbackContext) {
        RequestObject requestObject = new RequestObject(token, userId, messageType, pageIndex, pageNum);
        requestDataFromCacheInternal(requestObject, callbackContext);
    }


    private void requestDataFromCacheInternal(RequestObject requestObject, CallbackContext callbackContext) {
        int startIndex;
        int endIndex;

        // Page numbers start at 1, and endIndex is exclusive. Example: pageIndex 2 and pageNum 15
        // give rows 15 to 29 of the newest-first result.
        startIndex = (requestObject.pageIndex - 1) * requestObject.pageNum;
        endIndex = (requestObject.pageIndex) * requestObject.pageNum;

        Cursor cursor = SQLiteDatabaseInjector.query(dataBase, "message_center",
                null, "infoTypeFullPath LIKE ? and trackUserId = ? ",
                new String[]{requestObject.messageType + "%", requestObject.userId}, null, null, "createdAt DESC");

        int hasData = 0;
        if (null != cursor) {
            hasData = cursor.getCount();
        }

        // If there are at least endIndex rows, a full page is returned. If fewer, the rows from
        // startIndex to the last one are returned. With 20 rows, page 2 of 15 gives rows 15 to 19.
        // With exactly 15 rows, page 2 has startIndex 15 equal to hasData, so NO_MORE_DATA_CODE
        // comes back.
        if (endIndex <= hasData) {
            JSONObject jsonObject = transDataToJson(cursor, startIndex, endIndex - 1);
            cursor.close();
            callbackContext.success(jsonObject);
        } else {
            if (hasData > 0) {
                if (startIndex < hasData) {
                    // 最后一页不足一页时，只取到最后一条
                    JSONObject jsonObject = transDataToJson(cursor, startIndex, hasData - 1);
                    cursor.close();
                    callbackContext.success(jsonObject);
                } else {
                    callbackContext.error(NO_MORE_DATA_CODE);
                }
            } else {
                callbackContext.error(NO_MORE_DATA_CODE);
            }

        }
    }

    /**
     * This is synchronized because server pages from several callbacks may insert at once.
     */
    private synchronized void insertDataToDb(ICarMessageInfo.MesageInfo[] infoList, String userId) {
        try {
            // All rows of one server page are committed in one transaction. Any exception skips
            // setTransactionSuccessful, so none of that page's rows are kept.
            dataBase.beginTransaction();
            for (ICarMessageInfo.MesageInfo messageInfo : infoList) {
                ContentValues cv = new ContentValues();
                cv.put("id", messageInfo.id);
                cv.put("createdAt", messageInfo.createdAt);
                cv.put("updatedAt", messageInfo.updatedAt);
                cv.put("createdBy", messageInfo.createdBy);
                cv.put("updatedBy", messageInfo.updatedBy);
                cv.put("trackUserId", messageInfo.trackUserId);
                cv.put("stubId", messageInfo.stubId);
                cv.put("realReceiverId", messageInfo.realReceiverId);
                cv.put("actionType", messageInfo.actionType);
                cv.put("readStatus", messageInfo.readStatus);
                cv.put("infoStatus", messageInfo.infoStatus);
                cv.put("infoTypeFullPath", messageInfo.infoTypeFullPath);
                cv.put("infoTypeFullName", messageInfo.infoTypeFullName);
                cv.put("infoTypeImg", messageInfo.infoTypeImg);
                cv.put("infoTypeName", messageInfo.infoTypeName);
                cv.put("jumpParam", messageInfo.jumpParam);
                cv.put("infoTypeId", messageInfo.infoTypeId);
                cv.put("content", messageInfo.content);
                cv.put("senderId", messageInfo.senderId);
                cv.put("fromSystem", messageInfo.fromSystem);
                cv.put("senderName", messageInfo.senderName);
                cv.put("summary", messageInfo.summary);
                cv.put("title", messageInfo.title);
                cv.put("titleImg", messageInfo.titleImg);
                cv.put("delFlag", messageInfo.delFlag);
                // The insert replaces on conflict, so a message that clashes with a unique
                // constraint overwrites its row instead of failing. This matters because each
                // refresh starts at the newest cached createdAt, so that message can come back in
                // the next reply.
                SQLiteDatabaseInjector.insertWithOnConflict(dataBase, "message_center", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            dataBase.setTransactionSuccessful();
        } catch (Exception ex) {

        } finally {
            dataBase.endTransaction();
        }

        // This runs after the insert. It removes this user's rows created more than one calendar
        // month ago, including any just inserted.
        deletOutData(userId);
        // LRU缓存用户id
        list.remove(userId);
        list.addFirst(userId);

        // Once a sixth distinct user is added, every cached row of the least recently refreshed
        // user is deleted.
        if (list.size() > CACHE_USER_SIZE) {
            deletAllUserData(list.removeLast());
        }

    }

    private void deletAllUserData(String userId) {
        Cursor cursor = null;
        try {
            cursor = SQLiteDatabaseInjector.query(dataBase, "message_center", null, "trackUserId = ? ", new String[]{userId}, null, null, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    SQLiteDatabaseInjector.delete(dataBase, "message_center", "id = ? ", new String[]{id});
                }
            }
        } catch (Exception ex) {

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    private void deletOutData(String userId) {
        Cursor cursor = null;
        try {
            long outTime = getPreMonthTime();

            SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);
            String outDateString = formatter.format(outTime);

            // createdAt is compared as text. This orders by time only because TIME_FORMAT is
            // zero-padded from year down to second, e.g. "2023-01-05 09:00:00" < "2023-01-15
            // 08:00:00". Stored createdAt must use the same format.
            cursor = SQLiteDatabaseInjector.query(dataBase, "message_center", null, "trackUserId = ? and createdAt < ? ", new String[]{userId, outDateString}, null, null, "createdAt ASC");
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    SQLiteDatabaseInjector.delete(dataBase, "message_center", "id=?", new String[]{id});
                }
            }
        } catch (Exception ex) {

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

    }

    /**
     * Both indexes are inclusive cursor positions. When endIndex is below startIndex, the loop
     * never runs and the result is {"data": []}. delFlag is not copied into the output.
     */
    private JSONObject transDataToJson(Cursor cursor, int startIndex, int endIndex) {
        Map<String, Object> data = new HashMap<>();
        List<Map<String, Object>> dataList = new ArrayList<>();

        while (startIndex <= endIndex) {
            cursor.moveToPosition(startIndex);
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("id", cursor.getString(cursor.getColumnIndexOrThrow("id")));
            dataMap.put("createdAt", cursor.getString(cursor.getColumnIndexOrThrow("createdAt")));
            dataMap.put("updatedAt", cursor.getString(cursor.getColumnIndexOrThrow("updatedAt")));
            dataMap.put("createdBy", cursor.getString(cursor.getColumnIndexOrThrow("createdBy")));
            dataMap.put("updatedBy", cursor.getString(cursor.getColumnIndexOrThrow("updatedBy")));
            dataMap.put("trackUserId", cursor.getString(cursor.getColumnIndexOrThrow("trackUserId")));
            dataMap.put("stubId", cursor.getString(cursor.getColumnIndexOrThrow("stubId")));
            dataMap.put("realReceiverId", cursor.getString(cursor.getColumnIndexOrThrow("realReceiverId")));
            dataMap.put("actionType", cursor.getInt(cursor.getColumnIndexOrThrow("actionType")));
            dataMap.put("readStatus", cursor.getInt(cursor.getColumnIndexOrThrow("readStatus")));
            dataMap.put("infoStatus", cursor.getInt(cursor.getColumnIndexOrThrow("infoStatus")));
            dataMap.put("infoTypeFullPath", cursor.getString(cursor.getColumnIndexOrThrow("infoTypeFullPath")));
            dataMap.put("infoTypeFullName", cursor.getString(cursor.getColumnIndexOrThrow("infoTypeFullName")));
            dataMap.put("infoTypeImg", cursor.getString(cursor.getColumnIndexOrThrow("infoTypeImg")));
            dataMap.put("infoTypeName", cursor.getString(cursor.getColumnIndexOrThrow("infoTypeName")));
            dataMap.put("jumpParam", cursor.getString(cursor.getColumnIndexOrThrow("jumpParam")));
            dataMap.put("infoTypeId", cursor.getString(cursor.getColumnIndexOrThrow("infoTypeId")));
            dataMap.put("content", cursor.getString(cursor.getColumnIndexOrThrow("content")));
            dataMap.put("senderId", cursor.getString(cursor.getColumnIndexOrThrow("senderId")));
            dataMap.put("fromSystem", cursor.getString(cursor.getColumnIndexOrThrow("fromSystem")));
            dataMap.put("senderName", cursor.getString(cursor.getColumnIndexOrThrow("senderName")));
            dataMap.put("summary", cursor.getString(cursor.getColumnIndexOrThrow("summary")));
            dataMap.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
            dataMap.put("titleImg", cursor.getString(cursor.getColumnIndexOrThrow("titleImg")));

            dataList.add(dataMap);

            startIndex++;
        }

        data.put("data", dataList);

        return (JSONObject) JSONObject.wrap(data);
    }

    public synchronized void refreshCacheData(String token, String userId, String messageType, CallbackContext callbackContext) {
        try {
            Cursor cursor = SQLiteDatabaseInjector.query(dataBase, "message_center", null, "infoTypeFullPath LIKE ? and trackUserId = ? ", new String[]{messageType + "%", userId}, null, null, "createdAt DESC");

            // The fetch window ends now and starts at the later of one month ago and the newest
            // cached createdAt for this type. Repeated refreshes therefore only ask for newer
            // messages.
            long endTime = System.currentTimeMillis();
            long startTime = getPreMonthTime();

            SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);

            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();

                try {
                    // If the stored createdAt does not parse with TIME_FORMAT, the one-month start
                    // is kept.
                    long tempTime = formatter.parse(cursor.getString(cursor.getColumnIndexOrThrow("createdAt"))).getTime();
                    if (tempTime > startTime) {
                        startTime = tempTime;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cursor.close();

            // The request always starts at page 1; later pages are chained from the response
            // callback.
            refreshHttpData(token, userId, messageType, formatter.format(startTime), formatter.format(endTime), 1, callbackContext);
        } catch (Exception ex) {

        }

    }

    private void refreshHttpData(String token, String userId, final String messageType, final String startTime, final String endTime, int page, final CallbackContext callbackContext) {

        String url = ((IMUserApplication) MainActivity.instance().getApplication()).getBaseUrl() + UrlInfo.GET_PAGE_RECEIVE_INFO;

        OkHttpClient mOkHttpClient = new OkHttpClient();
        // messageType is sent as trunkFullPath and also used as a LIKE prefix against
        // infoTypeFullPath in the cache.
        FormBody.Builder builder =
                new FormBody.Builder().add("token", token)
                        .add("actionType", RECEIVE_ACTION_TYPE)
                        .add("trunkFullPath", messageType)
                        .add("startTime", startTime)
                        .add("endTime", endTime)
                        .add("page", page + "");

        FormBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Call call = Okhttp3Injector.newCall(mOkHttpClient, request);
        // OkHttp runs these callbacks on its own worker thread, not under this object's lock.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, or on any reply without new content, the first 15 cached
                // rows for the type are returned.
                RequestObject requestObject = new RequestObject(token, userId, messageType, 1, 15);
                requestDataFromCacheInternal(requestObject, callbackContext);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseString = response.body().string();
                    Gson gson = new Gson();
                    ICarMessageInfo msgInfo = gson.fromJson(responseString, ICarMessageInfo.class);
                    if (null != msgInfo && msgInfo.status_code == 0) {
                        if (null != msgInfo.data) {
                            if (null != msgInfo.data.content && msgInfo.data.content.length > 0) {
                                insertDataToDb(msgInfo.data.content, userId);
                                // This keeps requesting the next page with the same time window
                                // while the server reports more pages. Only after the last page
                                // does the caller get page 1 from the cache.
                                if (msgInfo.data.totalPages > page) {
                                    refreshHttpData(token, userId, messageType, startTime, endTime, page + 1, callbackContext);
                                } else {
                                    RequestObject requestObject = new RequestObject(token, userId, messageType, 1, 15);
                                    requestDataFromCacheInternal(requestObject, callbackContext);
                                }
                            } else {
                                RequestObject requestObject = new RequestObject(token, userId, messageType, 1, 15);
                                requestDataFromCacheInternal(requestObject, callbackContext);
                            }
                        } else {
                            RequestObject requestObject = new RequestObject(token, userId, messageType, 1, 15);
                            requestDataFromCacheInternal(requestObject, callbackContext);
                        }
                    } else {
                        RequestObject requestObject = new RequestObject(token, userId, messageType, 1, 15);
                        requestDataFromCacheInternal(requestObject, callbackContext);
                    }
                } catch (Exception ex) {
                    // REQUEST_ERROR is sent only when reading or handling the reply throws.
                    callbackContext.error(REQUEST_ERROR);
                }
            }
        });
    }


    /**
     * Ids are comma separated, and each is deleted on its own. Unknown or repeated ids delete
     * nothing and still succeed. Null or empty input is reported as an error.
     */
    public synchronized void deleteMessage(String idsStrings, CallbackContext callbackContext) {
        try {
            if (!TextUtils.isEmpty(idsStrings)) {
                String[] ids = idsStrings.split(MULTY_MESSAGE_SIGN);
                for (String id : ids) {
                    SQLiteDatabaseInjector.delete(dataBase, "message_center", "id=?", new String[]{id});
                }
                callbackContext.success();
            } else {
                callbackContext.error("请输入正确的id");
            }
        } catch (SQLException ex) {
            callbackContext.error("删除失败");
        }
    }

    /**
     * Ids are comma separated. Each row gets readStatus 1, the value queries treat as
     * MESSAGE_STATUS_READ. Unknown ids update nothing, and the call still succeeds.
     */
    public synchronized void markAsRead(String idsStrings, CallbackContext callbackContext) {
        try {
            if (!TextUtils.isEmpty(idsStrings)) {
                String[] ids = idsStrings.split(MULTY_MESSAGE_SIGN);
                for (String id : ids) {
                    ContentValues cv = new ContentValues();
                    cv.put("readStatus", HAS_UNREAD_MESSAGE);
                    SQLiteDatabaseInjector.update(dataBase, "message_center", cv, "id =? ", new String[]{id});
                }
                callbackContext.success();
            } else {
                callbackContext.error("请传入正确的id");
            }
        } catch (SQLException ex) {
            callbackContext.error("更新失败");
        }
    }

    private void getLatestMessageInternal(String token, String userId, boolean needRefresh, CallbackContext callbackContext) {
        if (needRefresh) {
            refreshAllCacheData(token, userId, callbackContext);
        } else {
            buildLatestMessage(userId, callbackContext);
        }
    }

    /**
     * The type list is loaded from the server first when it is empty. If that load fails, the
     * answer is built from whatever list is left, which may give an empty data array.
     */
    public synchronized void getLatestMessage(String token, String userId, boolean needRefresh, CallbackContext callbackContext) {
        if (mMessageTypeinfoList.size() > 0) {
            getLatestMessageInternal(token, userId, needRefresh, callbackContext);
        } else {
            requestMessageTypeTrunks(token, userId, needRefresh, callbackContext);
        }
    }

    private void requestMessageTypeTrunks(final String token, final String userId, final boolean needRefresh, final CallbackContext callbackContext) {
        String url = ((IMUserApplication) MainActivity.instance().getApplication()).getBaseUrl() + UrlInfo.GET_INFO_TYPE_TRUNKS;

        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody.Builder builder =
                new FormBody.Builder().add("token", token)
                        .add("actionType", RECEIVE_ACTION_TYPE);

        FormBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Call call = Okhttp3Injector.newCall(mOkHttpClient, request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Even on a network failure, the caller still gets an answer from local data.
                getLatestMessageInternal(token, userId, needRefresh, callbackContext);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                try {
                    JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(responseString, "cn/com/alnevex/manager/MessageCenterManager$2", "onResponse");
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    addToMessageTypeList(jsonArray);
                } catch (Exception ex) {

                } finally {
                    // Runs whether or not the reply parsed, so the callback is always answered.
                    getLatestMessageInternal(token, userId, needRefresh, callbackContext);
                }
            }
        });
    }

    private JSONObject buildMessageTypeTrunks() {
        Map<String, Object> data = new HashMap<>();
        List<Map<String, Object>> dataList = new ArrayList<>();

        for (MessageTypeInfo messageTypeInfo : mMessageTypeinfoList) {
            Map<String, Object> messageTypeMap = new HashMap<>();
            messageTypeMap.put("receiverInformation", messageTypeInfo.receiverInformation);
            messageTypeMap.put("fullCode", messageTypeInfo.fullCode);
            messageTypeMap.put("nodeName", messageTypeInfo.nodeName);
            messageTypeMap.put("fullName", messageTypeInfo.fullName);
            messageTypeMap.put("infoTypeImg", messageTypeInfo.infoTypeImg);
            messageTypeMap.put("nodeCode", messageTypeInfo.nodeCode);

            dataList.add(messageTypeMap);
        }

        data.put("data", dataList);

        return (JSONObject) JSONObject.wrap(data);
    }

    private synchronized void addToMessageTypeList(JSONArray jsonArray) throws JSONException {
        // The list is cleared before the array is read. A null array therefore leaves the type
        // list empty.
        mMessageTypeinfoList.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            MessageTypeInfo messageTypeInfo = new MessageTypeInfo();
            messageTypeInfo.receiverInformation = jsonObject.optString("receiverInformation");
            messageTypeInfo.fullCode = jsonObject.optString("fullCode");
            messageTypeInfo.nodeName = jsonObject.optString("nodeName");
            messageTypeInfo.fullName = jsonObject.optString("fullName");
            messageTypeInfo.infoTypeImg = jsonObject.optString("infoTypeImg");
            messageTypeInfo.nodeCode = jsonObject.optString("nodeCode");

            // Duplicates are skipped as judged by MessageTypeInfo.equals.
            if (!mMessageTypeinfoList.contains(messageTypeInfo)) {
                mMessageTypeinfoList.add(messageTypeInfo);
            }
        }

    }

    private synchronized void buildLatestMessage(String userId, CallbackContext callbackContext) {
        Map<String, Object> data = new HashMap<>();
        List<Map<String, Object>> dataList = new ArrayList<>();

        for (MessageTypeInfo messageTypeInfo : mMessageTypeinfoList) {

            //如果本地没有对应type的数据，就过滤掉这个type
            ICarMessageInfo.MesageInfo messageInfo = queryLatestMesage(messageTypeInfo, userId);
            // Types with no cached message for this user are left out of the result entirely. This
            // means the later null branches only add "hasUnReadMessage" and "messageInfo" for
            // found messages.
            if (null == messageInfo) {
                continue;
            }

            Map<String, Object> messageTypeMap = new HashMap<>();
            messageTypeMap.put("receiverInformation", messageTypeInfo.receiverInformation);
            messageTypeMap.put("fullCode", messageTypeInfo.fullCode);
            messageTypeMap.put("nodeName", messageTypeInfo.nodeName);
            messageTypeMap.put("fullName", messageTypeInfo.fullName);
            messageTypeMap.put("infoTypeImg", messageTypeInfo.infoTypeImg);
            messageTypeMap.put("nodeCode", messageTypeInfo.nodeCode);

            if (null != messageInfo) {
                if (messageInfo.readStatus == 0) {
                    messageTypeMap.put("hasUnReadMessage", HAS_UNREAD_MESSAGE);
                } else {
                    messageTypeMap.put("hasUnReadMessage", NO_UNREAD_MESSAGE);
                }
            } else {
                messageTypeMap.put("hasUnReadMessage", NO_UNREAD_MESSAGE);
            }

            if (null != messageInfo) {
                Map<String, Object> messageInfoMap = new HashMap<>();

                messageInfoMap.put("id", messageInfo.id);
                messageInfoMap.put("createdAt", messageInfo.createdAt);
                messageInfoMap.put("updatedAt", messageInfo.updatedAt);
                messageInfoMap.put("createdBy", messageInfo.createdBy);
                messageInfoMap.put("updatedBy", messageInfo.updatedBy);
                messageInfoMap.put("trackUserId", messageInfo.trackUserId);
                messageInfoMap.put("stubId", messageInfo.stubId);
                messageInfoMap.put("realReceiverId", messageInfo.realReceiverId);
                messageInfoMap.put("actionType", messageInfo.actionType);
                messageInfoMap.put("readStatus", messageInfo.readStatus);
                messageInfoMap.put("infoStatus", messageInfo.infoStatus);
                messageInfoMap.put("infoTypeFullPath", messageInfo.infoTypeFullPath);
                messageInfoMap.put("infoTypeFullName", messageInfo.infoTypeFullName);
                messageInfoMap.put("infoTypeImg", messageInfo.infoTypeImg);
                messageInfoMap.put("infoTypeName", messageInfo.infoTypeName);
                messageInfoMap.put("jumpParam", messageInfo.jumpParam);
                messageInfoMap.put("infoTypeId", messageInfo.infoTypeId);
                messageInfoMap.put("content", messageInfo.content);
                messageInfoMap.put("senderId", messageInfo.senderId);
                messageInfoMap.put("fromSystem", messageInfo.fromSystem);
                messageInfoMap.put("senderName", messageInfo.senderName);
                messageInfoMap.put("summary", messageInfo.summary);
                messageInfoMap.put("title", messageInfo.title);
                messageInfoMap.put("titleImg", messageInfo.titleImg);

                messageTypeMap.put("messageInfo", messageInfoMap);
            } else {
                messageTypeMap.put("messageInfo", "");
            }

            dataList.add(messageTypeMap);
        }

        data.put("data", dataList);

        JSONObject finalObject = (JSONObject) JSONObject.wrap(data);

        if (null != callbackContext) {
            callbackContext.success(finalObject);
        }
    }

    private ICarMessageInfo.MesageInfo queryLatestMesage(MessageTypeInfo messageTypeInfo, String userId) {
        ICarMessageInfo.MesageInfo messageInfo = null;
        // Prefers the newest unread message of the type and falls back to the newest read one. So
        // hasUnReadMessage is 1 whenever the type has any unread message for this user.
        Cursor cursor = SQLiteDatabaseInjector.query(dataBase,
                "message_center", null,
                "trackUserId = ? and infoTypeFullPath LIKE ? and readStatus = ? ",
                new String[]{userId, messageTypeInfo.fullCode + "%", MESSAGE_STATUS_NOT_READ}, null, null, "createdAt DESC");
        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();

            messageInfo = buildMessageFromCursor(cursor);
            cursor.close();
        } else {
            cursor = SQLiteDatabaseInjector.query(dataBase,
                    "message_center", null,
                    "trackUserId = ? and infoTypeFullPath LIKE ? and readStatus = ? ",
                    new String[]{userId, messageTypeInfo.fullCode + "%", MESSAGE_STATUS_READ}, null, null, "createdAt DESC");
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();

                messageInfo = buildMessageFromCursor(cursor);
                cursor.close();
            }
        }
        return messageInfo;
    }

    private ICarMessageInfo.MesageInfo buildMessageFromCursor(Cursor cursor) {
        ICarMessageInfo.MesageInfo messageInfo = new ICarMessageInfo.MesageInfo();
        messageInfo.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        messageInfo.createdAt = cursor.getString(cursor.getColumnIndexOrThrow("createdAt"));
        // Column names must match the ones written in insertDataToDb. getColumnIndexOrThrow fails
        // on any missing column.
        messageInfo.updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updatedAt"));
        messageInfo.createdBy = cursor.getString(cursor.getColumnIndexOrThrow("createdBy"));
        messageInfo.updatedBy = cursor.getString(cursor.getColumnIndexOrThrow("updatedBy"));
        messageInfo.trackUserId = cursor.getString(cursor.getColumnIndexOrThrow("trackUserId"));
        messageInfo.stubId = cursor.getString(cursor.getColumnIndexOrThrow("stubId"));
        messageInfo.realReceiverId = cursor.getString(cursor.getColumnIndexOrThrow("realReceiverId"));
        messageInfo.actionType = cursor.getInt(cursor.getColumnIndexOrThrow("actionType"));
        messageInfo.readStatus = cursor.getInt(cursor.getColumnIndexOrThrow("readStatus"));
        messageInfo.infoStatus = cursor.getInt(cursor.getColumnIndexOrThrow("infoStatus"));
        messageInfo.infoTypeFullPath = cursor.getString(cursor.getColumnIndexOrThrow("infoTypeFullPath"));
        messageInfo.infoTypeFullName = cursor.getString(cursor.getColumnIndexOrThrow("infoTypeFullName"));
        messageInfo.infoTypeImg = cursor.getString(cursor.getColumnIndexOrThrow("infoTypeImg"));
        messageInfo.infoTypeName = cursor.getString(cursor.getColumnIndexOrThrow("infoTypeName"));
        messageInfo.jumpParam = cursor.getString(cursor.getColumnIndexOrThrow("jumpParam"));
        messageInfo.infoTypeId = cursor.getString(cursor.getColumnIndexOrThrow("infoTypeId"));
        messageInfo.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        messageInfo.senderId = cursor.getString(cursor.getColumnIndexOrThrow("senderId"));
        messageInfo.fromSystem = cursor.getString(cursor.getColumnIndexOrThrow("fromSystem"));
        messageInfo.senderName = cursor.getString(cursor.getColumnIndexOrThrow("senderName"));
        messageInfo.summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        messageInfo.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        messageInfo.titleImg = cursor.getString(cursor.getColumnIndexOrThrow("titleImg"));
        messageInfo.delFlag = cursor.getString(cursor.getColumnIndexOrThrow("delFlag"));
        return messageInfo;
    }

    private void refreshAllCacheData(String token, String userId, CallbackContext callbackContext) {
        try {
            // Unlike refreshCacheData, the start time comes from the newest cached message of any
            // type. The server request carries no type filter.
            Cursor cursor = SQLiteDatabaseInjector.query(dataBase, "message_center", null, "trackUserId = ? ", new String[]{userId}, null, null, "createdAt DESC");

            long endTime = System.currentTimeMillis();
            long startTime = getPreMonthTime();

            SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);

            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();

                try {
                    long tempTime = formatter.parse(cursor.getString(cursor.getColumnIndexOrThrow("createdAt"))).getTime();
                    if (tempTime > startTime) {
                        startTime = tempTime;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cursor.close();

            // The reply is built by buildLatestMessage once paging ends or fails, not from
            // requestDataFromCacheInternal.
            refreshAllHttpData(token, userId, formatter.format(startTime), formatter.format(endTime), 1, callbackContext);

        } catch (Exception ex) {

        }

    }

    private void refreshAllHttpData(String token, String userId, String startTime, final String endTime, int page, final CallbackContext callbackContext) {

        String url = ((IMUserApplication) MainActivity.instance().getApplication()).getBaseUrl() + UrlInfo.GET_PAGE_RECEIVE_INFO;

        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody.Builder builder =
                new FormBody.Builder().add("token", token)
                        .add("actionType", RECEIVE_ACTION_TYPE)
                        .add("startTime", startTime)
                        .add("endTime", endTime + "")
                        .add("page", page + "");

        FormBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Call call = Okhttp3Injector.newCall(mOkHttpClient, request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, the latest message per type is answered from the cache.
                buildLatestMessage(userId, callbackContext);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean nextPage = false;
                try {
                    String responseString = response.body().string();
                    Gson gson = new Gson();
                    ICarMessageInfo msgInfo = gson.fromJson(responseString, ICarMessageInfo.class);
                    if (null != msgInfo && msgInfo.status_code == 0) {
                        if (null != msgInfo.data) {
                            if (null != msgInfo.data.content && msgInfo.data.content.length > 0) {
                                insertDataToDb(msgInfo.data.content, userId);
                                if (msgInfo.data.totalPages > page) {
                                    nextPage = true;
                                    refreshAllHttpData(token, userId, startTime, endTime, page + 1, callbackContext);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {

                } finally {
                    // Runs after every response but one that chains a later page, so the caller
                    // gets the cached state once, even when the reply cannot be read.
                    if (!nextPage) {
                        buildLatestMessage(userId, callbackContext);
                    }
                }
            }
        });
    }

    // 用户登陆
    public synchronized void userLogin(String token, String userId) {
        // Switching to a different user drops the type list so the next user's types are reloaded.
        // The first login always counts as a switch, because mCurrentUserId starts as "".
        if (!mCurrentUserId.equals(userId)) {
            mCurrentUserId = userId;
            mMessageTypeinfoList.clear();
        }

        preMessageTypeTrunks(token, userId);
    }

    private void preMessageTypeTrunks(final String token, final String userId) {
        String url = ((IMUserApplication) MainActivity.instance().getApplication()).getBaseUrl() + UrlInfo.GET_INFO_TYPE_TRUNKS;

        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody.Builder builder =
                new FormBody.Builder().add("token", token)
                        .add("actionType", RECEIVE_ACTION_TYPE);

        FormBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Call call = Okhttp3Injector.newCall(mOkHttpClient, request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                try {
                    JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(responseString, "cn/com/alnevex/manager/MessageCenterManager$4", "onResponse");
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    // Only a non-empty array replaces the type list, so an empty or missing "data"
                    // keeps the previous types.
                    if (null != jsonArray && jsonArray.length() > 0) {
                        addToMessageTypeList(jsonArray);
                    }
                } catch (Exception ex) {

                } finally {
                    // After the type list is handled, cached messages are topped up and the web
                    // page gets the unread count.
                    preRequestOrRefreshData(token, userId);
                }
            }
        });
    }

    /**
     * This uses the same window rule as refreshAllCacheData: from the later of one month ago and
     * the newest cached createdAt, up to now.
     */
    private void preRequestOrRefreshData(String token, String userId) {
        Cursor cursor = SQLiteDatabaseInjector.query(dataBase, "message_center", null, "trackUserId = ? ", new String[]{userId}, null, null, "createdAt DESC");

        long endTime = System.currentTimeMillis();
        long startTime = getPreMonthTime();

        SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);

        if (null != cursor && cursor.getCount() > 0) {
            cursor.moveToFirst();

            try {
                long tempTime = formatter.parse(cursor.getString(cursor.getColumnIndexOrThrow("createdAt"))).getTime();
                if (tempTime > startTime) {
                    startTime = tempTime;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cursor.close();

        preHttpRefreshData(token, userId, formatter.format(startTime), formatter.format(endTime), 1);
    }

    private void preHttpRefreshData(String token, String userId, String startTime, final String endTime, int page) {

        String url = ((IMUserApplication) MainActivity.instance().getApplication()).getBaseUrl() + UrlInfo.GET_PAGE_RECEIVE_INFO;

        OkHttpClient mOkHttpClient = new OkHttpClient();
        FormBody.Builder builder =
                new FormBody.Builder().add("token", token)
                        .add("actionType", RECEIVE_ACTION_TYPE)
                        .add("startTime", startTime)
                        .add("endTime", endTime + "")
                        .add("page", page + "");

        FormBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Call call = Okhttp3Injector.newCall(mOkHttpClient, request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, the page is told 0 unread messages.
                MainActivity.instance().execScript("javascript:notifyUnReadMessage('" + 0 + "')");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String responseString = response.body().string();
                    Gson gson = new Gson();
                    ICarMessageInfo msgInfo = gson.fromJson(responseString, ICarMessageInfo.class);
                    if (null != msgInfo && msgInfo.status_code == 0) {
                        if (null != msgInfo.data) {
                            if (null != msgInfo.data.content && msgInfo.data.content.length > 0) {
                                insertDataToDb(msgInfo.data.content, userId);
                                // The unread count is sent only after the last page. An error
                                // status, a missing data object or an empty page sends no
                                // notification.
                                if (msgInfo.data.totalPages > page) {
                                    preHttpRefreshData(token, userId, startTime, endTime, page + 1);
                                } else {
                                    // The count covers all types for this user, read from the
                                    // cache after all pages are inserted.
                                    int unReadCount = queryUnReadMessage(userId);
                                    MainActivity.instance().execScript("javascript:notifyUnReadMessage('" + unReadCount + "')");
                                }
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }
        });
    }

    private int queryUnReadMessage(String userId) {
        // Counts every cached row of the user with readStatus 0, across all message types.
        Cursor cursor = SQLiteDatabaseInjector.query(dataBase, "message_center", null, "trackUserId = ? and readStatus = ?", new String[]{userId, MESSAGE_STATUS_NOT_READ}, null, null, "createdAt DESC");
        if (null != cursor) {
            int unReadCount = cursor.getCount();
            cursor.close();
            return unReadCount;
        } else {
            return 0;
        }
    }

    /**
     * Reads only the local cache and makes no server request.
     */
    public void getUnReadMessage(String userId, CallbackContext callbackContext) {
        int unReadCount = queryUnReadMessage(userId);
        callbackContext.success(unReadCount);
    }


    /**
     * This holds the arguments of one cache page request. pageIndex starts at 1.
     */
    private static class RequestObject {
        String token;
        String userId;
        String messageType;
        int pageIndex;
        int pageNum;

        public RequestObject(String token, String userId, String messageType, int pageIndex, int pageNum) {
            this.token = token;
            this.userId = userId;
            this.messageType = messageType;
            this.pageIndex = pageIndex;
            this.pageNum = pageNum;
        }
    }
}
