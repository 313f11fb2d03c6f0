/*
 * Holds one client session's state and sits between the user interface and a network worker that
 * talks to a chat server. UI actions call public methods here; most call login() first when not
 * logged in, then ask the worker to send a request, and some record the returned request id under
 * a fixed key in a string table. The worker reports back through the on... callbacks, which match
 * replies by those stored ids or by the reply contents, update the service and buddy lists held by
 * MainCanvas.current, and show popups or dialogs. tick() drives idle-away, away mode and a
 * no-traffic timeout. A connection failure first tries one transparent re-login before everything
 * is marked offline.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import selrilor.BuddyList;
import selrilor.Forms;
import selrilor.MainCanvas;
import selrilor.ServiceList;

/**
 * Obtain the object through getInstance(). The canvas field must be assigned before initialize()
 * or any UI-facing call, because nearly every method dereferences canvas or MainCanvas.current.
 */
public final class MessengerController
{
	//
	// main connection info
	//

	private String serverHost = "chat-server.example";
	/**
	 * Host and port are handed to every NetworkWorker that createNetwork builds, so a worker
	 * recreated after a failure or timeout connects to the same place.
	 */
	private int serverPort = 2002;

	/**
	 * Public and null until outside code assigns it; initialize, the dialogs and the traffic
	 * methods all call through it without a null check.
	 */
	public MainCanvas canvas = null;

	//
	// network traffic indicator stat charts
	//

	private int bytesSent = 0;
	private int bytesReceived = 0;
	/**
	 * Set by both add methods and cleared only by consumeTrafficFlag. A repaint is requested only
	 * when the flag goes from false to true, so a burst of many packets causes one repaint rather
	 * than one per packet.
	 */
	private boolean trafficPending = false;

	//
	// important flags
	//

	public boolean autoStart = false;
	/**
	 * Guards initialize() so the splash delay, storage read and network start happen once, however
	 * often it is called.
	 */
	private boolean initialized = false;

	//
	// request ids of pending api operations
	//

	private Hashtable resultStore;

	//
	// currently pending api operations
	//

	private boolean buddyListRequested = false;
	/**
	 * Besides matching the reply, this flag stops onServiceReceived from saving storage after
	 * every single service while a full list is arriving; onServiceList saves once at the end.
	 */
	private boolean serviceListRequested = false;
	/**
	 * Set by login() and cleared by onLogin. While it is set, onRequestOk treats any OK reply as
	 * login success and onServerError treats any error as login failure, whatever the request was.
	 */
	private boolean loggingIn = false;
	public boolean loggedIn = false;
	/**
	 * True during a transparent re-login after the socket dropped. isOnline reports true
	 * meanwhile, onLogin skips list fetching, and onServerError treats any error in this state as
	 * a failed connection.
	 */
	private boolean reconnecting = false;

	//
	// info dialog action
	//

	private int pendingAction = 0;

	//
	// sound option
	//

	public boolean soundEnabled = true;

	//
	// automated login
	//

	private boolean automatedLogin = false;
	/**
	 * -1 means no reconnect prompt is open. onServiceDisconnected stores the first service that
	 * asks to reconnect and opens the password dialog. Further reconnect requests only get an info
	 * popup until editService puts it back to -1.
	 */
	public int reconnectServiceId = -1;

	//
	// current status
	//

	private String presenceStatus = "available";
	/**
	 * Read from storage in initialize(), shown by showStatusForm, and written back to storage by
	 * setPresence when it changes.
	 */
	private String presenceMessage = "";

	//
	// animations option
	//

	public boolean animationsEnabled = false;

	//
	// color scheme
	//

	private int colorScheme = 0;

	//
	// hide offline option
	//

	private boolean hideOffline = false;
	/**
	 * The away value most recently sent through setAway. tick() compares it with hideOffline and
	 * sends a change when the two disagree.
	 */
	private boolean away = false;

	//
	// url globals
	//

	public String pendingUrl = "";
	/**
	 * Cleared after sendPendingSms sends; while empty, sendPendingSms does nothing.
	 */
	public String pendingSmsNumber = "";

	//
	// active chat
	//

	private int activeChatBuddy = -1;

	//
	// notification queue
	//

	private boolean notificationShowing = false;
	/**
	 * The three vectors are parallel: element i of each belongs to the same notification. They are
	 * appended together in queueNotification and removed together from the front in
	 * showNextNotification, so they must always stay the same length.
	 */
	private Vector pendingNotifyIds = new Vector();
	private Vector pendingNotifyNames = new Vector();
	private Vector pendingNotifyAliases = new Vector();
	/**
	 * The notification currently on screen. acceptNotification and declineNotification send these
	 * values, and getNotifyLabel builds the dialog text from the name and alias.
	 */
	private int currentNotifyId = -1;
        private String currentNotifyName = "";
	private String currentNotifyAlias = "";

	/**
	 * Written by showPaymentScreen before the billing dialog opens, and read by showPendingScreen
	 * after the user confirms.
	 */
	private String pendingScreen;

	/**
	 * Counts tick() calls while the main display is visible. resetIdle clears it. 75 ticks trigger
	 * idle-away, and onMessageReceived uses 30 to decide whether to vibrate.
	 */
	private int idleTicks = 0;
	/**
	 * Remembers the idle state last sent, so setIdleAway contacts the server only on a change.
	 */
	private boolean awaySent = false;
	/**
	 * Counts ticks since the last addBytesSent or onSocketConnected; received bytes alone do not
	 * reset it. At 240, tick() forces a disconnect.
	 */
	private int timeoutTicks = 0;

	//
	// the network work thread
	//

	private boolean disconnectRequested = false;
	/**
	 * stopRequested is set by stop() and cleared by no method in this class. Once set,
	 * startNetwork creates but never starts a worker, and onConnectionFailed returns early.
	 */
	private boolean stopRequested = false;
	/**
	 * Set when the connection is lost while the main display is hidden. resume() then shows the
	 * error once the user comes back.
	 */
	private boolean deferredError = false;
	/**
	 * errorDetail is appended to the lost-connection message when non-empty and is reset by
	 * connect().
	 */
	public String errorDetail = "";
    /**
     * Filled by onConnectFailed from the message and optional detail; public so that other code
     * can read it.
     */
    public String disconnectReason = "";
    /**
     * Set by onSocketConnected. It chooses between the "lost" and "unable to connect" messages,
     * and whether a failure triggers a transparent reconnect. It is cleared only after a reconnect
     * also fails.
     */
    public boolean socketConnected = false;

	/**
	 * Becomes null after a failure or a forced timeout. getNetwork and startNetwork build a fresh
	 * worker on demand, and onConnectionFailed uses null to ignore duplicate failure reports.
	 */
	private NetworkWorker networkWorker = null;

	//
	// singleton support
	//

	private static MessengerController instance = null;

	//
	// service editing state
	//

	public int editedServiceId = 0;
	/**
	 * Chooses the path in saveService: true modifies the service at editedServiceId, false adds a
	 * new one from the form fields.
	 */
	private boolean editingService = false;

	/**
	 * Lazily creates the single controller on first call and returns that same object on every
	 * later call.
	 */
	public static MessengerController getInstance()
	{
		if (instance == null) {
			instance = new MessengerController();
		}

		return instance;
	}

	/**
	 * Assigns instance itself as well, so instance refers to this object even if the constructor
	 * was reached some other way; the request-id table starts empty.
	 */
	private MessengerController()
	{
		instance = this;
		resultStore = new Hashtable();
	}

	//
	// initialize() finishes initialization of the MessengerController object.
	//

	public final void initialize()
	{
		// A second call returns here, so the splash delay and the network start never repeat.
		if (initialized) {
			return;
		}

		initialized = true;

		// wait for storage

		Date start = new Date();

		canvas.setMode(-1);

		// getInstance() is called before each static DataStore access in this class. Here the
		// stored presence message is read into presenceMessage before the network starts.
		DataStore.getInstance();
        presenceMessage = DataStore.loadText();

		// wait for at least 1.5 seconds

		Date end = new Date();
		// Keeps the splash up for at least 1.5 seconds in total. For example, if storage took 400
		// ms, the thread sleeps 1100 ms; if it took 2000 ms, there is no sleep. An interrupted
		// sleep simply ends the wait early.
		long diff = end.getTime() - start.getTime();

		if (diff < 1500) {
			try {
				Thread.sleep(1500 - diff);
			}
			catch (Exception e) {
				// who cares ?
			}
		}

		canvas.hideJavaLogo();

		// The network starts only after the splash. onSocketConnected then decides between
		// auto-login and the welcome form.
		startNetwork();
	}

	/**
	 * Builds a worker for the fixed host and port but does not start it; starting is left to
	 * startNetwork.
	 */
	private void createNetwork()
	{
		System.out.println("Created new network object.");
		networkWorker = new NetworkWorker(serverHost, serverPort);
	}

	/**
	 * Creates a worker when none exists. When stop() was called, the worker is still created but
	 * never started.
	 */
	private void startNetwork()
	{
		if (networkWorker == null) {
			createNetwork();
		}

		if (stopRequested) {
			return;
		}

		System.out.println("Starting the network thread ...");

		networkWorker.start();
	}

	/**
	 * Returns the current worker, creating an unstarted one if the field is null, so request
	 * methods always have an object to call.
	 */
	private NetworkWorker getNetwork()
	{
		if (networkWorker == null) {
			createNetwork();
		}

		return networkWorker;
	}

	/**
	 * Closes any progress alert first. If the main display is hidden, the error is postponed
	 * through deferredError until resume(); otherwise it is shown now.
	 */
	private void onConnectionLost()
	{
		canvas.dismissAlert();

		if (!(MainCanvas.current.mainVisible())) {
			deferredError = true;
			return;
		}

		showConnectError();
	}

