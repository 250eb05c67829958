package bean;

import java.io.Serializable;

/**
 * A member as a friend list row or a friend application's target: id, avatar file and nickname.
 */
public class Customer implements Serializable {

    private int id;
    private String avatar;
    private String nc;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNc(String nc) {
        this.nc = nc;
    }
}
