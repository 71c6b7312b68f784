/*
 * Tests the guide dialog as a player. It opens the index of 18 buttons, jumps to a page by its
 * key, moves to the next page, returns to the index and closes. Closing clears the dialog, resets
 * the tracked page to 0 and sends no chat. The console is refused, because the guide is for
 * players only.
 */
package io.eldevan.mineCommunicationR.core.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import org.junit.jupiter.api.Test;

/** J5: guide. */
class GuideTest extends PluginTestBase {

    @Test
    void guideShowsIndexPagesAndCloses() {
        StandInPlayer bob = server.addPlayer("Bob", false);
        command(bob, "minecomm guide");
        assertEquals("MineCommunication Guide", plain(bob.shownDialog.base().title()));
        // Five category buttons, twelve system buttons and Close.
        assertEquals(18, bob.shownDialog.type().buttons().size());

        // Page 7 is the telegraph page.
        click(bob, "guide/page/7");
        String page = dialogText(bob);
        assertTrue(page.startsWith("Telegraph\nTelegraph stations are linked by chain cables."), page);
        // Next is clicked by its label and moves the tracked page from 7 to 8, the telephone page.
        click(bob, "Next");
        assertEquals("Telephone", plain(bob.shownDialog.base().title()));
        assertEquals(8, plugin.getGuideManager().getCurrentPage(bob));

        click(bob, "guide/index");
        assertEquals("MineCommunication Guide", plain(bob.shownDialog.base().title()));
        click(bob, "guide/page/17");
        click(bob, "Close");
        assertNull(bob.shownDialog);
        // After Close the tracked page reads 0 again.
        assertEquals(0, plugin.getGuideManager().getCurrentPage(bob));
        assertTrue(messages(bob).isEmpty(), messages(bob));

        server.dispatchCommand(server.console(), "minecomm guide");
        // The console is told that only players can use the command.
        assertEquals("Only players can use this command.", server.console().messages().getLast());
    }
}