	private void showConnectError()
	{
		// Before showing the message, the display moves to panel 2 and the buddy screen is marked
		// busy; connect() clears that busy mark again.
		canvas.switchToPanel(2, 0);
		canvas.buddyScreen.busy = true;
		canvas.updateMainDisplay();

		String text = null;

		// socketConnected distinguishes a dropped session, which gets errorDetail appended when
		// that is non-empty, from a server that was never reached.
		if (socketConnected) {
			text = Localizer.localize("Connection to the MovaMessenger server has been lost.");

			if (errorDetail.length() > 0) {
				text += " " + errorDetail;
			}
		}
		else {
			text = Localizer.localize("Unable to connect to the MovaMessenger server.");
		}

		// Action 0 means dismissing this popup runs nothing in runPendingAction.
		showError(text, 0);
	}

	//
	// start a new server connection
	//

	public final void connect()
	{
		// Clears the detail from the previous failure and the busy mark set by showConnectError
		// before showing progress and starting the worker.
		errorDetail = "";

		canvas.buddyScreen.busy = false;
		canvas.updateMainDisplay();
		
		canvas.showProgress(0, 0, Localizer.localize("Connecting"));

		startNetwork();
	}

	//
	// keep the network thread from being started again
	//

	public final void stop()
	{
		// Only blocks future starts; a worker that is already running is not touched here.
		stopRequested = true;
	}

	//
	// unstop
	//

	public final void resume()
	{
		// resetIdle runs first and, when logged in, sends a non-idle state; only then is a
		// postponed connection error shown.
		resetIdle();

		if (deferredError) {
			deferredError = false;

			showConnectError();
		}
	}

	//
	// update the sent bytes counter
	//

	public final void addBytesSent(int value)
	{
		// Only outgoing traffic resets timeoutTicks, so the server timeout in tick() measures time
		// since the client last sent something.
		bytesSent += value;

		if (!trafficPending) {
			canvas.updateMainDisplay();
		}

		trafficPending = true;

		timeoutTicks = 0;
	}

	//
	// update the received bytes counter
	//

	public final void addBytesReceived(int value)
	{
		// Unlike addBytesSent, this does not reset timeoutTicks.
		bytesReceived += value;

		if (!trafficPending) {
			canvas.updateMainDisplay();
		}

		trafficPending = true;
	}

	//
	// read the traffic flag
	//

	public final boolean consumeTrafficFlag()
	{
		// Returns true once per burst of traffic and repaints, so the display can switch the
		// traffic indicator off again. The next add call turns it back on.
		if (trafficPending) {
			trafficPending = false;

			canvas.updateMainDisplay();

			return true;
		}

		return false;
	}

	//
	// return the number of kilobytes sent
	//

	public final int getKbSent()
	{
		// Rounds up to whole kilobytes. For example, 0 bytes gives 0, 1024 gives 1, and 1025 gives
		// 1 plus 1 for the remainder, which is 2.
		int kb = (bytesSent / 1024);

		if ((bytesSent % 1024) > 0) {
			kb++;
		}

		return kb;
	}

	//
	// return the number of kilobytes received
	//

	public final int getKbReceived()
	{
		// Same rounding as getKbSent: any partial kilobyte counts as a whole one.
		int kb = (bytesReceived / 1024);

		if ((bytesReceived % 1024) > 0) {
			kb++;
		}

		return kb;
	}

	//
	// idle state function
	//

	public final void resetIdle()
	{
		// Called on user activity. Clearing the counter and, when logged in, sending a non-idle
		// state undoes the idle-away that tick() sends after 75 ticks.
		idleTicks = 0;

		if (loggedIn) {
			setIdleAway(false);
		}
	}

	//
	// service a timer tick
	//

	public final void tick()
	{
		// While logged out, both counters are held at zero, so a fresh login never starts with a
		// pending idle or timeout.
		if (!loggedIn) {
			idleTicks = 0;
			timeoutTicks = 0;

			return;
		}

		// While hideOffline is on, the away request waits until no service is still connecting (no
		// connecting flag set).
		if (hideOffline && (!away) && (!anyServiceConnecting())) {
			setAway(true);
		}

		// Turning hideOffline off clears away mode on the next tick. Together with the branch
		// above, away follows hideOffline one tick later.
		if ((!hideOffline) && away) {
			setAway(false);
		}

		// Idle time counts only while the main display is visible; time spent on other screens
		// does not lead to idle-away.
		if (MainCanvas.current.mainVisible()) {
			idleTicks++;
		}

		// awaySent makes this fire once: after the 75th visible tick, later ticks send nothing
		// until resetIdle clears the state.
		if (!awaySent && (idleTicks >= 75)) {
			setIdleAway(true);
		}

		timeoutTicks++;

		// 240 ticks without addBytesSent force a local logout and drop the worker.
		// performLogout(false) sends nothing to the server.
		if (timeoutTicks >= 240) {
			System.out.println("Enforcing server disconnect due to a server timeout.");

			timeoutTicks = 0;

			performLogout(false);

			// Setting networkWorker to null makes a later onConnectionFailed return at its first
			// check. disconnectRequested stays set until an onConnectionFailed call finds a
			// worker, and that one call is ignored.
			disconnectRequested = true;
			networkWorker.shutdown(true);
			networkWorker = null;

			onConnectionLost();
		}
	}

	//
	// return the version number
	//

	public final String getVersion()
	{
		// Reads the version from the application descriptor property.
		return MainCanvas.current.getAppProperty("MIDlet-Version");
	}

	//
	// get a stored response
	//

	private String getResult(String id)
	{
		// An id never stored gives "" rather than null, so matchesResult fails for it unless the
		// reply id is also "".
		if (!resultStore.containsKey(id)) {
			return "";
		}

		return (String) resultStore.get(id);
	}

	//
	// store a response
	//

	private void storeResult(String id, String str)
	{
		resultStore.put(id, str);
	}

	//
	// ref + id match
	//

	private boolean matchesResult(String reference, String id)
	{
		// Compares a reply's request id with the id stored under a kind key. For example, after
		// storeResult("buddyReq", "17"), a reply carrying id "17" matches "buddyReq".
		String str = getResult(id);

		if (str == null) {
			return false;
		}

		return reference.equals(str);
	}

	//
	// info dialog
	//

	private void showInfo(String text)
	{
		// Clears any pending action, so dismissing an info popup never runs an action left by an
		// earlier error.
		pendingAction = 0;

		MainCanvas.current.displayMain();
		canvas.showPopup(text, 6, 5, false);

		if (soundEnabled) {
			AlertType.INFO.playSound(MainCanvas.current.getDisplay());
		}
	}

	//
	// error dialog
	//

	private void showError(String text, int action)
	{
		showFailure(text, action);
	}

	/**
	 * Records the action that runPendingAction runs when this popup is dismissed, then shows the
	 * popup and plays the error sound if sound is on.
	 */
	private void showFailure(String text, int action)
	{
		pendingAction = action;

		MainCanvas.current.displayMain();
		canvas.showPopup(text, 6, 5, false);

		if (soundEnabled) {
			AlertType.ERROR.playSound(MainCanvas.current.getDisplay());
		}
	}

	//
	// fatal error dialog w/ exit
	//

	private void showFatalError(String text)
	{
		pendingAction = 0;

		// The termination sentence is appended on a new line after the caller's text, and the
		// popup gets true where other popups pass false.
		text += "\n" + Localizer.localize("The application will now terminate.");

		MainCanvas.current.displayMain();
		canvas.showPopup(text, 6, 5, true);

		if (soundEnabled) {
			AlertType.ERROR.playSound(MainCanvas.current.getDisplay());
		}
	}

	//
	// run the pending action
	//

	public final void runPendingAction()
	{
		// Runs once per popup: -1 closes the alert (used for server errors); 1 follows a failed
		// login by clearing stored services and opening the login form; 3 closes the alert and
		// switches to panel 2. Any other value does nothing, and the field is reset to 0
		// afterwards.
		if (pendingAction == 0) {
			return;
		}

		Forms forms = MainCanvas.current.forms;

		switch (pendingAction) {
			case -1:
				canvas.dismissAlert();
				break;

			case 1:
				automatedLogin = false;
				resetRecords();
				forms.setScreen(forms.getLoginForm());
				break;

			case 3:
				canvas.dismissAlert();
				canvas.switchToPanel(2, 0);
				break;
		}

		pendingAction = 0;
	}

	//
	// return true if we are online
	//

	public final boolean isOnline()
	{
		// During a transparent reconnect the session counts as online, so callers do not treat the
		// short outage as a logout.
		if (reconnecting) {
			return true;
		}

        return isLinked();
	}

	//
	// return true if we are logged in and have a
	// socket connection
	//

	private boolean isLinked()
	{
		// All three must hold: a worker exists, it reports connected, and the login has succeeded.
		if ((networkWorker != null) && networkWorker.connected && loggedIn) {
			return true;
		}

		return false;
	}

	//
	// main login functions
	//

	public final void login()
	{
		// Starts a worker only when there is none or it is not connected. The flags are set before
		// the request goes out, so an OK reply arriving at any time afterwards is read as the
		// login result.
		if ((networkWorker == null) || !networkWorker.connected) {
			startNetwork();
		}

		canvas.showProgress(0, 0, Localizer.localize("Logging In"));

		System.out.println("Login in progress ...");

		loggingIn = true;
		loggedIn = false;
		reconnecting = false;

		sendLogin(DataStore.userName, DataStore.password, false);
	}

	/**
	 * Unlike login(), this leaves loggingIn and the progress dialog alone and marks the login as a
	 * reconnect. onLogin then restores the flags without fetching the buddy or service lists
	 * again.
	 */
	private void reconnect()
	{
		if ((networkWorker == null) || !networkWorker.connected) {
			startNetwork();
		}

		reconnecting = true;

		sendLogin(DataStore.userName, DataStore.password, true);
	}

	private void sendLogin(String login, String password, boolean reconnect)
	{
		// With no stored credentials nothing is sent and no id is stored, while the flags set by
		// the caller stay as they are.
		if ((login == null) || (password == null)) {
			return;
		}

		String myId = getNetwork().login(login, password, reconnect);

		storeResult("login", myId);
	}

