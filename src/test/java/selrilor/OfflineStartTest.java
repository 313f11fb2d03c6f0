package selrilor;

import org.junit.Test;

import unnamed.DataStore;
import unnamed.ServerConfig;

public class OfflineStartTest extends AppHarness {
  @Test
  public void withAStoredLoginAndNoServerConnectTriesAgainAndTheBillingQuestionKeepsItsKeys() throws Exception {
    // the login that loadSettings reads from the "mcu" record
    DataStore.userName = "alice1";
    DataStore.password = "secret1";
    startApp();
    awaitPopup("Unable to connect to the");
    // a stored service makes this an automatic login, which ends the splash before the billing question
    ServerConfig msn = new ServerConfig();
    msn.serviceId = 101;
    msn.type = "MSN";
    msn.login = "";
    msn.password = "";
    // With a stored service, the later login is an automatic one.
    DataStore.saveServices(new ServerConfig[] {msn});
    // The server starts only after the failure, so the login must come from a retry.
    startServer("--trial-days", "0");
    seedAccount("alice1", "secret1", 101);
    await("the main screen", () -> canvas.screenState == 2 && canvas.countdown == 0);
    // SOFT_RIGHT on the main screen tries the connection again.
    key(SOFT_RIGHT);
    await("login", () -> ctrl.loggedIn);

    // the splash's end does not take the question's mode or labels
    awaitDialog("You will need to provide billing information");
    await("the question's labels", () -> "Yes".equals(field(canvas.commandMenu, "rightLabel")));
    key(SOFT_RIGHT);
    awaitScreen(forms.getPaymentTypeList());
  }
}
