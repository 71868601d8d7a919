/*
 * Collects the server endpoint paths as string constants, each relative and starting with a slash,
 * with a short Chinese note naming the action it serves.
 */
package com.braneza.ysdr.protocol;

public class ApiInterface {


	/**
	 * Sign-in, sign-up, third-party oauth and password reset each have their own path under
	 * /user/.
	 */
	public static final String USER_SIGNIN = "/user/signin";    //用户登陆

	public static final String USER_SIGNUP = "/user/signup";    //用户注册

	public static final String USER_VERIFYCODE = "/user/verifycode";    //获取短信验证码

	/**
	 * Segments are case-sensitive strings used exactly as written. Some use camelCase, such as
	 * findPassword and topicList, while others are all lowercase, such as verifycode and
	 * checkversion, so copy the spelling exactly.
	 */
	public static final String USER_FINDPASSWORD = "/user/findPassword";    //重置密码

	public static final String CHALLENGE_LIST = "/challenge/list";    //获取课程列表

	public static final String USER_INFO = "/user/info";    //用户信息

	public static final String MESSAGE_LIST = "/message/list";    //查看消息

	/**
	 * Third-party sign-in has a path separate from /user/signin.
	 */
	public static final String USER_OAUTH = "/user/oauth";    //第三方登录

	public static final String USER_BINDMOBILEPHONE = "/user/bindMobilePhone";    //绑定手机

	public static final String PUSH_UPDATE = "/push/update";    //更新推送消息

	public static final String MESSAGE_UNREAD = "/message/unread";    //获取收到未读消息数

	public static final String CHALLENGE_TOPICLIST = "/challenge/topicList";    //获取课程下的题目列表

	/**
	 * The ranking paths share the /ranking/ prefix and differ only in the last segment: score,
	 * friend, challenge and fastestSpeed.
	 */
	public static final String RANKING_SCORE = "/ranking/score";    //积分排行榜排行信息

	public static final String USER_SCORE = "/user/score";    //用户积分

	public static final String RANKING_FRIEND = "/ranking/friend";    //获取好友排行榜信息

	public static final String RANKING_CHALLENGE = "/ranking/challenge";    //获取闯关排行榜信息

	public static final String RANKING_FASTESTSPEED = "/ranking/fastestSpeed";    //获取极速排行榜信息

	public static final String CHALLENGE_TOPICDETAIL = "/challenge/topicDetail";    //获取题目详情

	public static final String USER_ASSOCIATEDADDRESS = "/user/associatedAddress";    //是否有关联地址本数据

	/**
	 * Obtained and not-obtained achievements are two separate paths rather than one path with a
	 * filter.
	 */
	public static final String USER_OBTAINEDACHIEVEMENT = "/user/obtainedAchievement";    //获取已经获得的成就

	public static final String USER_NOTOBTAINEDACHIEVEMENT = "/user/notObtainedAchievement";    //获取没有获得的成就

	public static final String USER_FRIENDDETAIL = "/user/friendDetail";    //获取好友信息

	public static final String CHALLENGE_SHARE = "/challenge/share";    //闯关分享

	public static final String USER_FEEDBACK = "/user/feedback";    //意见反馈

	public static final String VERSION_CHECKVERSION = "/version/checkversion";    //版本检测

	public static final String CHALLENGE_SUBMIT = "/challenge/submit";    //主观题提交

	public static final String USER_CHANGEAVATAR = "/user/changeAvatar";    //修改头像

	public static final String USER_CHANGENICKNAME = "/user/changeNickname";    //修改昵称

}
