package com.selrovel.protocol.schedule;

import java.util.List;

/** The saved routing: the head (sticky ip and recent addresses) and the per-network items. */
public class EdgeItems {

    public EdgeItem head;
    public List<EdgeItem> items;
}
