/*
 * The server requires version 1.2, so creating an account is answered with an upgrade reply;
 * confirming the update form opens the download URL and exits.
 */
package selrilor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpgradeTest extends AppHarness {
  @Test
  public void anOldVersionIsToldToUpgradeAndOpensTheInfoUrl() throws Exception {
    startServer("--min-version", "1.2");
    startApp();
    createAccount("alice1", "secret1", "alice@mail.example");
    awaitScreen(forms.getUpdateVersionForm());
    forms.commandAction(forms.okCommand, forms.getUpdateVersionForm());
    awaitExit();
    assertTrue(output.indexOf("handle the following URL: http://messenger-download.example/jad/2") >= 0);
  }
}
