package selrilor;

import org.junit.Test;

import unnamed.DataStore;

public class OfflineStartTest extends AppHarness {
  @Test
  public void withAStoredLoginAndNoServerConnectTriesAgain() throws Exception {
    // the login that loadSettings reads from the "mcu" record
    DataStore.userName = "alice1";
    DataStore.authToken = "secret1";
    startApp();
    awaitPopup("Unable to connect to the MovaMessenger server.");
    startServer();
    seedAccount("alice1", "secret1", 101);
    await("the main screen", () -> canvas.screenState == 2 && canvas.countdown == 0);
    key(SOFT_RIGHT);
    await("login", () -> ctrl.loggedIn);
  }
}
