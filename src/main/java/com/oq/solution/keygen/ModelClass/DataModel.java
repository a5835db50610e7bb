/*
 * Plain mutable holder for one code record: the code, the mobile number and IMEI tied to it,
 * creation, use and expiry dates as text, a validity string, two installation flags and a URL. It
 * does no parsing or validation; each setter stores its argument as given and each getter returns
 * it unchanged.
 */
package com.oq.solution.keygen.ModelClass;

public class DataModel {

    private String code;
    private String mobile;
    private String imei;
    private String datecreated;
    private String dateused;
    private String dateexpire;
    private String validity;
    /**
     * Installation flags are ints, not booleans or text, so callers compare numbers such as 1;
     * their getters keep an is-prefix yet return int.
     */
    private int is_qrfl_installed;
    private int is_fl_installed;
    /**
     * Capitalised field name; its setter can assign it without this. because the parameter differs
     * in case.
     */
    private String Url;
    public DataModel() {
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDatecreated() {
        return datecreated;
    }

    public void setDatecreated(String datecreated) {
        this.datecreated = datecreated;
    }

    public String getDateused() {
        return dateused;
    }

    public void setDateused(String dateused) {
        this.dateused = dateused;
    }

    public String getDateexpire() {
        return dateexpire;
    }

    public void setDateexpire(String dateexpire) {
        this.dateexpire = dateexpire;
    }

   
    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public int isIs_qrfl_installed() {
        return is_qrfl_installed;
    }

    public void setIs_qrfl_installed(int is_qrfl_installed) {
        this.is_qrfl_installed = is_qrfl_installed;
    }

    public int isIs_fl_installed() {
        return is_fl_installed;
    }

    public void setIs_fl_installed(int is_fl_installed) {
        this.is_fl_installed = is_fl_installed;
    }
}
