/*
 * Without a server the app reaches the connection-failed form; confirming it asks the platform to
 * open the troubleshooting URL, which the output shows, and then exits.
 */
package selrilor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppHarness {
  @Test
  public void withNoServerTheConnectionFailedFormLeadsToTheTroubleshootingSiteAndExits() throws Exception {
    startApp();
    await("the splash", () -> ctrl.autoStart);
    awaitScreen(forms.getConnectionFailedForm());
    forms.commandAction(forms.okCommand, forms.getConnectionFailedForm());
    awaitExit();
    assertTrue(output.indexOf("handle the following URL: http://support.example/about/client_failure") >= 0);
  }
}
