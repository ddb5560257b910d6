/*
 * Named integer result codes. 1000 to 1011 form the system group, and the 200xx range covers
 * phone, email, verification-code, password and account states.
 */
package com.solvimex.cwdb.network;

public class ResultCode {
    //**** 系统预定结果代码 ****//
    public static final int SUCCESS_CODE = 1000;
    /**
     * Generic failure, set apart from the 200xx account cases.
     */
    public static final int UNEXPECTED_ERROR_OCCURS = 1001;
    /**
     * Marks a request that needs a signed-in user.
     */
    public static final int PLEASE_LOGIN_BY_FIRST = 1011;

    //==================== 用户与登录 ================//
    //* 手机已被占用
    public static final int PHONE_IS_IN_USE_BY_ANOTHER = 20001;
    //* 手机不存在
    public static final int PHONE_NOT_EXISTS = 20002;
    //* 邮箱已被占用
    public static final int EMAIL_IS_IN_USE_BY_ANOTHER = 20003;
    //* 邮箱不存在
    public static final int EMAIL_NOT_EXISTS = 20004;
    //* 验证码错误
    public static final int VERIFICATION_CODE_WRONG = 20005;
    //* 账号不存在
    public static final int ACCOUNT_NOT_EXISTS = 20006;
    //* 密码错误
    public static final int PASSWORD_NOT_CORRECT = 20007;
    //* 账号被禁用
    public static final int ACCOUNT_IS_DISABLE = 20008;
}