	//
	// account create function
	//

	public final void createAccount(
		String login, String password,
		String emailAddr, String phoneNumber)
	{
		// automatedLogin is cleared so that, once the account is created, onLogin asks the server
		// for services instead of loading them from storage. A matching OK for "register" is
		// handled as a login.
		automatedLogin = false;

		canvas.showProgress(0, 0, Localizer.localize("Creating Account"));
		String requestId = getNetwork().register(login, password, emailAddr, phoneNumber);

		storeResult("register", requestId);
	}

	//
	// send an arbitrary command
	//

	public final void sendCommand(String command)
	{
		// Goes straight to the worker, with no login check and no id kept.
		getNetwork().send(command);
	}

	//
	// generic packet sending function
	//

	public final void sendPacket(String requestId, String packet)
	{
		// Logs in first when needed, then hands the caller's own request id and packet to the
		// worker.
		if (!loggedIn) {
			login();
		}

		getNetwork().transmit(requestId, packet);
	}

	//
	// logout function
	//

	public final void logout()
	{
		performLogout(true);
	}

	private void performLogout(boolean notifyServer)
	{
		// With notifyServer false only local state is reset, with no progress dialog and no server
		// request; the timeout and connection-failure paths use this.
		if (notifyServer) {
			// Only the server-notifying path shows progress. When online, the server's "logout"
			// reply later triggers onLogout; otherwise the logged-out message is shown at once.
			canvas.showProgress(0, 0, Localizer.localize("Logging Out"));

			if (isOnline()) {
				getNetwork().logout();
			}
			else {
				canvas.dismissAlert();
				showInfo(Localizer.localize("You are now logged out."));
			}
		}

		loggedIn = false;
		// MainCanvas.flush is set after each change to buddy or service state in this class.
		MainCanvas.flush = true;

		Enumeration serviceIds = MainCanvas.current.serviceList.serviceIds();

		while (serviceIds.hasMoreElements()) {
			int serviceId = ((Integer) serviceIds.nextElement()).intValue();
			ServerConfig info = MainCanvas.current.serviceList.getService(serviceId);

			// Logout clears the connected flag of every service and marks every buddy with status 4.
			info.connected = false;
		}

		// Status 4 is the same value mapStatusCode gives for codes 0 and 1.
		MainCanvas.current.buddyList.setAllStatus(4);
	}

	//
	// connect all services
	//

	private void connectAllServices()
	{
		// Only services not yet connected get a request; each one is marked connecting until
		// onServiceConnected or onServiceDisconnected clears the mark. The progress alert is
		// closed afterwards.
		if (!loggedIn) {
			login();
		}

		Enumeration serviceIds = MainCanvas.current.serviceList.serviceIds();

		while (serviceIds.hasMoreElements()) {
			int serviceId = ((Integer) serviceIds.nextElement()).intValue();
			ServerConfig info = MainCanvas.current.serviceList.getService(serviceId);

			if (!info.connected) {
				connectService(serviceId);
			}
		}

		canvas.dismissAlert();
	}

	//
	// return true if any service connections are pending
	//

	private boolean anyServiceConnecting()
	{
		// tick() uses this to hold back the away request until no service is still connecting.
		Enumeration serviceIds = MainCanvas.current.serviceList.serviceIds();

		while (serviceIds.hasMoreElements()) {
			int serviceId = ((Integer) serviceIds.nextElement()).intValue();
			ServerConfig info = MainCanvas.current.serviceList.getService(serviceId);

			if (info.connecting) {
				return true;
			}
		}

		return false;
	}

	//
	// connect service function
	//

	public final void connectService(int serviceId)
	{
		// The connecting mark is set only for services in the local table, but the request is sent
		// even for an unknown id.
		if (!loggedIn) {
			login();
		}

		ServiceList table = MainCanvas.current.serviceList;

		if (table.hasService(serviceId)) {
			ServerConfig info = table.getService(serviceId);

			info.connecting = true;
		}
		
		getNetwork().connectService(serviceId);
	}

	//
	// disconnect service
	//

	public final void disconnectService(int serviceId)
	{
		// Local flags are not changed here; onServiceDisconnected updates them when the server
		// reports the result.
		if (!loggedIn) {
			login();
		}

		ServiceList table = MainCanvas.current.serviceList;
		ServerConfig info = null;

		if (table.hasService(serviceId)) {
			info = table.getService(serviceId);
		}

		getNetwork().disconnectService(serviceId);
	}

	//
	// return true if connected to 'serviceId'
	//

	public final boolean isServiceConnected(int serviceId)
	{
		// An id missing from the table reports false.
		ServiceList table = MainCanvas.current.serviceList;
		boolean connected = false;

		if (table.hasService(serviceId)) {
			ServerConfig info = table.getService(serviceId);

			connected = info.connected;
		}

		return connected;
	}

	//
	// away mode set
	//

	private void setAway(boolean enableFlag)
	{
		if (!loggedIn) {
			login();
		}

		// Records the value after sending, so tick() sees the new state on its next call.
		getNetwork().setAway(enableFlag);

		away = enableFlag;
	}

	//
	// buddy list request
	//

	private void requestBuddyList()
	{
		if (!loggedIn) {
			login();
		}

		// The local list is emptied first, so it is rebuilt only from the onBuddyReceived calls
		// that follow. onBuddyList clears the request flag when the matching OK arrives.
		MainCanvas.current.buddyList.clearBuddies();

		String id = getNetwork().requestBuddyList();

		storeResult("buddyReq", id);
		buddyListRequested = true;
	}

	//
	// service list request
	//

	private void requestServiceList()
	{
		if (!loggedIn) {
			login();
		}

		// Clearing the table first means the list fills only from onServiceReceived. Saving is
		// held back until onServiceList, because serviceListRequested is set.
		MainCanvas.current.serviceList.clear();

		String id = getNetwork().requestServiceList();

		storeResult("serviceReq", id);

		serviceListRequested = true;

		canvas.showProgress(0, 0, Localizer.localize("Retrieving Service List"));
	}

	//
	// set idle state
	//

	private void setIdleAway(boolean enableFlag)
	{
		// Sends only when the requested state differs from the last one sent; the state is
		// recorded either way.
		if (awaySent != enableFlag) {
			if (!loggedIn) {
				login();
			}

			getNetwork().setIdle(enableFlag);
		}

		awaySent = enableFlag;
	}

	//
	// presence info set
	//

	public final void sendPresenceMessage(String message)
	{
		if (!loggedIn) {
			login();
		}

		getNetwork().sendPresence(message);
	}

	//
	// set the presence flags
	//

	public final void setPresence(String status, String privateMessage)
	{
		if (!loggedIn) {
			login();
		}

		// The new message is written to storage only when it differs from the one already held;
		// the status is kept in memory only.
		presenceStatus = status;

		if (presenceMessage != privateMessage) {
			presenceMessage = privateMessage;

			DataStore.getInstance();
			DataStore.saveText(privateMessage);
		}

		getNetwork().setPresence(status, privateMessage);
	}

	//
	// request to add a buddy
	//

	private void addBuddy(int serviceId, String userPart, String subscr, String msg)
	{
		if (!loggedIn) {
			login();
		}

		// requestAddBuddy passes the alias the user typed as the third argument here, and an empty
		// message as the fourth.
		String id = getNetwork().addBuddy(serviceId, userPart, subscr, msg);

		storeResult("addBuddy", id);
	}

	//
	// request to rename a buddy
	//

	private void renameBuddy(Buddy buddy, String alias)
	{
		if (!loggedIn) {
			login();
		}

		// A buddy is addressed by its groupId, which holds its service id, together with its
		// buddyId.
		String id = getNetwork().renameBuddy(buddy.groupId, buddy.buddyId, alias);

		storeResult("renameBuddy", id);
	}

	//
	// request to remove a buddy
	//

	private void removeBuddy(int buddyId)
	{
		if (!loggedIn) {
			login();
		}

		BuddyList table = MainCanvas.current.buddyList;
		// The buddy must be in the local list, because its groupId is read without a null check.
		// The same holds for sendMessageTo, refreshBuddy, allowBuddy and blockBuddy.
		Buddy info = table.findBuddy(buddyId);

		String id = getNetwork().removeBuddy(info.groupId, buddyId);

		storeResult("removeBuddy", id);
	}

	//
	// buddy update packet
	//

	public final void updateBuddy(int buddyId)
	{
		BuddyList table = MainCanvas.current.buddyList;
		Buddy info = table.findBuddy(buddyId);

		// An unknown buddy sends nothing; otherwise every stored profile field goes to the server.
		if (info == null) {
			return;
		}

		getNetwork().updateBuddy(buddyId, info.groupId, info.email, info.address, info.phone, info.homepage, info.birthday, info.gender);
	}

	//
	// service add function
	//

	private void addService(
		String type, String login, String password,
		String server, int port, boolean secure,
		boolean specifyServer, boolean specifyPort, boolean specifySecurity)
	{
		if (!loggedIn) {
			login();
		}

		// The server's "add-service" reply is dispatched by onRequestOk to onAddService, whose
		// code argument is used as the new service's id.
		canvas.showProgress(0, 0, Localizer.localize("Creating Service"));

		getNetwork().addService(type, login, password, server, port, secure,
							specifyServer, specifyPort, specifySecurity);
	}

	private void modifyService(
		int serviceId, String type,
		String login, String password, String server, int port, boolean secure,
		boolean specifyServer, boolean specifyPort, boolean specifySecurity)
	{
		if (!loggedIn) {
			login();
		}

		// The progress text speaks of a password change because saveService's edit path changes
		// only the password and resends the other stored fields unchanged.
		canvas.showProgress(0, 0, Localizer.localize("Changing Password"));

		getNetwork().modifyService(serviceId, type, login, password,
							server, port, secure, specifyServer,
							specifyPort, specifySecurity);
	}

