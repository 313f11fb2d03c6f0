/*
 * Cancelling the email form of a first start still leaves a main screen whose menu row 1 opens the
 * login form.
 */
package selrilor;

import org.junit.Test;

public class CancelledStartTest extends AppHarness {
  @Test
  public void cancelOnAFirstStartFormLeavesAMainScreenWhoseMenuReachesTheLoginForm() throws Exception {
    startServer();
    startApp();
    submit(forms.getWelcomeForm(), forms.okCommand);
    awaitScreen(forms.getEmailAccountForm());
    forms.commandAction(forms.cancelCommand, forms.getEmailAccountForm());
    menu(1);
    awaitScreen(forms.getLoginForm());
  }
}
