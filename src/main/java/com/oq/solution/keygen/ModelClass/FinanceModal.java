/*
 * Plain mutable holder for one customer's finance record, bundling instalment details (id, number,
 * amounts, due and payment dates, status), the customer's identity (name, email, picture, IMEI),
 * the assigned code and its name, and several status flags. Every field is a String, including
 * amounts, days and flags, so any arithmetic or comparison needs the caller to parse or compare
 * text. There is only the default constructor and no validation: each setter stores what it is
 * given, null included, and each getter returns it unchanged.
 */
package com.oq.solution.keygen.ModelClass;

public class FinanceModal {

    private String emi_id;
    /**
     * Separate from emi_amt below; both are text and nothing in this class relates or converts
     * them.
     */
    private String amt;
    private String emi_no;
    /**
     * Dates are kept as whatever text the source supplied; no format is enforced, so ordering or
     * comparing them needs parsing first.
     */
    private String emi_date;
    private String emi_status;
    private String  payment_date;
    private String fullName;
    private String imei;

    /**
     * Day values are text too; computing a gap between install_day and current_day means parsing
     * both.
     */
    private String install_day;
    private String current_day;

    private String emi_amt;

    private String profile_pic;

    private String status;
    private String code_name;

    private String fl_version;
    private String email;
    private String code_id;
    private String assigned_to;

    /**
     * Status flags are free text; callers must agree on the exact values, since no enum or check
     * limits them.
     */
    private String activate_status;
    private String applock_status;

    private String used_date;

    /**
     * Held as a String, unlike the int field of the same name in DataModel, so moving values
     * between the two classes needs a conversion.
     */
    private String is_fl_installed;

    public String getIs_fl_installed() {
        return is_fl_installed;
    }

    public void setIs_fl_installed(String is_fl_installed) {
        this.is_fl_installed = is_fl_installed;
    }

    public String getActivate_status() {
        return activate_status;
    }

    public void setActivate_status(String activate_status) {
        this.activate_status = activate_status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getCode_id() {
        return code_id;
    }

    public void setCode_id(String code_id) {
        this.code_id = code_id;
    }

    public String getAssigned_to() {
        return assigned_to;
    }

    public void setAssigned_to(String assigned_to) {
        this.assigned_to = assigned_to;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFl_version() {
        return fl_version;
    }

    public void setFl_version(String fl_version) {
        this.fl_version = fl_version;
    }

    public String getCode_name() {
        return code_name;
    }

    public void setCode_name(String code_name) {
        this.code_name = code_name;
    }

    public String getInstall_day() {
        return install_day;
    }

    public void setInstall_day(String install_day) {
        this.install_day = install_day;
    }

    public String getCurrent_day() {
        return current_day;
    }

    public void setCurrent_day(String current_day) {
        this.current_day = current_day;
    }

    public String getEmi_amt() {
        return emi_amt;
    }

    public void setEmi_amt(String emi_amt) {
        this.emi_amt = emi_amt;
    }

    public String getApplock_status() {
        return applock_status;
    }

    public void setApplock_status(String applock_status) {
        this.applock_status = applock_status;
    }

    public String getProfile_pic() {
        return profile_pic;
    }

    public void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }


    public String getEmi_id() {
        return emi_id;
    }

    public void setEmi_id(String emi_id) {
        this.emi_id = emi_id;
    }

    public String getAmt() {
        return amt;
    }

    public void setAmt(String amt) {
        this.amt = amt;
    }

    public String getEmi_no() {
        return emi_no;
    }

    public void setEmi_no(String emi_no) {
        this.emi_no = emi_no;
    }

    public String getEmi_date() {
        return emi_date;
    }

    public void setEmi_date(String emi_date) {
        this.emi_date = emi_date;
    }

    public String getPayment_date() {
        return payment_date;
    }

    public void setPayment_date(String payment_date) {
        this.payment_date = payment_date;
    }

    public String getEmi_status() {
        return emi_status;
    }

    public void setEmi_status(String emi_status) {
        this.emi_status = emi_status;
    }

    public String getUsed_date() {
        return used_date;
    }

    public void setUsed_date(String used_date) {
        this.used_date = used_date;
    }
}
