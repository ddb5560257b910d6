/*
 * Groups integer codes by kind in nested classes; codes are distinct inside one group, but 1 and 2
 * recur in every group, so a value only has meaning next to its group.
 */
package com.solvimex.cwdb.global;

public class GlobalType {

    public static class OperationType {
        public static final int CREATE = 1;
        public static final int EDIT = 2;
    }

    public static class CommType {
        public static final int PHONE = 1;
        public static final int EMAIL = 2;
    }

    public static class ExternalSignInType {
        public static final int GOOGLE = 1;
        public static final int FACEBOOK = 2;
        public static final int WECHAT = 3;
    }

    public static class SendType {
        public static final int NO_EXISTING_REQUIRED = 1;
        public static final int EXISTING_REQUIRED = 2;
    }
}
