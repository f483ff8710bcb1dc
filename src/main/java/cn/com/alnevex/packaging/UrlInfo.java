/*
 * Holds the relative request paths the client calls on its servers as public static strings, with
 * no methods and no other state. Paths beginning with /api, /appserver and /filecloud sit side by
 * side, so each constant already carries its whole path prefix and callers only read it.
 */
package cn.com.alnevex.packaging;

/**
 * Twenty of the fields are public static but not final, so any code may reassign one at run time
 * and every later reader sees the new path. The eight marked final, namely the PIN verify-code,
 * app-resource, message, file and push-tag paths, cannot change.
 */
public class UrlInfo {
	// 检测验证码
	public static String CheckAuthCodeUrl = "/api/sms/checkAuthcode";
	// 发送手机验证码
	public static String SendAuthCodeUrl = "/api/sms/sendAuthcode";
	// 注册
	public static String RegistUrl = "/api/user/create";
	// 登陆
	public static String LoginUrl = "/api/user/sercretLogin";
	/**
	 * Second login path kept beside LoginUrl with a different last segment; nothing in this class
	 * chooses between them, so each caller decides which one to request.
	 */
	public static String LoginUrl2 = "/api/user/sercretLoginSolid";
	// 绑定
	public static String AddDeviceUrl = "/api/device/addDevice";
	// 解绑
	public static String UnbindUrl = "/api/device/unbind"; 
	// 登出
	public static String LogoutUrl = "/api/user/logout";
	// 验证密码
	public static String ValidatePasswordUrl = "/api/user/validatePassword";

	// 更新密码
	public static String UpdatePasswordUrl = "/appserver/api/user/updatePasswordBytokenSecret";
	// 更换手机号码
	public static String UpdatePhoneUrl = "/appserver/api/user/updatePhone";
	// 找回密码
	public static String FindPasswordUrl = "/api/user/findPassword";
	// 创建车辆远控权限
	public static String CarCreateUrl = "/api/car/create";
	// 确认找回pin码
	public static String ConfirmFindPinUrl = "/appserver/api/car/confirmFindPin";
	// 获取任务ID
	public static String CarControlUrl = "/api/car/secretControl";
	// 查询车辆控制状态
	public static String GetControlStatusUrl = "/api/car/getControlStatus";
	// 获取车辆监控信息
	public static String GetCarControlInfoUrl = "/api/car/getControlInfo";
	// 根据任务ID获取车辆监控信息
	public static String TaskIdUrl = "/api/car/getControlInfoByTaskId";
	// 解绑用户和车辆
	public static  String UnbindCarUrl = "/appserver/api/user/unbindCar";

    /**
     * 通过pin码验证码控制车辆
     */
    public static final String SECRET_PIN_VERIFY_CONTROL = "/api/car/secretControlByPinVerifyCode";
    /**
     * 创建pin码验证码
     */
    public static final String CREATE_PIN_VERIFY_CODE = "/api/car/createPinVerifyCode";
    /**
     * 设置pin码
     */
    public static String SetPinUrl = "/appserver/api/car/setPinSecretNew";

    /**
     * 获取欢迎页
     */
    public static final String GET_WELCOM_PAGE = "/appserver/api/appResource/getAppWelcomePage";
    /**
     * 获取消息
     */
    public static final String GET_PAGE_RECEIVE_INFO = "/appserver/api/information/pageReceiverInfoByTime";
    /**
     * 点击上报
     */
    public static final String RECORD_APP_IMG_LOG = "/appserver/api/appResource/recordAppWelcomeLog";
    /**
     * 文件下载
     */
    public static final String GET_FILE_FROM_CLOUD = "/filecloud/filedown/down?";
    /**
     * 获取消息树
     */
    public static final String GET_INFO_TYPE_TRUNKS = "/appserver/api/information/getInfoTypeDetails";
    /**
     * get jpush tags
     */
    public static final String GET_JPUSH_TAGS = "/appserver/api/car/getJpushTags";
}
