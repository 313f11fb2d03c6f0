package selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ChatServer;

/** The billing jobs with a stand-in whose trial is over at once, one after the other on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest extends AppHarness {
  private static ChatServer.Account alice;

  @BeforeClass
  public static void start() throws Exception {
    // With zero trial days the trial is over at once.
    startServer("--trial-days", "0");
    alice = seedAccount("alice1", "secret1", 101);
    startAppAs("alice1", "secret1");
  }

  private static void loginAgain() throws Exception {
    logout();
    // When logged out, menu row 1 leads to the login form, which the submit waits for.
    menu(1);
    submit(forms.getLoginForm(), forms.getLoginCommand(), "alice1", "secret1");
  }

  /** At the next login Yes opens the payment choice, where the row is picked. */
  private static void choosePayment(int row) throws Exception {
    loginAgain();
    awaitDialog("You will need to provide billing information");
    // The right soft key answers Yes, as d shows by waiting for the "Yes" label.
    key(SOFT_RIGHT);
    awaitScreen(forms.getPaymentTypeList());
    // Row 0 leads to the SMS form and row 1 to the credit card form, as tests b and c rely on.
    forms.getPaymentTypeList().setSelectedIndex(row, true);
    forms.commandAction(forms.okCommand, forms.getPaymentTypeList());
  }

  @Test
  public void a_afterLoginTheBillingDialogAsksAndNoClosesIt() throws Exception {
    // This dialog was raised by the login in start(), so no new login is needed. The left soft key
    // answers No.
    awaitDialog("You will need to provide billing information");
    key(SOFT_LEFT);
    assertTrue(canvas.confirmDialog.hidden);
    assertTrue(app.mainVisible());
  }

  @Test
  public void b_yesOpensTheChoiceAndSmsPaymentIsSent() throws Exception {
    choosePayment(0);
    // "1234" is refused as a mobile number. alertText dismisses the alert and shows the form
    // again, so the next submit finds it.
    submit(forms.getSmsPaymentForm(), forms.okCommand, "1234");
    assertTrue(alertText(forms.getSmsPaymentForm()).contains("valid mobile number"));
    submit(forms.getSmsPaymentForm(), forms.okCommand, "+4915112345");
    awaitPopup("Your payment information has been successfully sent.");
    assertEquals("sms +4915112345  ", alice.payments.get(0));
  }

  @Test
  public void c_creditCardDetailsAreCheckedAndSent() throws Exception {
    choosePayment(1);
    // Each bad field raises its own alert. "4111" is refused as a card number, then an empty
    // expiry date, then an empty owner, each time with the other fields valid.
    submit(forms.getCreditCardForm(), forms.okCommand, "4111", "12/29", "Alice Smith");
    assertTrue(alertText(forms.getCreditCardForm()).contains("credit card number"));
    submit(forms.getCreditCardForm(), forms.okCommand, "412345678", "", "Alice Smith");
    assertTrue(alertText(forms.getCreditCardForm()).contains("expiry date"));
    submit(forms.getCreditCardForm(), forms.okCommand, "412345678", "12/29", "");
    assertTrue(alertText(forms.getCreditCardForm()).contains("credit card owner"));
    submit(forms.getCreditCardForm(), forms.okCommand, "412345678", "12/29", "Alice Smith");
    awaitPopup("Your payment information has been successfully sent.");
    // Index 1, because b's SMS payment is index 0 on the same account.
    assertEquals("card 412345678 12/29 Alice Smith", alice.payments.get(1));
  }

  @Test
  public void d_theQuestionToANewAccountWaitsUnderItsFirstServiceAndKeepsItsKeys() throws Exception {
    logout();
    // When logged out, menu row 2 starts account creation at the email form.
    menu(2);
    submit(forms.getEmailAccountForm(), forms.okCommand, "bob@mail.example", "+4912345678");
    submit(forms.getCreateAccountForm(), forms.okCommand, "bobby1", "secret2", "secret2");
    submit(forms.getAddImServiceForm(), forms.okCommand);
    awaitScreen(forms.getImNetworkList());
    // The network list is confirmed with its default selection.
    forms.commandAction(forms.okCommand, forms.getImNetworkList());
    submit(forms.getAccountDetailsForm(), forms.okCommand, "bobby1", "secret2");
    awaitPopup("The service has been successfully created.");
    awaitDialog("You will need to provide billing information");
    // The dialog can show before the command menu takes its labels. Waiting for "Yes" on the right
    // makes SOFT_RIGHT answer the question.
    await("the question's labels", () -> "Yes".equals(field(canvas.commandMenu, "rightLabel")));
    key(SOFT_RIGHT);
    awaitScreen(forms.getPaymentTypeList());
  }
}