	//
	// request to remove a service
	//

	private void removeService(int serviceId)
	{
		if (!loggedIn) {
			login();
		}

		// Local removal of the service and its buddies waits for the "remove-service" reply in
		// onRemoveService.
		canvas.showProgress(0, 0, Localizer.localize("Removing Service"));

		getNetwork().removeService(serviceId);
	}

	//
	// set active chat function
	//

	public final void setActiveChat(int buddyId)
	{
		// The chat thread form is refreshed only when the active buddy actually changes, so
		// canvas.threadFrm must exist before a different buddy is set.
		if (activeChatBuddy != buddyId) {
			canvas.threadFrm.refresh();
		}

		activeChatBuddy = buddyId;
	}

	//
	// chat send function
	//

	public final void sendChatMessage(String data)
	{
		// Sends to whichever buddy setActiveChat last selected; before any call that id is -1.
		sendMessageTo(activeChatBuddy, data);
	}

	//
	// instant message send
	//

	private void sendMessageTo(int buddyId, String data)
	{
		if (!loggedIn) {
			login();
		}

		BuddyList table = MainCanvas.current.buddyList;
		Buddy info = table.findBuddy(buddyId);

		getNetwork().sendMessage(info.groupId, buddyId, data);

		// add our message to the local chat list

		ChatMessage chatMessage = new ChatMessage(MainCanvas.current.myBuddyId, data, MainCanvas.current.myName);

		MainCanvas.current.chatList.addMessage(buddyId, chatMessage);
	}

	//
	// refresh the active chat buddy
	//

	public final void refreshActiveBuddy()
	{
		refreshBuddy(activeChatBuddy);
	}

	//
	// send a buddy refresh
	//

	private void refreshBuddy(int buddyId)
	{
		if (!loggedIn) {
			login();
		}

		BuddyList table = MainCanvas.current.buddyList;
		Buddy info = table.findBuddy(buddyId);

		getNetwork().fetchBuddy(info.groupId, buddyId);
	}

	//
	// allow buddy function
	//

	public final void allowBuddy(int buddyId)
	{
		if (!loggedIn) {
			login();
		}

		BuddyList table = MainCanvas.current.buddyList;
		Buddy info = table.findBuddy(buddyId);

		getNetwork().allowBuddy(info.groupId, buddyId);
	}

	//
	// block buddy function
	//

	public final void blockBuddy(int buddyId)
	{
		if (!loggedIn) {
			login();
		}

		BuddyList table = MainCanvas.current.buddyList;
		Buddy info = table.findBuddy(buddyId);

		getNetwork().blockBuddy(info.groupId, buddyId);
	}

	//
	// return the notification label
	//

	public final String getNotifyLabel()
	{
		// With an alias the label shows both. For example, alias "work" and name "x1" give "work
		// (x1)"; an empty alias gives just "x1".
		if (currentNotifyAlias.length() > 0) {
			return currentNotifyAlias + " (" + currentNotifyName + ")";
		}

		return currentNotifyName;
	}

	//
	// enqueue a notification
	//

	private void queueNotification(int buddyId, String screenName, String alias)
	{
		// All three vectors grow together. showNextNotification then shows this entry at once,
		// unless another one is showing or the main display is hidden.
		pendingNotifyIds.addElement(new Integer(buddyId));
		pendingNotifyNames.addElement(screenName);
		pendingNotifyAliases.addElement(alias);

		showNextNotification();
	}

	//
	// pop the next notification, and display it
	//

	public final void showNextNotification()
	{
		// Notifications are shown one at a time in arrival order. Entries stay queued while the
		// main display is hidden or a dialog is open, and accept or decline calls this again for
		// the next one.
		if (!MainCanvas.current.mainVisible()) {
			return;
		}

		if (notificationShowing) {
			return;
		}

		if (pendingNotifyIds.size() == 0) {
			return;
		}

		currentNotifyId = ((Integer) pendingNotifyIds.elementAt(0)).intValue();
		currentNotifyName = (String) pendingNotifyNames.elementAt(0);
		currentNotifyAlias = (String) pendingNotifyAliases.elementAt(0);

		// pending..element(0) := remove !!

		pendingNotifyIds.removeElementAt(0);
		pendingNotifyNames.removeElementAt(0);
		pendingNotifyAliases.removeElementAt(0);

		notificationShowing = true;
		canvas.confirmDialog.showDialog(ConfirmDialog.CONFIRM_DIALOG_CONFIRM_ADD_ALERT);
	}

	//
	// accept notify dialog
	//

	public final void acceptNotification()
	{
		// Sends the answer for the notification on screen, then releases the slot so the next
		// queued entry can show.
		getNetwork().accept(currentNotifyId, currentNotifyName);

		notificationShowing = false;
		showNextNotification();
	}

	//
	// decline notify dialog
	//

	public final void declineNotification()
	{
		getNetwork().decline(currentNotifyId, currentNotifyName);

		notificationShowing = false;
		showNextNotification();
	}

	//
	// send the payment information
	//

	public final void sendPaymentInfo(String xml)
	{
		canvas.showProgress(0, 0, Localizer.localize("Sending Payment Info"));

		// Both payment methods store their id under the same "payment" key, so only the most
		// recent payment request is recognised by onRequestOk.
		String id = getNetwork().sendPayment(xml);

		storeResult("payment", id);
	}

	public final void sendPaymentInfoFull(String name, String number, String date)
	{
		canvas.showProgress(0, 0, Localizer.localize("Sending Payment Info"));
		String id = getNetwork().sendPaymentFull(name, number, date);

		storeResult("payment", id);
	}

	//
	// look up service id
	//

	public final int getServiceIdAt(int row)
	{
		// Maps a list row to a service id, or -1 when lookupService finds nothing at that row.
		ServiceList table = MainCanvas.current.serviceList;
		ServerConfig info = table.lookupService(row);

		if (info == null) {
			return -1;
		}

		return info.serviceId;
	}

	//
	// return service index
	//

	public final int getServiceIndex(int serviceId)
	{
		// Counts positions in serviceIds() order, the same order fillServiceList uses for its
		// rows. For example, if the ids come out as 7, 3, 9, then id 3 gives 1 and id 5 gives -1.
		ServiceList table = MainCanvas.current.serviceList;
		Enumeration serviceIds = table.serviceIds();
		int n = 0;

		while (serviceIds.hasMoreElements()) {
			int nextServiceId = ((Integer) serviceIds.nextElement()).intValue();

			if (nextServiceId == serviceId) {
				return n;
			}

			n++;
		}

		return -1;
	}

	//
	// return the label of the edited service
	//

	private final String serviceTypeNames[] = {
		"MSN", "Yahoo", "AIM", "ICQ",
		"GTalk", "QQ", "Jabber", "Gadu-Gadu",
		"GroupWise", "IRC", "SIMPLE", "Zephyr"
	};

	/**
	 * editedServiceId is passed as a row position here (byId false), which matches how editService
	 * and deleteService use it.
	 */
	public final String getServiceLabel()
	{
		return describeService(editedServiceId, false);
	}

	public final String describeService(int serviceId, boolean byId)
	{
		ServiceList table = MainCanvas.current.serviceList;
		// byId picks between lookup by service id and lookup by row. The result reads "login
		// (type)", and the service must exist, since info is used without a null check.
		ServerConfig info = byId ? table.getService(serviceId) : table.lookupService(serviceId);

		return info.login + " (" + info.type + ")";
	}

	private String getServiceTypeName(int serviceId, boolean byId)
	{
		ServiceList table = MainCanvas.current.serviceList;
		ServerConfig info = byId ? table.getService(serviceId) : table.lookupService(serviceId);

		return info.type;
	}

	public final int getServiceTypeCode(int serviceId, boolean byId)
	{
		// Maps a type name to a numeric code: two names share 5, and any name not tested here
		// gives 0.
		String typeName = getServiceTypeName(serviceId, byId);

		// MovaMessenger service types

		final int YAHOO_SERVICE = 2;
		final int ICQ_SERVICE = 4;
		final int JABBER_SERVICE = 5;
		final int AIM_SERVICE = 3;
		final int MSN_SERVICE = 1;

		// yahoo

		if (typeName.equals("Yahoo")) {
			return YAHOO_SERVICE;
		}

		// icq

		if (typeName.equals("ICQ")) {
			return ICQ_SERVICE;
		}

		// jabber (includes google talk)

		if (typeName.equals("Jabber") || typeName.equals("GTalk")) {
			return JABBER_SERVICE;
		}

		// aim

		if (typeName.equals("AIM")) {
			return AIM_SERVICE;
		}

		// msn

		if (typeName.equals("MSN")) {
			return MSN_SERVICE;
		}

		return 0;
	}

	//
	// update the service list form
	//

	public final void showServiceList()
	{
		Forms forms = MainCanvas.current.forms;
		List serviceList = forms.getServiceList();

		fillServiceList(serviceList);
	}

	//
	// fill the service list
	//

	private void fillServiceList(List serviceList)
	{
		// Rows are appended in serviceIds() order, so a row index from this list is the position
		// that getServiceIndex counts.
		serviceList.deleteAll();

		ServiceList table = MainCanvas.current.serviceList;
		Enumeration serviceIds = table.serviceIds();

		while (serviceIds.hasMoreElements()) {
			int serviceId = ((Integer) serviceIds.nextElement()).intValue();
			ServerConfig info = table.getService(serviceId);

			String title = info.login + " (" + info.type + ")";

			serviceList.append(title, null);
		}
	}

	//
	// read view service info
	//

