/*
 * Plain data holder for two string fields, devicetype_cd and device_no; its getters and setters
 * store and return values unchanged, with no validation.
 */
package bean;

public class Device {

    private String devicetype_cd;
    private String device_no;

    public String getDevicetype_cd() {
        return devicetype_cd;
    }

    public void setDevicetype_cd(String devicetype_cd) {
        this.devicetype_cd = devicetype_cd;
    }

    public String getDevice_no() {
        return device_no;
    }

    public void setDevice_no(String device_no) {
        this.device_no = device_no;
    }
}
