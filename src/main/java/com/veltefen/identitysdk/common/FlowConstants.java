/*
 * Holds shared, mutable static values that the SDK flows read and write: server result codes
 * compared against replies, error types that select log messages, and values such as the
 * transaction code and PDF data that are assigned at run time.
 */
package com.veltefen.identitysdk.common;

public class FlowConstants {
    /**
     * Compared with a reply's result_detail in signDocument and authorize to decide whether the
     * face images and similarity are decoded.
     */
    public static String CODE_FACE_COMPARE_OK = "0399008";
    public static String BLUETOOTH_START_EVENT = "nfc_bluetooth_start";
    public static boolean ENABLE_FLAG = true;
    public static String PARAMS_KEY = "params";

    public static String CODE_AUTHEN_INIT = "0201001";
    public static String CODE_RESULT_SUCCESS = "0600000";

    public static String CODE_SIGN_STEP_1 = "0600001";
    public static String CODE_SIGN_STEP_2 = "0600002";
    public static String CODE_SIGN_STEP_3 = "0600003";
    public static String CODE_SIGN_STEP_4 = "0600013";

    public static String CODE_AUTHORIZE_STEP_1 = "0600009";
    public static String CODE_AUTHORIZE_STEP_2 = "0600010";
    public static String CODE_AUTHORIZE_STEP_3 = "0600011";
    public static String CODE_AUTHORIZE_STEP_4 = "0800001";

    public static String CODE_CHECKIN_STEP_1 = "0600014";
    public static String CODE_CHECKIN_STEP_2 = "0600015";

    public static String CODE_NOT_SUPPORTED = "9906105";

    //流程ID
    public static String TRANSACTION_CODE;
    public static String PENDING_CODE;

    //加密密钥
    public static String MOBILE_ENCRYPT_KEY;
    /**
     * Null until assigned; signDocument copies these into every sign request.
     */
    public static String PDF_FIRST;
    public static String PDF_SECOND;
    public static String SERIAL_NUMBER;

    //错误类型
    public static String ERROR_ID_CARD_READ = "0";
    /**
     * uploadErrorLog chooses its message and error code by which of these types it is given.
     */
    public static String ERROR_AUTHEN_FACE = "1";
    public static String ERROR_SIGN_FACE = "2";
    public static String ERROR_AUTHORIZE_FACE = "3";
    public static String ERROR_CHECKIN_FACE = "4";
    public static String ERROR_BLUETOOTH_READER = "5";
}