	public final void showServiceDetails(int row)
	{
		Forms forms = MainCanvas.current.forms;
		ServerConfig info = MainCanvas.current.serviceList.lookupService(row);
		// Server, port and SSL lines appear only when the matching specify flag is set; type, name
		// and connection state always appear.
		String text = Localizer.localize("Type: ") + info.type + "\n";

		text = text + Localizer.localize("Name: ") + info.login + "\n";

		if (info.specifyServer) {
			text = text + Localizer.localize("Server: ") + info.server + "\n";
		}

		if (info.specifyPort) {
			text = text + Localizer.localize("Port: ") + info.port + "\n";
		}

		if (info.specifySecurity) {
			text = text + Localizer.localize("SSL: ") + Localizer.localize(info.secure ? "Yes" : "No") + "\n";
		}

		text = text + Localizer.localize(info.connected ? "Connected." : "Not connected.") + "\n";

		forms.getServiceInfoText().setText(text);
	}

	//
	// clear the service form
	//

	public final void resetServiceForm()
	{
		// Puts the form into add mode, so saveService adds a service. Callers use this when the
		// service list is empty, leading the user to add one.
		editingService = false;
		editedServiceId = -1;

		Forms forms = MainCanvas.current.forms;

		forms.getImNetworkList().setSelectedIndex(0, false);
		forms.getAccountLoginField().setString("");
		forms.getAccountPasswordField().setString("");
		forms.getServerField().setString("");
		forms.getPortField().setString("");
		forms.getSslOptions().setSelectedIndex(0, false);
		forms.setScreen(forms.getAddImServiceForm());
	}

	//
	// Convert string id to a service type
	//

	private String lookupServiceType(int typeIndex)
	{
		// Indices 0 to 11 cover all twelve names and follow the order of the network choice on the
		// form. Anything else gives "", which matches none of the type checks in callers.
		if ((typeIndex < 0) || (typeIndex > 11)) {
			return "";
		}

		return serviceTypeNames[typeIndex];
	}

	//
	// service edit initiation
	//

	public final void editService(int serviceId)
	{
		System.out.println("display modify service " + serviceId);
		// The argument is used as a row for lookupService and is kept in editedServiceId for
		// saveService and deleteService. Clearing reconnectServiceId lets a later reconnect
		// request open the password dialog again.
		editingService = true;
		editedServiceId = serviceId;
		reconnectServiceId = -1;

		ServiceList table = MainCanvas.current.serviceList;
		ServerConfig info = table.lookupService(editedServiceId);
		Forms forms = MainCanvas.current.forms;

		String password = info.password;

		// A stored null password is shown as an empty field.
		if (password == null) {
			password = "";
		}

		forms.getAccountPasswordField().setString(password);
		forms.setScreen(forms.getChangeImPasswordForm());
	}

	//
	// update the id label on the service form
	//

	public final void updateIdLabel(int typeId)
	{
		String serviceType = lookupServiceType(typeId);
		// The default label is the type name followed by the localized "ID"; two types get their
		// own labels. An out-of-range index gives " ID" with a leading space.
		String name = serviceType + " " + Localizer.localize("ID");

		if (serviceType.equals("MSN")) {
			name = Localizer.localize("MSN Passport");
		}

		if (serviceType.equals("AIM")) {
			name = Localizer.localize("Screen Name");
		}

		Forms forms = MainCanvas.current.forms;

		forms.getAccountLoginField().setLabel(name);
	}

	//
	// apply pending service configuration
	//

	public final void saveService()
	{
		String login;
		String password;
		String server;
		int port = 0;
		boolean usesSsl = false;
		boolean specifyServer = false;
		boolean specifyPort = false;
		boolean specifySecurity = false;

		Forms forms = MainCanvas.current.forms;
		ServiceList table = MainCanvas.current.serviceList;
		ServerConfig info = table.lookupService(editedServiceId);

		// Editing resends every stored field of the service, taking only the password from the
		// form.
		if (editingService) {
			password = forms.getImPasswordField().getString();

			modifyService(info.serviceId, info.type, info.login, password,
				info.server, info.port,
				info.secure, info.specifyServer,
				info.specifyPort, info.specifySecurity);

			return;
		}

		String serviceType = lookupServiceType(forms.getImNetworkList().getSelectedIndex());

		login = forms.getAccountLoginField().getString();
		password = forms.getAccountPasswordField().getString();
		server = "";

		// Only this type sends server, port and SSL with the specify flags on; every other type
		// sends an empty server, port 0 and SSL off. An unparseable port stays 0.
		if (serviceType.equals("Jabber")) {
			specifyServer = true;
			specifyPort = true;
			specifySecurity = true;
			server = forms.getServerField().getString();

			try {
				port = Integer.parseInt(forms.getPortField().getString());
			}
			catch (Exception e) {
				// not ok
			}

			usesSsl = forms.getSslOptions().isSelected(0);
		}

		addService(serviceType, login, password, server, port, usesSsl, specifyServer, specifyPort, specifySecurity);
	}

	//
	// delete a service
	//

	public final void deleteService()
	{
		ServiceList table = MainCanvas.current.serviceList;
		// editedServiceId is used as a row position, as in editService.
		ServerConfig info = table.lookupService(editedServiceId);

		removeService(info.serviceId);
	}

	//
	// show buddy details
	//

	public final void showBuddyDetails()
	{
		Forms forms = MainCanvas.current.forms;
		// The selected buddy must exist, since its fields are read without a null check. Each null
		// text field is shown as empty, and the service line looks the service up by id through
		// the buddy's groupId.
		Buddy info = canvas.buddyScreen.selectedBuddy();

		String userName = "";

		if (info.screenName != null) {
			userName = info.screenName;
		}

		String userId = "";

		if (info.name != null) {
			userId = info.name;
		}

		String userGroup = "";

		if (info.group != null) {
			userGroup = info.group;
		}

		String userComment = "";

		if (info.awayMessage != null) {
			userComment = info.awayMessage;
		}

		String userMessage = "";

		if (info.mood != null) {
			userMessage = info.mood;
		}

		String buddyInfo = "";

		buddyInfo = buddyInfo + Localizer.localize("Name: ") + userName + "\n";
		buddyInfo = buddyInfo + Localizer.localize("ID: ") + userId + "\n";
		buddyInfo = buddyInfo + Localizer.localize("Group: ") + userGroup + "\n";
		buddyInfo = buddyInfo + Localizer.localize("Comment: ") + userComment + "\n";
		buddyInfo = buddyInfo + Localizer.localize("Service: ") + describeService(info.groupId, true) + "\n";
		buddyInfo = buddyInfo + Localizer.localize("Status: ") + info.getStatusText() + "\n";
		buddyInfo = buddyInfo + Localizer.localize("Status message: ") + userMessage + "\n";

		if (info.hasUnread) {
			buddyInfo = buddyInfo + Localizer.localize("You have unread messages from this buddy.");
		}

		forms.getBuddyInfoText().setText(buddyInfo);
	}

	//
	// display "add a buddy" form
	//

	public final void showAddBuddy()
	{
		Forms forms = MainCanvas.current.forms;
		// Fills the network choice with the same rows as the service list, so the index later
		// given to requestAddBuddy is a row for lookupService.
		List table = forms.getChooseNetworkList();

		fillServiceList(table);
	}

	//
	// clear buddy fields
	//

	public final void clearBuddyFields()
	{
		Forms forms = MainCanvas.current.forms;

		forms.getBuddyNameField().setString("");
		forms.getAliasField().setString("");
	}

	//
	// display "rename a buddy" form
	//

	public final void showRenameBuddy()
	{
		Forms forms = MainCanvas.current.forms;
		Buddy info = canvas.buddyScreen.selectedBuddy();

		if (info == null) {
			return;
		}

		// The label names the buddy by its name, and the field starts with the current screenName,
		// which holds the alias, or the name when the alias was empty.
		String buddyName = info.name;
		String labelText = Localizer.localize("Enter a new alias for") + " " + buddyName;

		forms.getNewAliasField().setLabel(labelText);

		String aliasText = info.screenName;

		forms.getNewAliasField().setString(aliasText);
	}

	//
	// add checked buddy
	//

	public final void requestAddBuddy(int index, String buddyName, String aliasName)
	{
		ServiceList table = MainCanvas.current.serviceList;
		// index is a row in the network list filled by showAddBuddy; the service at that row gives
		// the id sent with the request.
		ServerConfig info = table.lookupService(index);

		addBuddy(info.serviceId, buddyName, aliasName, "");
	}

	//
	// rename the selected buddy
	//

	public final void renameSelectedBuddy(String alias)
	{
		Buddy info = canvas.buddyScreen.selectedBuddy();

		renameBuddy(info, alias);
	}

	//
	// remove the selected buddy
	//

	public final void removeSelectedBuddy()
	{
		Buddy info = canvas.buddyScreen.selectedBuddy();
		removeBuddy(info.buddyId);
	}

	//
	// clear all records
	//

	private static void resetRecords()
	{
		// Clears only the stored services; the in-memory service table is not touched.
		DataStore.getInstance();
		DataStore.clearServices();
	}

	//
	// save the current list of services
	//

	private void saveServices()
	{
		ServiceList table = MainCanvas.current.serviceList;
		// The array is sized from table.size() and filled in enumeration order. A failure to save
		// is only logged and leaves the in-memory table as it was.
		ServerConfig infoArray[] = new ServerConfig[table.size()];
		Enumeration serviceIds = table.serviceIds();
		int n = 0;

		while (serviceIds.hasMoreElements()) {
			int serviceId = ((Integer) serviceIds.nextElement()).intValue();
			ServerConfig info = table.getService(serviceId);

			infoArray[n++] = info;
		}

		try {
			DataStore.getInstance();
			DataStore.saveServices(infoArray);
		}
		catch (Exception e) {
			System.out.println("Service saving failed: " + e.getMessage());
		}
	}

	//
	// load the saved list of services
	//

	private void loadServices()
	{
		canvas.showProgress(0, 0, Localizer.localize("Loading Services"));

		ServiceList table = MainCanvas.current.serviceList;

		// The table is cleared before reading, so a failure leaves it empty or partly filled.
		// onLogin then checks its size to decide between connecting and asking the server.
		table.clear();

		try {
			DataStore.getInstance();

			ServerConfig infoArray[] = DataStore.loadServices();

			for (int n = 0; n < infoArray.length; n++) {
				table.add(infoArray[n]);
			}
		}
		catch (Exception e) {
			System.out.println("Service loading failed: " + e.getMessage());
		}
	}

