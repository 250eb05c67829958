package com.selrovel.protocol.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Each ProtocolManager.init adds a FileLogSink; after a destroy and a new init a line is still written once. */
    @Test
    public void aSecondFileSinkDoesNotWriteEachLineAgain() throws Exception {
        Logs.setLogDir(dir.getRoot());
        Logs.addSink(new FileLogSink());
        Logs.addSink(new FileLogSink());
        Logs.getFileLogger().warn("once");
        Logs.getFileLogger().flush();
        assertEquals(1, Files.readAllLines(new File(dir.getRoot(), "lwp.log").toPath()).stream()
                .filter(l -> l.endsWith(" once")).count());
    }
}
