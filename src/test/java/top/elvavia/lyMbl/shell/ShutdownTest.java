/*
 * Checks that Main.close ends every CodeBook session and keeps a pending timed task from running,
 * and that CacheUtilsAutoClose drops an entry after its lifetime and closes it.
 */
package top.elvavia.lyMbl.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.elvavia.lyMbl.shell.CommandEntryTest.run;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import stubs.StandIns;

/** Main.close and the expiry of sessions. */
class ShutdownTest {
    @Test
    void closeEndsSessionsAndPendingTimedTasks() throws Exception {
        StandIns.ensureStarted();
        CodeBookSessionTest.login("me", "alice");
        String soon = ShowNowTime.formatter.format(LocalDateTime.now().plusSeconds(2));
        // Schedules a command that would store last-login data for me two seconds from now.
        assertTrue(run("me", "定时任务", soon, "设置最后一次登录", "1001", "alice", "alice-pw").startsWith("设置成功"));
        Main.close();
        assertEquals(CodeBookSessionTest.NOT_LOGGED_IN, run("me", "查LY码本录身份"));
        assertEquals("当前没有已登录的码本用户~", run("u", "查询码本用户列表"));
        // Waits 3.5 s, past the scheduled time, so the null below shows the task never ran.
        Thread.sleep(3500);
        assertNull(TokenManager.getLast_login_data("me"));
    }

    @Test
    void expiredSessionIsGoneAndClosed() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // The lifetime of 100 is outlasted by the 150 ms sleep below.
        CacheUtilsAutoClose sessions = new CacheUtilsAutoClose("sessions", 100);
        // The anonymous Api only records that close was called.
        sessions.put("me", new Api(null, "me", null) {
            @Override
            public void close() {
                closed.set(true);
            }
        });
        assertTrue(sessions.get("me") instanceof Api);
        Thread.sleep(150);
        assertNull(sessions.get("me"));
        assertTrue(closed.get());
        assertNull(sessions.getOrDefault("me", null));
    }
}
