/*
 * Error domain name and integer error codes 0 through 5 for login, identify, connect, join,
 * leave-chat and end-chat failures.
 */
package com.dalveria.PureChat.api;

public class Errors {
	public static final String PureChatErrorDomain = "PureChatErrorDomain";
	public static final int PC_ERR_LOGIN_INVALID = 0;
	public static final int PC_ERR_IDENTIFY_FAIL = 1;
	public static final int PC_ERR_CONNECT_FAIL = 2;
	public static final int PC_ERR_JOIN_FAIL = 3;
	public static final int PC_ERR_LEAVE_CHAT_FAIL = 4;
	public static final int PC_ERR_END_CHAT_FAIL = 5;
}
