/*
 * Parses route JSON with DomainParser. Only the domain named main feeds the route IP, fast IP and
 * sticky IP lookups, and blank entries in its ipList are skipped. An expire given in seconds
 * becomes an absolute time in milliseconds counted from parsing. Without a main route, the lookups
 * give empty lists and a null sticky IP, and a null Domains also gives an empty list.
 */
package com.selrovel.protocol.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DomainParserTest {

    @Test
    public void readsTheMainRouteIpsFastIpsStickyIpAndExpiry() {
        long before = System.currentTimeMillis();
        Domains domains = DomainParser.parseDomains("{\"domainList\":["
                + "{\"name\":\"log\",\"ipList\":[\"tcp://l:1\"],\"stickyIp\":\"tcp://l:2\"},"
                + "{\"ipList\":[\"tcp://nameless:1\"]},"
                + "{\"name\":\"main\",\"ipList\":[\"tcp://a:1\",\"\",\"tcp://b:1\"],\"fastIps\":[\"tcp://f:1\"],"
                + "\"stickyIp\":\"tcp://s:1\",\"expire\":300}]}");
        // The entry without a name is dropped, which leaves log and main.
        assertEquals(2, domains.getRoutes().size());
        assertEquals(Arrays.asList("tcp://a:1", "tcp://b:1"), DomainParser.getRouteIps(domains));
        assertEquals(Arrays.asList("tcp://f:1"), DomainParser.getRouteFastIps(domains));
        assertEquals("tcp://s:1", DomainParser.getStickyIp(domains));
        long expire = domains.getRoutes().get(1).getExpireTime();
        // An expire of 300 s becomes the parse-time clock plus 300000 ms, so it falls between the
        // two clock readings plus 300000.
        assertTrue(expire >= before + 300000 && expire <= System.currentTimeMillis() + 300000);
        // A route without an expire keeps 0.
        assertEquals(0, domains.getRoutes().get(0).getExpireTime());
    }

    @Test
    public void noMainRouteGivesEmptyListsAndBadJsonGivesNull() {
        Domains domains = DomainParser.parseDomains("{\"domainList\":[{\"name\":\"log\",\"ipList\":[\"tcp://l:1\"]}]}");
        assertTrue(DomainParser.getRouteIps(domains).isEmpty());
        assertTrue(DomainParser.getRouteFastIps(domains).isEmpty());
        assertNull(DomainParser.getStickyIp(domains));
        assertTrue(DomainParser.getRouteIps(null).isEmpty());

        // A nameless entry with an empty list, a non-array ipList and non-JSON text each make the
        // whole parse return null.
        assertNull(DomainParser.parseDomains("{\"domainList\":[{\"ipList\":[]}]}"));
        assertNull(DomainParser.parseDomains("{\"domainList\":[{\"name\":\"main\",\"ipList\":\"x\"}]}"));
        assertNull(DomainParser.parseDomains("not json"));
    }
}
