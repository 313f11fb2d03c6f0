/*
 * Runs the IM service commands in name order on one MIDlet logged in as alice, who has MSN service
 * 101 and carol as buddy 102. A bob22 account is seeded so it can later act as a Jabber login. The
 * helpers row and onService select a service in the service list form and fire a command at the
 * form handler, while serviceId reads the ids the server assigned from alice's server-side
 * services. Each test builds on the services left by the one before, ending with every service
 * removed.
 */
package selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ChatServer;
import unnamed.DataStore;
import unnamed.Message;
import unnamed.XmlCodec;

/** The IM service jobs, one after the other on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest extends AppHarness {
  /**
   * Server-side record of alice; the tests read its services for ids and stored passwords.
   */
  private static ChatServer.Account alice;

  @BeforeClass
  public static void start() throws Exception {
    startServer();
    alice = seedAccount("alice1", "secret1", 101);
    seedBuddy(alice, 102, "carol1", false);
    seedAccount("bob22", "secret9", 201);
    startAppAs("alice1", "secret1");
  }

  /** The row of the service in the service list form. */
  private static int row(int serviceId) {
    // Counts positions while walking serviceIds, so it relies on the form rows following that
    // order; -1 if the id is not listed.
    int n = 0;
    for (Enumeration e = app.serviceList.serviceIds(); e.hasMoreElements(); n++) {
      if (((Integer) e.nextElement()).intValue() == serviceId) {
        return n;
      }
    }
    return -1;
  }

  private static void onService(int serviceId, Command command) throws Exception {
    // Waits for the canvas countdown to reach 0 so no pending action is still running. It then
    // shows the list, makes it current and fires the command straight at forms.commandAction.
    await("no pending action", () -> canvas.countdown == 0);
    ctrl.showServiceList();
    List list = forms.getServiceList();
    app.getDisplay().setCurrent(list);
    awaitScreen(list);
    list.setSelectedIndex(row(serviceId), true);
    forms.commandAction(command, list);
  }

  private static int serviceId(String login) {
    // Matches by exact login, so it finds the login as the server stored it after any rewriting;
    // -1 when absent, which the "> 0" checks in d_ rely on since ids start at 1.
    for (ChatServer.Service s : alice.services) {
      if (s.login.equals(login)) {
        return s.id;
      }
    }
    return -1;
  }

  @Test
  public void a_atLoginEveryServiceIsConnected() throws Exception {
    await("the connected service", () -> app.serviceList.getService(101).connected);
    assertEquals(1, DataStore.loadServices().length);
  }

  @Test
  public void b_servicesListsAndShowsTheDetails() throws Exception {
    menu(2);
    awaitScreen(forms.getServiceList());
    // Rows read "login (network)"; an MSN service has no server line, unlike the Jabber service in
    // c_.
    assertEquals("alice1 (MSN)", forms.getServiceList().getString(0));
    onService(101, forms.getDisplayCommand());
    awaitScreen(forms.getServiceInfoForm());
    String text = forms.getServiceInfoText().getText();
    assertTrue(text.contains("Type: MSN\nName: alice1\n"));
    assertTrue(text.contains("Connected."));
    assertFalse(text.contains("Server:"));
  }

  @Test
  public void c_addAJabberServiceWithItsServer() throws Exception {
    onService(101, forms.getAddServiceCommand());
    submit(forms.getAddImServiceForm(), forms.okCommand);
    awaitScreen(forms.getImNetworkList());
    forms.getImNetworkList().setSelectedIndex(6, true);
    forms.commandAction(forms.okCommand, forms.getImNetworkList());
    // Each bad value is rejected with its alert before the valid one is sent: "bob2" as login,
    // "sec" as password, then "jab" as server and 70000 as port, above the TCP limit of 65535.
    submit(forms.getAccountDetailsForm(), forms.okCommand, "bob2", "secret9");
    assertTrue(alertText(forms.getAccountDetailsForm()).contains("valid login name"));
    submit(forms.getAccountDetailsForm(), forms.okCommand, "bob22", "sec");
    assertTrue(alertText(forms.getAccountDetailsForm()).contains("valid password"));
    submit(forms.getAccountDetailsForm(), forms.okCommand, "bob22", "secret9");
    submit(forms.getServerInfoForm(), forms.okCommand, "jab", "5222");
    assertTrue(alertText(forms.getServerInfoForm()).contains("valid server name"));
    submit(forms.getServerInfoForm(), forms.okCommand, "jabber.example", "70000");
    assertTrue(alertText(forms.getServerInfoForm()).contains("valid port number"));
    submit(forms.getServerInfoForm(), forms.okCommand, "jabber.example", "5222");
    awaitPopup("The service has been successfully created.");
    final int id = serviceId("bob22");
    // It connects because bob22 with secret9 is an account on the server, which is what
    // connect-service checks.
    await("the new service connected", () -> app.serviceList.getService(id).connected);
    onService(id, forms.getDisplayCommand());
    String text = forms.getServiceInfoText().getText();
    assertTrue(text.contains("Server: jabber.example\nPort: 5222\nSSL: No\n"));
  }

  @Test
  public void d_gtalkLoginsGetTheirDomainAndYahooLoginsLoseIt() throws Exception {
    for (int network : new int[] {1, 2, 4}) {
      // Expected size is taken before adding, so the wait below sees exactly one new service per
      // pass.
      final int count = app.serviceList.size() + 1;
      onService(101, forms.getAddServiceCommand());
      submit(forms.getAddImServiceForm(), forms.okCommand);
      awaitScreen(forms.getImNetworkList());
      forms.getImNetworkList().setSelectedIndex(network, true);
      forms.commandAction(forms.okCommand, forms.getImNetworkList());
      submit(forms.getAccountDetailsForm(), forms.okCommand, network == 1 ? "dave1@yahoo.com" : "carol1", "secret4");
      await("the new service", () -> app.serviceList.size() == count);
      awaitPopup("Unable to connect to");
    }
    assertTrue(serviceId("dave1") > 0);
    assertTrue(serviceId("carol1@gmail.com") > 0);
    assertEquals(3, ctrl.getServiceTypeCode(serviceId("carol1"), true));
    awaitPopup("Unable to connect to carol1@gmail.com (GTalk) - No such user on the IM network.");
    canvas.infoPopup.dismiss();
  }

  @Test
  public void e_connectAndDisconnectFollowTheState() throws Exception {
    // Connect on a connected service and disconnect on a disconnected one only raise alerts on the
    // service list.
    onService(101, forms.getConnectCommand());
    assertTrue(alertText(forms.getServiceList()).contains("already connected"));
    onService(101, forms.getDisconnectCommand());
    awaitPopup("Disconnected from alice1 (MSN) - Signed off.");
    assertFalse(app.serviceList.getService(101).connected);
    onService(101, forms.getDisconnectCommand());
    assertTrue(alertText(forms.getServiceList()).contains("is not connected"));
    onService(101, forms.getConnectCommand());
    await("connected again", () -> app.serviceList.getService(101).connected);
  }

  @Test
  public void f_aRefusedPasswordAsksForANewOne() throws Exception {
    onService(101, forms.getDisconnectCommand());
    await("disconnected", () -> !app.serviceList.getService(101).connected);
    // With the server password changed, connect-service answers "Authentication failed." with
    // reenter 1, which the client turns into the change-password question.
    server.accounts.get("alice1").password = "changed1";
    onService(101, forms.getConnectCommand());
    awaitDialog("Authentication failed for alice1 (MSN), would you like to change the password?");
    key(SOFT_LEFT);
    // Declining the question leaves no service marked for reconnecting.
    assertEquals(-1, ctrl.reconnectServiceId);
    onService(101, forms.getConnectCommand());
    awaitDialog("Authentication failed for alice1 (MSN)");
    // an authorization request declined over the question leaves the service waiting for it
    Peer ivy = Peer.account("ivy11", "secret5");
    // Alice1 is an online account, so the server sends the auth-request straight to alice's
    // session while the question is up.
    ivy.send("add-buddy", ivy.service, "name", "alice1", "alias", "");
    awaitDialog("Allow the user ivy11");
    key(SOFT_LEFT);
    assertEquals(101, ctrl.reconnectServiceId);
    onService(101, forms.getChangePasswordCommand());
    submit(forms.getChangeImPasswordForm(), forms.okCommand, "secret1");
    // Reusing secret1 still fails on the server; SOFT_RIGHT accepts the new question and reopens
    // the password form.
    awaitDialog("Authentication failed for alice1 (MSN)");
    key(SOFT_RIGHT);
    submit(forms.getChangeImPasswordForm(), forms.okCommand, "chan");
    assertTrue(alertText(forms.getChangeImPasswordForm()).contains("valid password"));
    submit(forms.getChangeImPasswordForm(), forms.okCommand, "changed1");
    awaitPopup("The password has been changed, connecting to the IM service.");
    await("connected with the new password", () -> app.serviceList.getService(101).connected);
    // The new password reaches the server as a modify-service request, which rewrites the stored
    // service.
    assertEquals("changed1", alice.services.get(0).password);
  }

  @Test
  public void g_removingServicesDropsTheirBuddiesAndTheLastOneAsksForANewService() throws Exception {
    assertTrue(app.buddyList.findBuddy(102) != null);
    while (app.serviceList.size() > 0) {
      // Always removes the first listed id; the label is taken before removal because the dialog
      // text quotes it.
      final int id = ((Integer) app.serviceList.serviceIds().nextElement()).intValue();
      final int left = app.serviceList.size() - 1;
      String label = ctrl.describeService(id, true);
      onService(id, forms.getRemoveServiceCommand());
      awaitDialog("Do you really want to remove service " + label + "?");
      key(SOFT_RIGHT);
      await("the removal", () -> app.serviceList.size() == left);
      if (left > 0) {
        awaitPopup("The service has been successfully removed.");
        assertEquals(left, DataStore.loadServices().length);
        // a late notice for the removed service is still shown
        Message down = new Message();
        down.type = "service-disconnected";
        down.service = id;
        down.put("message", "Signed off.");
        String xml = XmlCodec.toXml(down);
        // Framed as "res:length:xml", the same framing Session.send writes; the popup shows an
        // empty name, so the text has two spaces.
        sendRaw("alice1", "res:" + xml.length() + ":" + xml);
        awaitPopup("Unable to connect to  - Signed off.");
      }
    }
    // Removing the service drops its buddy on the client, and removing the last service leaves the
    // add-service form current.
    assertNull(app.buddyList.findBuddy(102));
    awaitScreen(forms.getAddImServiceForm());
    assertEquals(0, alice.services.size());
  }
}
