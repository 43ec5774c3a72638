package com.wellevan.wellevan;

public final class ActionConstants {

    public static final class MsgAction {
        /**
         * Action name kept in the com.wellevan namespace.
         */
        public static final String SEND_MSG = "com.wellevan.SEND_MSG";
    }

}
