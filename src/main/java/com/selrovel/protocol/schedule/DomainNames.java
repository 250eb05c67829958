package com.selrovel.protocol.schedule;

/** Route names of the route server's answer. */
interface DomainNames {
    /** The route of the connection servers. */
    String MAIN = "main";
}