	//
	// show the status form
	//

	public final void showStatusForm()
	{
		Forms forms = MainCanvas.current.forms;

		// The form is filled from the values held here, which setPresence keeps up to date.
		forms.getStatusMessageField().setString(presenceMessage);
		forms.applyStatus(presenceStatus);
	}

	//
	// send an sms message to the pending number
	//

	public final void sendPendingSms(String messageText)
	{
		if (pendingSmsNumber.length() == 0) {
			return;
		}

		// The number is cleared after sending, so a second call with the same state sends nothing.
		sendSms(pendingSmsNumber, messageText);
		pendingSmsNumber = "";
	}

	//
	// invite buddy function
	//

	public final void inviteBuddy(String smsNumber)
	{
		String smsMessage = "Hi, I'm using a mobile IM client to chat.  Chat with me by downloading this to your mobile:";
		// The localized invitation text gets a fixed download link appended before it is sent.
		smsMessage = Localizer.localize(smsMessage) + " http://messenger-download.example/jad/2";

		sendSms(smsNumber, smsMessage);
	}

	//
	// send an sms message
	//

	private static void sendSms(String phoneNumber, String messageText)
	{
		// Each message gets its own SmsSender thread. Its fields are set before start(), so the
		// thread sees them once it runs.
		SmsSender smsSender = new SmsSender();

		smsSender.phoneNumber = phoneNumber;
		smsSender.messageText = messageText;
		smsSender.start();
	}

	//
	// request ok response
	//

	public final void onRequestOk(String requestId, int code, String contents)
	{
		// Replies are checked in a fixed order: a reply during login or reconnect, or one matching
		// the register id, is always the login result; then the list requests by stored id; then
		// service replies by contents, whose code is the service id; then payment by id; then
		// logout and SMS by contents. Any other reply is ignored.
		System.out.println("Got an OK, orig.request = " + contents);

		if (canvas.exiting) {
			return;
		}

		if (reconnecting || loggingIn || matchesResult(requestId, "register")) {
			onLogin(true, "");
			return;
		}

		if (buddyListRequested && matchesResult(requestId, "buddyReq")) {
			onBuddyList();
			return;
		}

		if (serviceListRequested && matchesResult(requestId, "serviceReq")) {
			onServiceList();
			return;
		}

		// add service response

		if (contents.equals("add-service")) {
			onAddService(code);
			return;
		}

		// modify service response

		if (contents.equals("modify-service")) {
			onModifyService(code);
			return;
		}

		// remove service response

		if (contents.equals("remove-service")) {
			onRemoveService(code);
			return;
		}

		// payment information send success

		if (matchesResult(requestId, "payment")) {
			onPayment();
			return;
		}

		// logout response

		if (contents.equals("logout")) {
			onLogout();
			return;
		}

		// sms response

		if (contents.equals("sms")) {
			onSms();
			return;
		}
	}

	//
	// login response
	//

	private void onLogin(boolean isOk, String errorMessage)
	{
		// On success the flags are set first. A reconnect stops here and keeps the existing lists.
		// A full login saves settings, requests buddies, and then either loads stored services
		// (connecting them, or asking the server if none were stored) or clears storage and asks
		// the server.
		if (isOk) {
			loggedIn = true;
			loggingIn = false;

			MainCanvas.flush = true;

			if (reconnecting) {
				reconnecting = false;
				automatedLogin = false;
				return;
			}

			DataStore.getInstance();
			try {
				DataStore.saveSettings();
			}
			catch (Exception e) {
				// not ok !
			}

			System.out.println("About to fetch buddies and services !");

			requestBuddyList();

			if (automatedLogin) {
				System.out.println("Automated login - getting services from storage.");
				loadServices();

				if (MainCanvas.current.serviceList.size() != 0) {
					connectAllServices();
				}
				else {
					requestServiceList();
				}
			}
			else {
				System.out.println("Requesting service list from the server.");
				resetRecords();
				requestServiceList();
			}

			// Cleared after use, so only the login started by onSocketConnected takes the
			// stored-services path.
			automatedLogin = false;
		}
		else {
			loggedIn = false;
			loggingIn = false;

			// Action 1 makes dismissing the failure popup clear stored services and open the login
			// form.
			showFailure(errorMessage, 1);
		}
	}

	//
	// buddy list response
	//

	private void onBuddyList()
	{
		buddyListRequested = false;
		// The progress alert is closed here only when offline buddies are shown; otherwise it
		// stays until connectAllServices or resetServiceForm replaces it.
		if (MainCanvas.current.buddyList.showOffline) {
			canvas.dismissAlert();
		}
	}

	//
	// service list response
	//

	private void onServiceList()
	{
		// The flag is cleared before saving, then the whole received list is saved in one call. An
		// empty list sends the user to the add-service form; otherwise every service is connected.
		serviceListRequested = false;

		saveServices();

		if (MainCanvas.current.serviceList.size() == 0) {
			resetServiceForm();
		}
		else {
			System.out.println("About to connect to all our services !");
			connectAllServices();
		}
	}

	//
	// add service response
	//

	private void onAddService(int serviceId)
	{
		// code is the new service id, which is connected right after the success popup.
		canvas.dismissAlert();
		showInfo(Localizer.localize("The service has been successfully created."));

		connectService(serviceId);
	}

	//
	// modify service response
	//

	private void onModifyService(int serviceId)
	{
		canvas.dismissAlert();

		showInfo(Localizer.localize("The password has been changed, connecting to the IM service."));
		connectService(serviceId);
	}

	//
	// remove service response
	//

	private void onRemoveService(int serviceId)
	{
		canvas.dismissAlert();
		showInfo(Localizer.localize("The service has been successfully removed."));

		ServiceList serviceList = MainCanvas.current.serviceList;

		serviceList.remove(serviceId);

		// Buddy ids are collected in a first pass and removed in a second, so the vector being
		// scanned is not changed during the scan. Sorting is off during the batch and turned back
		// on afterwards.
		Vector buddyInfo = MainCanvas.current.buddyList.sortedBuddies;
		Vector doomedBuddyIds = new Vector();

		for (int n = 0; n < buddyInfo.size(); n++) {
			Buddy info = (Buddy) buddyInfo.elementAt(n);

			if (info.groupId == serviceId) {
				doomedBuddyIds.addElement(new Integer(info.buddyId));
			}
		}

		MainCanvas.current.buddyList.setSortEnabled(false);

		for (int n = 0; n < doomedBuddyIds.size(); n++) {
			Integer buddyIdWrapper = (Integer) doomedBuddyIds.elementAt(n);
			int buddyId = buddyIdWrapper.intValue();

			removeBuddyById(buddyId);
		}

		MainCanvas.current.buddyList.setSortEnabled(true);
		// The shrunken table is saved, and removing the last service leads the user back to the
		// add-service form.
		saveServices();

		if (serviceList.size() == 0) {
			resetServiceForm();
		}
	}

	//
	// payment information response
	//

	private void onPayment()
	{
		canvas.dismissAlert();
		showInfo(Localizer.localize("Your payment information has been successfully sent."));
	}

	//
	// logout response
	//

	private void onLogout()
	{
		canvas.dismissAlert();
		showInfo(Localizer.localize("You are now logged out."));
	}

	//
	// invite buddy response
	//

	private void onSms()
	{
		canvas.dismissAlert();
		showInfo(Localizer.localize("The SMS message has been successfully sent."));
	}

	//
	// generic server error response
	//

	public final void onServerError(String requestType, String failureType, String text)
	{
		if (canvas.exiting) {
			return;
		}

		//
		// an error during a transparent reconnect is
		// handled as a failed connection
		//

		if (reconnecting) {
			// An error during a transparent reconnect asks the worker to connect again and then
			// follows the connection-failed path. There, with reconnecting still set, the session
			// is logged out locally.
			getNetwork().connect();
			onConnectionFailed();
			return;
		}

		// The failure type and text are joined by CRLF; for example "Bad password" and "x" give
		// "Bad password\r\nx". A null text leaves only the type.
		String errorDesc = failureType;
		if (text != null) {
			errorDesc += "\r\n" + text;
		}

		// login failed

		if (loggingIn || requestType.equals("not-logged-in") || requestType.equals("unauthorized")) {
			onLogin(false, errorDesc);
			return;
		}

		// This exact failure text also clears the stored services.
		if (failureType.equals("Service not in database.")) {
			resetRecords();
		}

		showError(errorDesc, -1);
	}

	//
	// connection failed notice
	//

	public final void onConnectFailed(String message, String detail)
	{
		// The reason ends with CRLF only when a detail is present; for example "Failed" and "busy"
		// give "Failed busy\r\n".
		disconnectReason = message;

		if (detail != null) {
			disconnectReason += " " + detail + "\r\n";
		}

		// All login flags are cleared and stored services removed before the registration-edit
		// dialog opens.
		loggedIn = false;
		loggingIn = false;
		automatedLogin = false;

		resetRecords();
		canvas.confirmDialog.showDialog(ConfirmDialog.CONFIRM_DIALOG_EDIT_REGISTER);
	}

	//
	// service connected notice
	//

	public final void onServiceConnected(int serviceId)
	{
		System.out.println("Connected to service !");

		ServiceList table = MainCanvas.current.serviceList;

		// Replies for ids missing from the table change nothing, but still trigger a redraw.
		if (table.hasService(serviceId)) {
			ServerConfig info = table.getService(serviceId);

			info.connected = true;
			info.connecting = false;
		}

		MainCanvas.flush = true;
	}

	//
	// service disconnected notice
	//

