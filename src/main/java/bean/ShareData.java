package bean;

/**
 * What the share card shows: total and fastest steps, the date, the name and the avatar's local
 * file path.
 */
public class ShareData {

    private final int total;
    private final int faststep;
    private final String date;
    private final String nm;
    private final String avator;

    public ShareData(int total, int faststep, String date, String nm, String avator) {
        this.total = total;
        this.faststep = faststep;
        this.date = date;
        this.nm = nm;
        this.avator = avator;
    }

    public int getTotal() {
        return total;
    }

    public int getFaststep() {
        return faststep;
    }

    public String getDate() {
        return date;
    }

    public String getNm() {
        return nm;
    }

    public String getAvator() {
        return avator;
    }
}
