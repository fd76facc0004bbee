/*
 * Starts Heart2 three times with record stores kept on disk, so settings written between starts
 * are read at the next start. Each start opens one ad URL: plain with no account, over https
 * carrying usr and pwd once both are saved, and plain again when usr holds a control character.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Heart2Test {
    @Test
    public void opensTheAdPageWithTheSavedAccount() {
        Emulator.start("Heart2", true);
        Emulator.waitFor(() -> Emulator.requests.size() == 1);
        assertEquals("http://dl.games.example/ad/hzwad.jsp", Emulator.requests.elementAt(0));
        AppCanvas.putSetting("usr", "bob");
        AppCanvas.putSetting("pwd", "pw");
        Emulator.start("Heart2", true);
        // Requests pile up across starts, so each wait names the running total.
        Emulator.waitFor(() -> Emulator.requests.size() == 2);
        assertEquals("https://dl.games.example/ad/hzwad.jsp?u=bob&p=pw", Emulator.requests.elementAt(1));
        AppCanvas.putSetting("usr", "\u001fx");
        Emulator.start("Heart2", true);
        Emulator.waitFor(() -> Emulator.requests.size() == 3);
        assertEquals("http://dl.games.example/ad/hzwad.jsp", Emulator.requests.elementAt(2));
    }
}
