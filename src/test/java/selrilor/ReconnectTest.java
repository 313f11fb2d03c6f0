/*
 * Logs in as alice with carol online, then stops the server. It checks that the client logs a
 * transparent reconnect, shows the loss popup, gives buddy 102 status 4 and leaves the buddy
 * screen busy.
 */
package selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Buddy;

public class ReconnectTest extends AppHarness {
  @Test
  public void aLostServerIsTriedOnceMoreThenReportedWithAllBuddiesOffline() throws Exception {
    startServer();
    seedBuddy(seedAccount("alice1", "secret1", 101), 102, "carol1", true);
    Peer.account("carol1", "secret3");
    startAppAs("alice1", "secret1");
    await("carol online", () -> app.buddyList.findBuddy(102).isOnline());
    // within its trial the account is not asked to pay
    assertTrue(canvas.confirmDialog.hidden);

    server.stop();
    awaitPopup("server has been lost.");
    assertTrue(output.indexOf("Transparent reconnect in progress.") >= 0);
    Buddy carol = app.buddyList.findBuddy(102);
    assertEquals(4, carol.status);
    assertTrue(canvas.buddyScreen.busy);
  }
}
