package com.oq.solution.keygen.Utility;

/**
 * Server addresses and shared keys. Every address is built at run time from one setting, the JVM
 * system property "keygen.server" (the backend's root URL, ending in "/"); the FCM send address
 * comes from "keygen.fcm".
 */
public class CommonUtils {

    public static final String SERVER = System.getProperty("keygen.server", "http://203.0.113.10/");
    public static final String FCM_URL = System.getProperty("keygen.fcm", "https://fcm.googleapis.com/fcm/send");

    public static final String BASE_URL = SERVER + "api/";
    // Upload base: the multipart (post2) calls go here
    public static final String BASE_URL_2 = SERVER + "upload/";
    public static final String LIVE_BASE_URL = SERVER + "live/";
    // Advert slot images (adv_img names)
    public static final String LIVE_URL = SERVER + "assets/retailer/advertise/";
    // Customer pictures and signatures (profile_pic / signature names)
    public static final String IMAGE_PATH = SERVER + "assets/customer/";
    public static final String QR_IMAGE_PATH = SERVER + "assets/user/retailer_qrcode_oq/";
    public static final String ADVERTISE_OQ_PATH = SERVER + "assets/retailer/advertise_oq/";

    public static final String LOGIN = BASE_URL + "retailer_login";
    public static final String CODE_HISTORY = BASE_URL + "code_history";
    public static final String EMI_DUE_ALERT = BASE_URL + "emi_due_alert";
    public static final String CHECK_UPDATE = BASE_URL + "check_app_update";

    public static final String FinanceURL = BASE_URL + "retailer_finance_userlist";
    public static final String GetDetails = BASE_URL + "get_customer_details";
    public static final String NonFinanceDetail = BASE_URL + "finance_customer_detail";
    public static final String FinanceButton = BASE_URL + "finance_activate";
    public static final String Lock_unlock_mobile = BASE_URL + "Lock_unlock_mobile";
    public static final String Remove_from_fianacelist = BASE_URL + "remove_from_financelist";
    public static final String Uninstall_fl_new = BASE_URL + "uninstall_fl_new";
    public static final String activate = BASE_URL + "activate";
    public static final String app_lock = BASE_URL + "app_lock";
    public static final String emiDueList = BASE_URL + "emi_due_list";
    public static final String get_device_status = BASE_URL + "get_device_status";
    public static final String getsimDetails = BASE_URL + "get_sim_details";
    public static final String Get_Location = BASE_URL + "get_location";
    public static final String retailer_finance_userlist_notify = BASE_URL + "retailer_finance_userlist_notify";
    public static final String update_customer_details = BASE_URL_2 + "update_customer_details";
    public static final String update_customer_pic = BASE_URL + "update_customer_pic";
    public static final String update_customer_remark = BASE_URL + "update_customer_remark";
    public static final String upload_oq_advertise = BASE_URL_2 + "upload_oq_advertise";

    // FileProvider authority; the manifest's provider uses the same value
    public static final String fileprovider = "com.oq.solution.keygen.fileprovider";
    // Preferences key of the app lock password (MPIN)
    public static final String APP_PASSWORD = "APP_PASSWORD";
}
