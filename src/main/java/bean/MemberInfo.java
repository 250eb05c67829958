/*
 * Data holder for one long openId, which stays 0 until it is set.
 */
package bean;

public class MemberInfo {

    private long openId;

    public long getOpenId() {
        return openId;
    }

    public void setOpenId(long openId) {
        this.openId = openId;
    }
}