	public final void onServiceDisconnected(int serviceId, String errorText, boolean reconnect)
	{
		ServiceList table = MainCanvas.current.serviceList;
		boolean wasConnected = false;

		String serviceDesc = "";

		if (table.hasService(serviceId)) {
			ServerConfig info = table.getService(serviceId);
			// The description is built before the flags are cleared, and only for services in the
			// table; an unknown id leaves it empty.
			serviceDesc = describeService(serviceId, true);

			wasConnected = info.connected;
			info.connected = false;
			info.connecting = false;
		}

		// Every buddy of this service gets status 4 whatever happens next.
		MainCanvas.current.buddyList.setStatusForGroup(4, serviceId);

		// Only one reconnect prompt is open at a time; while one is pending, further reconnect
		// requests fall through to the info popup below.
		if (reconnect && (reconnectServiceId == -1)) {
			reconnectServiceId = serviceId;
			canvas.confirmDialog.showDialog(ConfirmDialog.CONFIRM_DIALOG_EDIT_PASSWORD);
			return;
		}

		// The flag from before it was cleared tells whether the service had been connected or the
		// connection never succeeded.
		String message = wasConnected ? "Disconnected from" : "Unable to connect to";
		message = Localizer.localize(message);
		message = message + " " + serviceDesc;
		message += " - ";
		message = message + Localizer.localize(errorText);

		showInfo(message);

		MainCanvas.flush = true;
	}

	//
	// service information pack
	//

	public final void onServiceReceived(
		int serviceId, String type, String login,
		String password, String server, int port,
		boolean secure, boolean specifyServer, boolean specifyPort, boolean specifySecurity)
	{
		System.out.println("Got another service!");

		// A received service replaces any entry with the same id, but keeps that entry's connected
		// flag so a refresh does not mark a live service offline. connecting always starts false.
		ServerConfig info = new ServerConfig();

		info.serviceId = serviceId;
		info.type = type;
		info.login = login;
		info.password = password;
		info.server = server;
		info.port = port;
		info.secure = secure;
		info.specifyServer = specifyServer;
		info.specifyPort = specifyPort;
		info.specifySecurity = specifySecurity;
        info.connected = false;
        info.connecting = false;

		ServiceList table = MainCanvas.current.serviceList;

		if (table.hasService(serviceId)) {
			ServerConfig oldInfo = table.getService(serviceId);

			info.connected = oldInfo.connected;
		}

		table.add(info);

		// During a full list request saving waits for onServiceList; a single update is saved at
		// once.
		if (!serviceListRequested) {
			saveServices();
		}
	}

	//
	// map status codes
	//

	private static int mapStatusCode(int code)
	{
		// Maps server status codes to local ones: 0 and 1 give 4, 2 gives 0, 3 gives 3, 4 gives 2,
		// 5 and 6 give 1. Any other code gives 4.
		int status = 4;

		if (code == 0) {
			status = 4;
		}

		if (code == 1) {
			status = 4;
		}

		if (code == 2) {
			status = 0;
		}

		if (code == 3) {
			status = 3;
		}

		if (code == 4) {
			status = 2;
		}

		if (code == 5) {
			status = 1;
		}

		if (code == 6) {
			status = 1;
		}

		return status;
	}

	//
	// buddy information pack
	//

	public final void onBuddyReceived(
		int groupId, int buddyId, String group, String name, String alias,
		int buddyStatus, String message, boolean blocked, String email, String address,
		String phone, String homepage, String birthday, String gender)
	{
		System.out.println("Got another buddy, name = " + name + ", alias = " + alias + " !");

		BuddyList table = MainCanvas.current.buddyList;
		// An existing buddy is updated in place; an unknown id creates a new Buddy that is added
		// to the table at the end.
		Buddy info = table.findBuddy(buddyId);
		boolean update = true;

		if (info == null) {
			update = false;
			info = new Buddy(buddyId);
		}

		info.groupId = groupId;
		info.group = group;
		info.screenName = alias;

		// alias must not be null. An empty alias makes the screen name fall back to the name.
		if (info.screenName.length() == 0) {
			info.screenName = name;
		}

		info.name = name;
		info.status = mapStatusCode(buddyStatus);
		info.mood = message;
		info.blocked = blocked;
		info.email = email;
		info.address = address;
		info.phone = phone;
		info.homepage = homepage;
		info.birthday = birthday;
		info.gender = gender;

		if (update) {
			table.updateBuddy(info);
		}
		else {
			table.addBuddy(info);
		}
	}

	//
	// buddy status change notification
	//

	public final void onBuddyStatus(int buddyId, int buddyStatus, String mood)
	{
		System.out.println("Got buddy status !");

		BuddyList table = MainCanvas.current.buddyList;
		Buddy info = table.findBuddy(buddyId);

		// Status for an unknown buddy is ignored; otherwise the change is also logged as a system
		// line in that buddy's chat, with the status text lowercased.
		if (info == null) {
			return;
		}

		info.status = mapStatusCode(buddyStatus);
		info.mood = mood;

		table.updateBuddy(info);
		MainCanvas.current.chatList.addSystemMessage(buddyId, info.getStatusText().toLowerCase(), info.mood);
	}

	//
	// buddy removal packet
	//

	public final void removeBuddyById(int buddyId)
	{
		BuddyList table = MainCanvas.current.buddyList;

		table.removeBuddy(buddyId);
	}

	//
	// notification packet
	//

	public final void onNotification(int buddyId, String screenName, String alias)
	{
		queueNotification(buddyId, screenName, alias);
	}

	//
	// instant message arrival
	//

	public final void onMessageReceived(int buddyId, String alias, String message)
	{
		Buddy info = null;

		// A negative id skips the lookup, so such a message is never stored in a chat and always
		// produces a popup.
		if (buddyId >= 0) {
			BuddyList table = MainCanvas.current.buddyList;

			info = table.findBuddy(buddyId);
		}

		// A message from a known buddy is always added to its chat, and the open thread form
		// refreshes only when it shows that buddy.
		if (info != null) {
			ChatMessage chatMessage = new ChatMessage(buddyId, message, alias);

			MainCanvas.current.chatList.addMessage(buddyId, chatMessage);

			if (canvas.threadFrm != null) {
				if (activeChatBuddy == buddyId) {
					canvas.threadFrm.refresh();
				}
			}
		}

		// A popup is shown when the buddy is unknown, panel 5 is not on screen, or the message is
		// not for the active chat.
		boolean showNotification = false;

		if (info == null) {
			showNotification = true;
		}

		// screen 5 is the chat screen

		if (canvas.currentPanel != 5) {
			showNotification = true;
		}

		if (activeChatBuddy != buddyId) {
			showNotification = true;
		}

		if (showNotification) {
			String greeting = null;

			if (info != null) {
				greeting = info.screenName;
			}
			else {
				greeting = alias;
			}

			// The popup names a known buddy by screenName and an unknown sender by the alias that
			// came with the message; for example "Sam: hi".
			String text = greeting + ": " + message;

			int timeout = 8;

			canvas.queuePopup(text, timeout, timeout);
			MainCanvas.current.getDisplay().vibrate(1000);
		}
		else {
			// Here the message is for the chat on screen, so there is no popup; the phone vibrates
			// only when idleTicks is at least 30.
			if (idleTicks >= 30) {
				MainCanvas.current.getDisplay().vibrate(1000);

				if ((canvas.currentPanel != 5) || (activeChatBuddy != buddyId)) {
					canvas.buddyScreen.setPendingBuddy(info);
					canvas.buddyScreen.notifyNewMessage();
				}
			}
		}
	}

	//
	// get chat focus
	//

	public final void onChatFocus(int buddyId)
	{
		// Only acts when panel 5 is on screen and the focus is for the active chat buddy; it then
		// stops the typing display on the thread form.
		if (canvas.currentPanel != 5) {
			return;
		}

		if (activeChatBuddy != buddyId) {
			return;
		}

		if (canvas.threadFrm != null) {
			canvas.threadFrm.stopTyping();
		}
	}

	//
	// avatar arrival
	//

	public final void onBuddyIcon(int buddyId, String hexString)
	{
		System.out.println("Got a buddy icon !");

		BuddyList table = MainCanvas.current.buddyList;
		Buddy info = table.findBuddy(buddyId);

		if (info == null) {
			return;
		}

		// The hex text is turned into bytes and then an image. The avatar is replaced even when
		// decoding returned null, which clears any earlier picture.
		Image avatar = decodeHexImage(hexString);

		if (avatar == null) {
			System.out.println("Icon processing failed.");
		}

		info.avatar = avatar;

		MainCanvas.flush = true;
	}

	//
	// socket connection established function
	//

	public final void onSocketConnected()
	{
		System.out.println("Connected to the socket server.");
		// Reaching the socket resets the timeout and marks the session as having been connected,
		// which later enables the transparent reconnect.
		timeoutTicks = 0;
		socketConnected = true;

		// A reconnect or a manual login already sent its own login request, so no automatic login
		// is started here.
		if (reconnecting) {
			return;
		}

		if (loggingIn) {
			return;
		}

		// from record store

		String login = DataStore.userName;
		String password = DataStore.password;

		System.out.println("RecordManager says: login=" + login);

		// Without stored credentials, stored services are cleared and the welcome form opens. With
		// them, login() runs and automatedLogin is set afterwards; the flag is still in place when
		// onLogin reads it, since the reply arrives later.
		if ((login == null) || (password == null) || (login.length() <= 0) || (password.length() <= 0)) {
			automatedLogin = false;

			resetRecords();

			Forms forms = MainCanvas.current.forms;

			forms.setScreen(forms.getWelcomeForm());
			return;
		}

		login();
		automatedLogin = true;
	}

	//
	// connection failure function
	//

	public final void onConnectionFailed()
	{
		System.out.println("Worker.networkConnectionFailed called");

		//
		// ignore duplicates
		//

		if (networkWorker == null) {
			return;
		}

		if (disconnectRequested) {
			disconnectRequested = false;
			return;
		}

		if (stopRequested) {
			return;
		}

		System.out.println("Worker: connection failed !");

		timeoutTicks = 0;
		// Dropping the worker means reconnect() or the next request builds a fresh one.
		networkWorker = null;

		// After a successful socket connect, the first failure tries one silent re-login. If it
		// fails again while reconnecting, the session is logged out locally, the error shown, and
		// socketConnected cleared so later failures take the never-connected path.
		if (socketConnected) {
			if (!reconnecting) {
				System.out.println("Transparent reconnect in progress.");

				reconnect();
				return;
			}

			reconnecting = false;

			// the reconnect failed too: mark everything offline

			performLogout(false);
			onConnectionLost();

			socketConnected = false;
			return;
		}

		// from record store

		String login = DataStore.userName;
		String password = DataStore.password;

		// Never having reached the server: with no stored credentials the connection-failed form
		// opens; otherwise the usual connection error is shown.
		if ((login == null) || (password == null) || (login.length() <= 0) || (password.length() <= 0)) {
			Forms forms = MainCanvas.current.forms;

			forms.setScreen(forms.getConnectionFailedForm());
		}
		else {
			onConnectionLost();
		}
	}

	//
	// network access failed notification
	//

	public final void onNetworkDenied()
	{
		timeoutTicks = 0;

		// Shows the fatal popup, which adds the termination notice.
		showFatalError(Localizer.localize("You must allow network access to use MovaMessenger."));
	}

	//
	// open an sms or credit card form
	//

	public final void showPaymentScreen(String commandName)
	{
		// Remembers which payment screen to open once the billing dialog is confirmed and
		// showPendingScreen runs.
		pendingScreen = commandName;

		MainCanvas.current.displayMain();
		canvas.confirmDialog.showDialog(ConfirmDialog.CONFIRM_DIALOG_BILLING_ALERT);
	}

	//
	// show pending screen
	//

	public final void showPendingScreen()
	{
		String name = pendingScreen;
		Forms forms = MainCanvas.current.forms;
		Displayable screen = null;

		// Three names lead to the SMS form, the card form or the payment type list; any other
		// value leaves the screen unchanged.
		if (name == "sms") {
			screen = forms.getSmsPaymentForm();
		}
		else {
			if (name == "card") {
				screen = forms.getCreditCardForm();
			}
			else {
				if (name == "choose") {
					screen = forms.getPaymentTypeList();
				}
				else {
					return;
				}
			}
		}

		forms.setScreen(screen);
	}

	//
	// display the version upgrade page
	//

	public final void showHelp()
	{
		Forms forms = MainCanvas.current.forms;

		forms.setScreen(forms.getUpdateVersionForm());
	}

	//
	// open the info url
	//

	public final void openInfoUrl()
	{
		try {
			// Opens the descriptor's info URL and then exits, whether or not the platform request
			// succeeded.
			System.out.println("Platform request going to open URL: " + MainCanvas.current.getAppProperty("MIDlet-Info-URL"));
			MainCanvas.current.platformRequest(MainCanvas.current.getAppProperty("MIDlet-Info-URL"));
		}
		catch (Exception e) {
			// whatever
		}

		MainCanvas.current.exitMIDlet();
	}

	public final void openFailureUrl()
	{
		// Same pattern as openInfoUrl, with a fixed address.
		try {
			String url = "http://support.example/about/client_failure";
			MainCanvas.current.platformRequest(url);
		}
		catch (Exception e) {
			// whatever
		}

		MainCanvas.current.exitMIDlet();
	}

	//
	// set pending url
	//

	public final void setPendingUrl(String url)
	{
		// The URL waits in pendingUrl until the user confirms the dialog and openPendingUrl runs.
		pendingUrl = url;

		canvas.confirmDialog.showDialog(ConfirmDialog.CONFIRM_DIALOG_OPEN_URL);
	}

	//
	// open the pending url
	//

	public final void openPendingUrl()
	{
		if (pendingUrl == null) {
			return;
		}

		// A null or empty URL opens nothing, and the field is cleared after a successful open so
		// it cannot be opened twice.
		if (pendingUrl.length() == 0) {
			return;
		}

		openUrl(pendingUrl);
		pendingUrl = "";
	}

	//
	// open specified url
	//

	public final void openUrl(String url)
	{
		try {
			// notifyPaused comes before the request, and resumeRequest runs in finally, so the
			// application is asked to resume even when platformRequest throws.
			MainCanvas.current.notifyPaused();
			MainCanvas.current.platformRequest(url);
		}
		catch (Exception e) {
			// whatever..
		}
		finally {
			MainCanvas.current.resumeRequest();
		}
	}

	//
	// decoding utilities
	//

	private static byte hexDigit(char ch)
	{
		// Accepts digits and both letter cases. Any other character silently counts as 0.
		if ((ch >= '0') && (ch <= '9')) {
			return (byte) (ch - '0');
		}

		if ((ch >= 'a') && (ch <= 'f')) {
			return (byte) ((ch - 'a') + 10);
		}

		if ((ch >= 'A') && (ch <= 'F')) {
			return (byte) ((ch - 'A') + 10);
		}

		return 0;
	}

	private Image decodeHexImage(String hex)
	{
		int n = 0;
		// Each pair of characters gives one byte, high digit first: for example "4a" gives 4 * 16
		// + 10 = 74. A trailing odd character is dropped.
		int len = hex.length() / 2;

		byte[] byteArray = new byte[len];

		while (n < len) {
			byteArray[n] =
				(byte) ((hexDigit(hex.charAt(2 * n)) * 16) +
				hexDigit(hex.charAt(2 * n + 1)));

			n++;
		}

		Image img = Image.createImage(byteArray, 0, byteArray.length);

		return img;
	}

	//
	// colour scheme select
	//

	private void applyColorScheme(int value)
	{
		// The scheme index is stored even when it is outside 0 to 4. Such a value leaves the
		// canvas colours unchanged, and loadOptionsForm later selects that index.
		colorScheme = value;

		switch (colorScheme) {
			case 0:
				canvas.colourBackground = 0xF4E2BF;
				canvas.fillColor = 0xE3A733;
				canvas.borderColor = 0xDB9306;
				break;

			case 1:
				canvas.colourBackground = 0xDDDDFF;
				canvas.fillColor = 0x449DC6;
				canvas.borderColor = 0x2688B6;
				break;

			case 2:
				canvas.colourBackground = 0xE5EBAE;
				canvas.fillColor = 0x9FAB2E;
				canvas.borderColor = 0x859114;
				break;

			case 3:
				canvas.colourBackground = 0xF9D7D7;
				canvas.fillColor = 0xEF7373;
				canvas.borderColor = 0xE72C2C;
				break;

			case 4:
				canvas.colourBackground = 0xECEDEF;
				canvas.fillColor = 0x8E8E8F;
				canvas.borderColor = 0x6D6D6E;
				break;
		}
	}

	//
	// return pending options
	//

	public final int[] getOptions()
	{
		// Slots 0, 1, 3 and 6 come from buddy-list options 0 to 3, slots 2 and 4 from misc options
		// 0 and 1, and slot 5 is the colour index. applyOptions reads the same layout.
		int info[] = new int[7];
		Forms forms = MainCanvas.current.forms;
		ChoiceGroup group1 = forms.getBuddyListOptions();
		ChoiceGroup group2 = forms.getMiscOptions();
		ChoiceGroup group3 = forms.getColourChoice();

		info[0] = group1.isSelected(0) ? 1 : 0;
		info[1] = group1.isSelected(1) ? 1 : 0;
		info[2] = group2.isSelected(0) ? 1 : 0;
		info[3] = group1.isSelected(2) ? 1 : 0;
		info[4] = group2.isSelected(1) ? 1 : 0;
		info[5] = group3.getSelectedIndex();
		info[6] = group1.isSelected(3) ? 1 : 0;

		return info;
	}

	//
	// display the option form
	//

	public final void loadOptionsForm()
	{
		BuddyList table = MainCanvas.current.buddyList;
		Forms forms = MainCanvas.current.forms;
		ChoiceGroup group1 = forms.getBuddyListOptions();
		ChoiceGroup group2 = forms.getMiscOptions();
		ChoiceGroup group3 = forms.getColourChoice();

		// Fills the form from current settings using the same option positions that getOptions
		// reads back.
		group1.setSelectedIndex(0, table.showOffline);
		group1.setSelectedIndex(1, table.sortByRank);
		group1.setSelectedIndex(2, table.sortByName);
		group1.setSelectedIndex(3, hideOffline);

		group2.setSelectedIndex(0, soundEnabled);
		group2.setSelectedIndex(1, animationsEnabled);

		group3.setSelectedIndex(colorScheme, true);
	}

	//
	// apply changes
	//

	public final void applyOptions(int values[])
	{
		if (values == null) {
			return;
		}

		// A short array falls back to defaults for the missing entries, so the order has to match
		// getOptions: offline, rank, sound, name, animations, colour, hideOffline.
		int offlineOpt = values.length >= 1 ? values[0] : 0;
		int rankOpt = values.length >= 2 ? values[1] : 1;
		int soundOpt = values.length >= 3 ? values[2] : 1;
		int nameOpt = values.length >= 4 ? values[3] : 1;
		int animationsOpt = values.length >= 5 ? values[4] : 0;
		int colorOpt = values.length >= 6 ? values[5] : 0;
		int awayOpt = values.length >= 7 ? values[6] : 0;
		BuddyList table = MainCanvas.current.buddyList;

		// For example, {1, 0, 1} turns offline buddies on, rank sorting off and sound on, with
		// name sorting on by default, animations off, colour 0 and hideOffline off.
		table.setShowOffline(offlineOpt != 0);
		table.setSortByRank(rankOpt != 0);
		table.setSortByName(nameOpt != 0);

		soundEnabled = soundOpt != 0;
		animationsEnabled = animationsOpt != 0;

		applyColorScheme(colorOpt);

		// Only the flag changes here; tick() sends the matching away change on its next call while
		// logged in.
		hideOffline = awayOpt != 0;
	}
}
