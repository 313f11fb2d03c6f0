/*
 * Builds the messenger's screens and sends each screen's commands to the right action. The screens
 * cover the welcome step, account creation, login and password changes, IM service setup and
 * control, buddies, status, invites, payment and settings. Each getter builds its screen or item
 * the first time it is called, caches it in a field and returns that same object afterwards. Every
 * screen built here uses this object as its command listener. commandAction finds the screen by
 * comparing the source Displayable with those cached fields, so a screen is handled only if it
 * came from its getter. Valid input goes to MessengerController or DataStore and the main canvas
 * is shown again; invalid input raises a modal error alert over the current screen.
 */
package selrilor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.ConfirmDialog;
import unnamed.Localizer;
import unnamed.MessengerController;
import unnamed.DataStore;

/**
 * Acts as the CommandListener for every Form, List and TextBox it builds, so commands from any of
 * those screens end up in commandAction below.
 */
public class Forms implements CommandListener{

	/**
	 * Canvas that owns this object; commandAction uses it to reach the confirm dialog and the
	 * buddy edit screen. Screen switches go through MainCanvas.current instead.
	 */
	private MainCanvas canvas = null;
	
	/**
	 * One shared Cancel command is attached to most screens. commandAction checks it before
	 * anything else, so on any screen it returns to the main canvas without looking at the
	 * screen's input.
	 */
	public Command cancelCommand = null;
	/**
	 * A separate Cancel instance used only by the rename form. It is a different object from
	 * cancelCommand, so the global cancel check does not catch it and it reaches the rename branch
	 * instead.
	 */
	public Command renameCancelCommand = null;
	/**
	 * commandAction treats this command the same as cancelCommand.
	 */
	private Command exitCommand = null;
	/**
	 * One shared OK command for many screens. Since the same object comes from every screen,
	 * commandAction tells the cases apart by the Displayable, not by the command.
	 */
	public Command okCommand = null;
	public Command backCommand = null;
	
	/**
	 * Small plain system font, built on first use by getFont and shared by the descriptive
	 * StringItems.
	 */
	private Font font = null;
	private Form welcomeForm;
	private StringItem welcomeText;
	private Form emailAccountForm;
	private StringItem emailPromptText;
	private TextField emailField;
	private TextField mobileField;
	private StringItem phoneNoteText;
	private Form createAccountForm;
	private StringItem loginPromptText;
	private TextField createLoginField;
	private TextField createPasswordField;
	private TextField confirmPasswordField;
	private Form connectionFailedForm;
	private StringItem connectionFailedText;
	private TextBox sendMessageBox;
	private Command sendCommand;
	private Form loginForm;
	private Command loginCommand;
	private Command forgotPasswordCommand;
	private StringItem loginHintText;
	private TextField loginField;
	private TextField passwordField;
	private Form changePasswordForm;
	private StringItem changePasswordText;
	private TextField currentPasswordField;
	private TextField newPasswordField;
	private TextField confirmNewPasswordField;
	private Form forgotPasswordForm;
	private StringItem forgotPasswordText;
	private TextField forgotEmailField;
	private StringItem forgotNoteText;
	private List serviceList;
	private Command displayCommand;
	private Command addServiceCommand;
	private Command changePasswordCommand;
	private Command removeServiceCommand;
	private Command connectCommand;
	private Command disconnectCommand;
	private Form serviceInfoForm;
	private StringItem serviceInfoText;
	private Form addImServiceForm = null;
	private Form changeImPasswordForm = null;
	private List imNetworkList = null;
	private Form accountDetailsForm = null;
	private Form serverInfoForm = null;
	private StringItem addServiceText = null;
	private StringItem accountHintText = null;
	private TextField accountLoginField;
	private TextField accountPasswordField;
	private TextField imPasswordField;
	private TextField serverField;
	private TextField portField;
	private ChoiceGroup sslOptions;
	private Form buddyInfoForm;
	private StringItem buddyInfoText;
	private List chooseNetworkList;
	private Form addBuddyForm;
	private Form renameBuddyForm;
	private TextField buddyNameField;
	private TextField aliasField;
	private TextField newAliasField;
	private Form setStatusForm;
	private StringItem statusHintText;
	private ChoiceGroup statusChoice;
	private TextField statusMessageField;
	private Form inviteBuddyForm;
	private StringItem inviteText;
	private TextField friendNumberField;
	private Form updateVersionForm;
	private StringItem updateText;
	private Form smsPaymentForm;
	private Form creditCardForm;
	private List paymentTypeList;
	private StringItem smsPaymentText;
	private StringItem billingText;
	private TextField smsMobileField;
	private StringItem creditCardText;
	private TextField cardNumberField;
	private TextField expiryField;
	private TextField ownerNameField;
	private Form settingsForm;
	private ChoiceGroup buddyListOptions;
	private ChoiceGroup miscOptions;
	private ChoiceGroup colourChoice;
	private Form nameForm;
	private TextField nameField;
	private TextBox inputBox;
	private TextBox smsMessageBox;
	
	/**
	 * The standard commands are built once here with labels localized at that moment. All screens
	 * built later share these same objects.
	 */
	public Forms(MainCanvas canvas){

		this.canvas = canvas;
		
        okCommand = new Command(Localizer.localize("Ok"), Command.OK, 1);
        cancelCommand = new Command(Localizer.localize("Cancel"), Command.CANCEL, 1);
        renameCancelCommand = new Command(Localizer.localize("Cancel"), Command.CANCEL, 1);
        exitCommand = new Command(Localizer.localize("Exit"), Command.CANCEL, 1);
        backCommand = new Command(Localizer.localize("Back"), Command.BACK, 1);
	}
	
	/**
	 * Switches the display of the current MainCanvas to the given screen; it does not use the
	 * canvas field.
	 */
	public final void setScreen(Displayable screen)
    {
        MainCanvas.current.getDisplay().setCurrent(screen);
    }
	
	/**
	 * Shows the message in an error alert with a fixed "Error" title.
	 */
	public final void showError(String error)
	{
		showAlert("Error", error);
	}
	
    /**
     * Builds a modal error alert and shows it over the current screen. When the alert is
     * dismissed, the display returns to that screen, so entered values stay in place.
     */
    private void showAlert(String header, String error)
    {
    	
        Alert alert = new Alert(header, error, null, AlertType.ERROR);
        // With FOREVER the alert stays until the user dismisses it, so a long message is never cut
        // off by a timeout.
        alert.setTimeout(Alert.FOREVER);
        Display disp = MainCanvas.current.getDisplay();
        // The error sound plays only if the controller's soundEnabled flag is set; the alert is
        // shown either way.
        if (MessengerController.getInstance().soundEnabled) {
        	AlertType.ERROR.playSound(disp);
        }
        // The two-argument setCurrent needs the screen to return to after the alert. The current
        // screen is read just before the alert takes its place.
        disp.setCurrent(alert, disp.getCurrent());
    }
    
    public static String validateEmail(String email)
    {
    	if (email.length() < 6) return Localizer.localize("ERROR: The Email Address must be at least 6 characters.");
    	// This only checks that '@' and '.' appear somewhere; their order and position are not
    	// checked.
    	if ((email.indexOf('@') == -1) || (email.indexOf('.') == -1)) return Localizer.localize("ERROR: The Email Address must be a properly formatted email address.");
    	return "";
    }

	/**
	 * Builds the font on first use and returns the same instance after that.
	 */
	public final Font getFont()
	{
		if (font == null)
		{
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return font;
	}
	
	/**
	 * Every form getter follows the same pattern: if the field is null, build the form from its
	 * item getters, attach its commands and this listener; then return the cached form. Building
	 * again would create items already owned by the old form, which MIDP rejects.
	 */
	public final Form getWelcomeForm()
	{
		if (welcomeForm == null)
		{
			welcomeForm = new Form(Localizer.localize("Welcome"), new Item[] {getWelcomeText()});
            welcomeForm.addCommand(okCommand);
            welcomeForm.setCommandListener(this);
		}
		return welcomeForm;
	}
	
	public final StringItem getWelcomeText()
	{
		if (welcomeText == null)
		{
			welcomeText = new StringItem(null, Localizer.localize("Welcome to Movamessenger.   This program allows you to connect to all of your instant messaging networks and chat with friends.  You must already have an instant messaging account such as MSN, Yahoo, ICQ, AIM, Jabber or the like to use this software.\n\nThis software also requires Internet access to connect to the service.   You may need to subscribe to a data plan from your phone company to get Internet access.\n\nPress OK to test your Internet access now."));
			welcomeText.setFont(getFont());
		}
		return welcomeText;
	}
	
	/**
	 * The email and mobile values typed here stay in their cached fields. The create-account
	 * branch of commandAction reads them back later, after the user moves on to the next form.
	 */
	public final Form getEmailAccountForm()
	{
		if (emailAccountForm == null)
		{
			emailAccountForm = new Form(Localizer.localize("Your Email Account"), new Item[] {getEmailPromptText(), getEmailField(), getMobileField(), getPhoneNoteText()});
            emailAccountForm.addCommand(okCommand);
            emailAccountForm.addCommand(cancelCommand);
            emailAccountForm.setCommandListener(this);
		}
		return emailAccountForm;
	}
	
	/**
	 * Back returns to the email form. Because both forms and their fields are cached, going back
	 * and forth keeps what the user typed.
	 */
	public final Form getCreateAccountForm()
	{
		if (createAccountForm == null)
		{
			createAccountForm = new Form(Localizer.localize("Create MovaMessanger Account"), new Item[] {getLoginPromptText(), getCreateLoginField(), getCreatePasswordField(), getConfirmPasswordField()});
			createAccountForm.addCommand(backCommand);
            createAccountForm.addCommand(okCommand);
            createAccountForm.setCommandListener(this);
		}
		return createAccountForm;		
	}
	
	public final StringItem getEmailPromptText()
	{
		if (emailPromptText == null)
		{
			emailPromptText = new StringItem(null, Localizer.localize("Please provide us with your email address and phone number:"));
			emailPromptText.setFont(getFont());
		}
		return emailPromptText;
	}
	
	public final TextField getEmailField()
	{
		if (emailField == null)
		{
			// The field holds at most 96 characters. The EMAILADDR constraint lets the device
			// offer an email-friendly keyboard.
			emailField = new TextField(Localizer.localize("Your Email Address"), "", 96, TextField.EMAILADDR);
			// The initial input mode is only a hint; devices that do not know the mode name ignore
			// it.
			emailField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		}
		return emailField;
	}
	
	public final TextField getMobileField()
	{
		if (mobileField == null)
		{
			// A PHONENUMBER field holds at most 32 characters. The lowercase Latin hint is still
			// set, as for the text fields.
			mobileField = new TextField(Localizer.localize("Your Mobile Number"), "", 32, TextField.PHONENUMBER);
			mobileField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		}
		return mobileField;
	}
	
	public final StringItem getPhoneNoteText()
	{
		if (phoneNoteText == null)
		{
			phoneNoteText = new StringItem(null, Localizer.localize("Please ensure that your phone number includes the full area and country code.  You will need this set properly to use your account if you lose your password."));
			phoneNoteText.setFont(getFont());
		}
		return phoneNoteText;
	}
	
	public final StringItem getLoginPromptText()
	{
		if (loginPromptText == null)
		{
			loginPromptText = new StringItem(null, Localizer.localize("Please decide on a Login and Password for a new Movamail account.  This is different than your email account."));
			loginPromptText.setFont(getFont());
		}
		return loginPromptText;
	}
	
	public final TextField getCreateLoginField()
	{
		if (createLoginField == null)
		{
			// New logins are capped at 16 characters here, while commandAction requires at least
			// 5. Non-predictive input keeps predictive text from changing what the user types.
			createLoginField = new TextField(Localizer.localize("Create Login"), "", 16, TextField.INITIAL_CAPS_SENTENCE | TextField.NON_PREDICTIVE);
			createLoginField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		}
		return createLoginField;		
	}
	
	public final TextField getCreatePasswordField()
	{			
		if (createPasswordField == null)
		{
			// A null initial value gives an empty field, so this behaves the same as the "" used
			// by the confirm field.
			createPasswordField = new TextField(Localizer.localize("Create Password"), null, 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
		}
		return createPasswordField;		
	}
	
	public final TextField getConfirmPasswordField()
	{			
		if (confirmPasswordField == null)
		{
			confirmPasswordField = new TextField(Localizer.localize("Confirm Password"), "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
		}
		return confirmPasswordField;		
	}
	
	public final Form getConnectionFailedForm()
	{
		if (connectionFailedForm == null)
		{
			connectionFailedForm = new Form(Localizer.localize("Connection Failed"), new Item[] {getConnectionFailedText()});
			connectionFailedForm.addCommand(okCommand);
			connectionFailedForm.setCommandListener(this);
		}
		return connectionFailedForm;
	}
	
	public final StringItem getConnectionFailedText()
	{
		if (connectionFailedText == null)
		{
			connectionFailedText = new StringItem(null, Localizer.localize("The software was unable to connect to the Movamessenger servers. Please check your phone's settings to ensure you have the correct APN configured for Internet use.  You should contact your phone company for assistance.\n\nPress OK to connect to our trouble shooting web site."));
			connectionFailedText.setFont(getFont());
		}
		return connectionFailedText;
	}
	
	/**
	 * Passing force=true replaces the cached box with a new, empty one. commandAction compares
	 * against the field, so only the newest box gets its Send handled. With force=false the
	 * existing box is returned with any text it already holds.
	 */
	public final TextBox getSendMessageBox(boolean force)
	{
		if ((sendMessageBox == null) || force)
		{
			// The message may be up to 4096 characters; the device may allow fewer, as the TextBox
			// constructor allows.
			sendMessageBox = new TextBox(Localizer.localize("Send Message"), "", 4096, TextField.INITIAL_CAPS_SENTENCE);
			sendMessageBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
			sendMessageBox.addCommand(getSendCommand());
			sendMessageBox.addCommand(cancelCommand);
			sendMessageBox.setCommandListener(this);
		}
		return sendMessageBox;
	}
	
	/**
	 * The same Send command goes to both the chat message box and the SMS message box.
	 * commandAction uses the Displayable to tell which one it came from.
	 */
	public final Command getSendCommand()
	{
		if (sendCommand == null)
		{
			sendCommand = new Command(Localizer.localize("Send"), Command.OK, 1);
		}
		return sendCommand;		
	}
	
	/**
	 * The login and password fields are filled from DataStore only when the form is first
	 * built. Later changes to the stored values do not show up on a form that already exists.
	 */
	public final Form getLoginForm()
	{
		if (loginForm == null)
		{
			// The form's items come from their own cached getters, so getLoginField and
			// getPasswordField return the same objects this form displays.
			loginForm = new Form(Localizer.localize("Login & Password"), new Item[] {getLoginHintText(), getLoginField(), getPasswordField()});
			loginForm.addCommand(getLoginCommand());
			loginForm.addCommand(cancelCommand);
			loginForm.addCommand(getForgotPasswordCommand());
			loginForm.setCommandListener(this);
			// MIDP shows null as an empty field; MicroEmulator's TextField throws on it
			getLoginField().setString(DataStore.userName == null ? "" : DataStore.userName);
			// TextField.setString throws IllegalArgumentException if the text is longer than the
			// field's maximum, which is 16 characters for the password field and 120 for the login
			// field.
			getPasswordField().setString(DataStore.password == null ? "" : DataStore.password);
		}
		return loginForm;		
	}
	
	public final Command getForgotPasswordCommand()
	{
		if (forgotPasswordCommand == null)
		{
			// Three OK-type commands sit on the login form with equal priority. The device decides
			// how to lay them out, and commandAction tells them apart by object identity.
			forgotPasswordCommand = new Command(Localizer.localize("Forgot Password"), Command.OK, 1);
		}
		return forgotPasswordCommand;
	}
	
	public final Command getLoginCommand()
	{
		if (loginCommand == null)
		{
			loginCommand = new Command(Localizer.localize("Login"), Command.OK, 1);
		}
		return loginCommand;				
	}
	
	public final StringItem getLoginHintText()
	{
		if (loginHintText == null)
		{
			loginHintText = new StringItem(null, Localizer.localize("Set the Login and Password to use to connect to your MovaMessenger account."));
			loginHintText.setFont(getFont());
		}
		return loginHintText;
	}
	
	public final TextField getLoginField()
	{
		if (loginField == null)
		{
			// Existing logins may be up to 120 characters, while logins created in this app are
			// capped at 16.
			loginField = new TextField(Localizer.localize("Login"), null, 120, TextField.INITIAL_CAPS_SENTENCE | TextField.NON_PREDICTIVE);
			loginField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		}
		return loginField;
	}
	
	public final TextField getPasswordField()
	{
		if (passwordField == null)
		{
			passwordField = new TextField(Localizer.localize("Password"), "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
		}
		return passwordField;
	}
	
	public final Form getChangePasswordForm()
	{
		if (changePasswordForm == null)
		{
			changePasswordForm = new Form(Localizer.localize("Change Password"), new Item[] {getChangePasswordText(), getCurrentPasswordField(), getNewPasswordField(), getConfirmNewPasswordField()});
			changePasswordForm.addCommand(okCommand);
			changePasswordForm.addCommand(cancelCommand);
			changePasswordForm.setCommandListener(this);
		}
		return changePasswordForm;
	}
	
	public final StringItem getChangePasswordText()
	{
		if (changePasswordText == null)
		{
			changePasswordText = new StringItem(null, Localizer.localize("Enter your current MovaMessenger account password, and the desired new one."));
			changePasswordText.setFont(getFont());
		}
		return changePasswordText;
	}
	
	public final TextField getCurrentPasswordField()
	{
		if (currentPasswordField == null)
		{
			currentPasswordField = new TextField(Localizer.localize("Current Password"), "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
		}
		return currentPasswordField;
	}
	
	public final TextField getNewPasswordField()
	{
		if (newPasswordField == null)
		{
			newPasswordField = new TextField(Localizer.localize("New Password"), "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
		}
		return newPasswordField;
	}
	
	public final TextField getConfirmNewPasswordField()
	{
		if (confirmNewPasswordField == null)
		{
			confirmNewPasswordField = new TextField(Localizer.localize("Confirm Password"), "", 16, TextField.PASSWORD | TextField.NON_PREDICTIVE);
		}
		return confirmNewPasswordField;
	}
	
	public final Form getForgotPasswordForm()
	{
		if (forgotPasswordForm == null)
		{
			forgotPasswordForm = new Form(Localizer.localize("Forgot Password"), new Item[] {getForgotPasswordText(), getForgotEmailField(), getForgotNoteText()});
			forgotPasswordForm.addCommand(okCommand);
			forgotPasswordForm.setCommandListener(this);
		}
		return forgotPasswordForm;
	}
	
	public final StringItem getForgotPasswordText()
	{
		if (forgotPasswordText == null)
		{
			forgotPasswordText = new StringItem("", Localizer.localize("Please enter the email address that you used to create your account.  If an account is found that matches that email address it will receive an email with a link to follow to reset your password.  "));
			forgotPasswordText.setFont(getFont());
		}
		return forgotPasswordText;
	}
	
	public final TextField getForgotEmailField()
	{
		if (forgotEmailField == null)
		{
			forgotEmailField = new TextField(Localizer.localize("Your Email Address"), null, 120, TextField.EMAILADDR);
			forgotEmailField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		}
		return forgotEmailField;
	}
	
	public final StringItem getForgotNoteText()
	{
		if (forgotNoteText == null)
		{
			forgotNoteText = new StringItem("", Localizer.localize("Please note that you will not receive notification if the email address is not found.  If you cannot remember your email address that you used to register you will need to create a new account, support will not be able to help you."));
			forgotNoteText.setFont(getFont());
		}
		return forgotNoteText;
	}
	
	/**
	 * The service list is built empty; the rows it gets later come from elsewhere. All six service
	 * commands and Cancel are attached, and they all act on the selected row.
	 */
	public final List getServiceList()
	{
		if (serviceList == null)
		{
			// An empty list has no selection, so getSelectedIndex returns -1. The service branches
			// pass that value on as is.
			serviceList = new List(null, List.IMPLICIT, new String[] {}, new Image[] {});
			serviceList.addCommand(cancelCommand);
			serviceList.addCommand(getDisplayCommand());
			serviceList.addCommand(getAddServiceCommand());
			serviceList.addCommand(getChangePasswordCommand());
			serviceList.addCommand(getRemoveServiceCommand());
			serviceList.addCommand(getConnectCommand());
			serviceList.addCommand(getDisconnectCommand());
			serviceList.setCommandListener(this);
			// Choosing a row fires displayCommand instead of List.SELECT_COMMAND, so an implicit
			// select is handled by the Display branch of commandAction.
			serviceList.setSelectCommand(getDisplayCommand());
		}
		return serviceList;
	}
	
	public final Command getDisplayCommand()
	{
		if (displayCommand == null)
		{
			displayCommand = new Command(Localizer.localize("Display"), Command.OK, 1);
		}
		return displayCommand;
	}
	
	public final Command getAddServiceCommand()
	{
		if (addServiceCommand == null)
		{
			addServiceCommand = new Command(Localizer.localize("Add service"), Command.OK, 1);
		}
		return addServiceCommand;
	}
	
	public final Command getChangePasswordCommand()
	{
		if (changePasswordCommand == null)
		{
			changePasswordCommand = new Command(Localizer.localize("Change password"), Command.OK, 1);
		}
		return changePasswordCommand;
	}
	
	public final Command getRemoveServiceCommand()
	{
		if (removeServiceCommand == null)
		{
			removeServiceCommand = new Command(Localizer.localize("Remove service"), Command.OK, 1);
		}
		return removeServiceCommand;
	}
	
	public final Command getConnectCommand()
	{
		if (connectCommand == null)
		{
			connectCommand = new Command(Localizer.localize("Connect"), Command.OK, 1);
		}
		return connectCommand;
	}
		
	public final Command getDisconnectCommand()
	{
		if (disconnectCommand == null)
		{
			disconnectCommand = new Command(Localizer.localize("Disconnect"), Command.OK, 1);
		}
		return disconnectCommand;		
	}
	
	public final Form getServiceInfoForm()
	{
		if (serviceInfoForm == null)
		{
			serviceInfoForm = new Form(Localizer.localize("Service Information"), new Item[] {getServiceInfoText()});
			serviceInfoForm.addCommand(okCommand);
			serviceInfoForm.setCommandListener(this);
		}
		return serviceInfoForm;		
	}
	
	public final StringItem getServiceInfoText()
	{
		if (serviceInfoText == null)
		{
			// The info text starts empty; commandAction shows this form right after asking the
			// controller for the selected service's details.
			serviceInfoText = new StringItem(null, "");
		}
		return serviceInfoText;		
	}
	
	public final Form getAddImServiceForm()
	{
		if (addImServiceForm == null)
		{
			// OK on this form only moves on to the network list, so the form is a prompt before
			// the choice is made.
			addImServiceForm = new Form(Localizer.localize("Add IM Service"), new Item[] {getAddServiceText()});
			addImServiceForm.addCommand(okCommand);
			addImServiceForm.addCommand(cancelCommand);
			addImServiceForm.setCommandListener(this);
		}
		return addImServiceForm;
	}
	
	public final Form getChangeImPasswordForm()
	{
		if (changeImPasswordForm == null)
		{
			// The prompt item comes from getImPasswordText, which caches it in the accountHintText
			// field.
			changeImPasswordForm = new Form(Localizer.localize("Change IM Password"), new Item[] {getImPasswordText(), getImPasswordField()});
			changeImPasswordForm.addCommand(okCommand);
			changeImPasswordForm.addCommand(cancelCommand);
			changeImPasswordForm.setCommandListener(this);
		}
		return changeImPasswordForm;
	}
	
	public final StringItem getAddServiceText()
	{
		if (addServiceText == null)
		{
			addServiceText = new StringItem(null, Localizer.localize("Please select the type of Instant Messaging service you wish to add.  You must already have an account with that service."));
			addServiceText.setFont(getFont());
		}
		return addServiceText;
	}
	
	/**
	 * The item is stored in accountHintText, not in a field named after the method. Each time,
	 * this getter returns that one cached item.
	 */
	public final StringItem getImPasswordText()
	{
		if (accountHintText == null)
		{
			accountHintText = new StringItem(null, Localizer.localize("Please enter the password for the IM service."));
			accountHintText.setFont(getFont());
		}
		return accountHintText;
	}
	
	public final List getImNetworkList()
	{
		if (imNetworkList == null)
		{
			// The twelve names are fixed in this order. commandAction tests indices 1, 4 and 6
			// directly, so inserting or reordering names changes which networks get the special
			// handling.
			imNetworkList = new List(Localizer.localize("IM Network"), List.IMPLICIT, new String[] { "MSN", "Yahoo", "AIM", "ICQ", "GTalk", "QQ", "Jabber", "Gadu-Gadu", "GroupWise", "IRC", "SIMPLE", "Zephyr" }, new Image[] { null,
					null, null, null, null, null, null, null, null, null, null, null });
			// The first network is selected from the start, so OK always has a valid index.
			imNetworkList.setSelectedIndex(0, true);
			imNetworkList.addCommand(okCommand);
			imNetworkList.addCommand(cancelCommand);
			imNetworkList.setCommandListener(this);
			// Choosing a row acts like pressing OK, which hands the index to the controller and
			// opens the account details form.
			imNetworkList.setSelectCommand(okCommand);
		}
		return imNetworkList;
	}
	
	public final Form getAccountDetailsForm()
	{
		if (accountDetailsForm == null)
		{
			accountDetailsForm = new Form(Localizer.localize("Account Details"), new Item[] {getAccountLoginField(), getAccountPasswordField()});
			accountDetailsForm.addCommand(okCommand);
			accountDetailsForm.addCommand(cancelCommand);
			accountDetailsForm.setCommandListener(this);
		}
		return accountDetailsForm;
	}
	
	public final Form getServerInfoForm()
	{
		if (serverInfoForm == null)
		{
			// Only the Jabber path described in commandAction reaches this form, after the account
			// details have been checked.
			serverInfoForm = new Form(Localizer.localize("Server Information"), new Item[] {getServerField(), getPortField(), getSslOptions()});
			serverInfoForm.addCommand(okCommand);
			serverInfoForm.addCommand(cancelCommand);
			serverInfoForm.setCommandListener(this);
		}
		return serverInfoForm;
	}
	
	public final TextField getAccountLoginField()
	{
		if (accountLoginField == null)
		{
			accountLoginField = new TextField(Localizer.localize("Login"), null, 120, TextField.INITIAL_CAPS_SENTENCE);
			accountLoginField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		}
		return accountLoginField;
	}
	
	public final TextField getAccountPasswordField()
	{
		if (accountPasswordField == null)
		{
			// IM service passwords may be up to 30 characters, longer than the 16 allowed for the
			// app's own account.
			accountPasswordField = new TextField(Localizer.localize("Password"), "", 30, TextField.PASSWORD | TextField.NON_PREDICTIVE);
		}
		return accountPasswordField;
	}
	
	public final TextField getImPasswordField()
	{
		if (imPasswordField == null)
		{
			imPasswordField = new TextField(Localizer.localize("Password"), "", 30, TextField.PASSWORD | TextField.NON_PREDICTIVE);
		}
		return imPasswordField;
	}
	
	public final TextField getServerField()
	{
		if (serverField == null)
		{
			serverField = new TextField(Localizer.localize("Server"), null, 60, TextField.INITIAL_CAPS_SENTENCE);
			serverField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		}
		return serverField;
	}
	
	public final TextField getPortField()
	{
		if (portField == null)
		{
			// The NUMERIC constraint limits the field to an optional minus sign and digits.
			// commandAction still parses the text and checks its range.
			portField = new TextField(Localizer.localize("Port"), null, 20, TextField.NUMERIC);
		}
		return portField;
	}
	
	public final ChoiceGroup getSslOptions()
	{
		if (sslOptions == null)
		{
			// A single checkbox with SSL turned off by default.
			sslOptions = new ChoiceGroup(Localizer.localize("Options"), ChoiceGroup.MULTIPLE, new String[] { Localizer.localize("Enable SSL") }, new Image[] { null });
			sslOptions.setSelectedFlags(new boolean[] { false });
		}
		return sslOptions;
	}
	
	public final Form getBuddyInfoForm()
	{
		if (buddyInfoForm == null)
		{
			buddyInfoForm = new Form(Localizer.localize("Buddy Information"), new Item[] {getBuddyInfoText()});
			buddyInfoForm.addCommand(okCommand);
			buddyInfoForm.setCommandListener(this);
		}
		return buddyInfoForm;
	}
	
	public final StringItem getBuddyInfoText()
	{
		if (buddyInfoText == null)
		{
			buddyInfoText = new StringItem(null, "");
		}
		return buddyInfoText;
	}
	
	public final List getChooseNetworkList()
	{
		if (chooseNetworkList == null)
		{
			// Like the service list, this list is built empty and the code here adds no rows. Its
			// selected index is read when a buddy is added.
			chooseNetworkList = new List(Localizer.localize("Choose Buddy Network"), List.IMPLICIT, new String[] {}, new Image[] {});
			chooseNetworkList.addCommand(cancelCommand);
			chooseNetworkList.addCommand(okCommand);
			chooseNetworkList.setCommandListener(this);
			// Choosing a network row acts like OK and opens the add-buddy form.
			chooseNetworkList.setSelectCommand(okCommand);
		}		
		return chooseNetworkList;
	}
	
	public final Form getAddBuddyForm()
	{
		if (addBuddyForm == null)
		{
			addBuddyForm = new Form(Localizer.localize("Add Buddy"), new Item[] {getBuddyNameField(), getAliasField()});
			addBuddyForm.addCommand(okCommand);
			addBuddyForm.addCommand(cancelCommand);
			addBuddyForm.setCommandListener(this);
		}
		return addBuddyForm;
	}
	
	public final Form getRenameBuddyForm()
	{
		if (renameBuddyForm == null)
		{
			renameBuddyForm = new Form(Localizer.localize("Rename Buddy"), new Item[] {getNewAliasField()});
			renameBuddyForm.addCommand(okCommand);
			// This form uses renameCancelCommand instead of the shared Cancel. That cancel is
			// handled in the rename branch, which also returns to the main canvas without a redraw
			// flag.
			renameBuddyForm.addCommand(renameCancelCommand);
			renameBuddyForm.setCommandListener(this);
		}
		return renameBuddyForm;
	}
	
	public final TextField getBuddyNameField()
	{
		if (buddyNameField == null)
		{
			buddyNameField = new TextField(Localizer.localize("Name"), null, 60, TextField.INITIAL_CAPS_SENTENCE | TextField.NON_PREDICTIVE);
			buddyNameField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		}
		return buddyNameField;
	}
	
	public final TextField getAliasField()
	{
		if (aliasField == null)
		{
			aliasField = new TextField(Localizer.localize("Alias (optional)"), null, 60, TextField.NON_PREDICTIVE);
		}
		return aliasField;
	}
	
	public final TextField getNewAliasField()
	{
		if (newAliasField == null)
		{
			newAliasField = new TextField(Localizer.localize("Enter new alias"), null, 60, TextField.NON_PREDICTIVE);
		}
		return newAliasField;
	}
	
	public final Form getSetStatusForm()
	{
		if (setStatusForm == null)
		{
			setStatusForm = new Form(Localizer.localize("Set Status"), new Item[] {getStatusHintText(), getStatusChoice(), getStatusMessageField()});
			setStatusForm.addCommand(okCommand);
			setStatusForm.addCommand(cancelCommand);
			setStatusForm.setCommandListener(this);
		}
		return setStatusForm;
	}
	
	public final StringItem getStatusHintText()
	{
		if (statusHintText == null)
		{
			statusHintText = new StringItem(null, Localizer.localize("Fill in your desired status and, optionally, the status message."));
		}
		return statusHintText;
	}
	
	/**
	 * Selects the status radio button that matches a status string. "available", "away",
	 * "unavailable" and "invisible" map to 0 to 3; any other string falls back to 0. For example,
	 * applyStatus("away") selects the second entry, and applyStatus("busy") selects the first
	 * because it matches none of the four names.
	 */
	public final void applyStatus(String status)
	{
		int selected = 0;
		if (status.equals("available"))
		{
			selected = 0;
		}else if (status.equals("away"))
		{
			selected = 1;
		}else if (status.equals("unavailable"))
		{
			selected = 2;		
		}else if (status.equals("invisible"))
		{
			selected = 3;
		}
		getStatusChoice().setSelectedIndex(selected, true);
	}
	
	/**
	 * Does the reverse of applyStatus: the selected index becomes the status string sent to the
	 * controller. Index 2 is labelled "Busy" but returns "unavailable", so applyStatus and this
	 * method round-trip only through those four strings. An index outside 0 to 3 returns
	 * "available".
	 */
	public final String getStatusValue()
	{
		int selected = getStatusChoice().getSelectedIndex();
		if (selected == 0)
		{
			return "available";
		}else if (selected == 1)
		{
			return "away";
		}else if (selected == 2)
		{
			return "unavailable";
		}else if (selected == 3)
		{
			return "invisible";
		}
		return "available";
	}
	
	public final ChoiceGroup getStatusChoice()
	{
		if (statusChoice == null)
		{
			// An EXCLUSIVE group always has exactly one entry selected, and "Available" is the
			// default. The order of the labels must match the index mapping in applyStatus and
			// getStatusValue.
			statusChoice = new ChoiceGroup(Localizer.localize("Status"), ChoiceGroup.EXCLUSIVE, new String[] { Localizer.localize("Available"), Localizer.localize("Away"), Localizer.localize("Busy"), Localizer.localize("Invisible") }, new Image[] { null, null, null, null });
			statusChoice.setSelectedFlags(new boolean[] {true, false, false, false});
		}
		return statusChoice;
	}
	
	public final TextField getStatusMessageField()
	{
		if (statusMessageField == null)
		{
			// Optional free text up to 255 characters. The set-status branch passes it on even
			// when it is empty.
			statusMessageField = new TextField(Localizer.localize("Status Message"), null, 255, TextField.ANY);
		}
		return statusMessageField;
	}
	
	public final Form getInviteBuddyForm()
	{
		if (inviteBuddyForm == null)
		{
			inviteBuddyForm = new Form(Localizer.localize("Invite Buddy"), new Item[] {getInviteText(), getFriendNumberField()});
			inviteBuddyForm.addCommand(okCommand);
			inviteBuddyForm.addCommand(cancelCommand);
			inviteBuddyForm.setCommandListener(this);
		}
		return inviteBuddyForm;
	}
	
	public final StringItem getInviteText()
	{
		if (inviteText == null)
		{
			inviteText = new StringItem(null, Localizer.localize("Send a SMS to your friend with a link for them to get MovaMessenger."));
		}
		return inviteText;
	}
	
	public final TextField getFriendNumberField()
	{
		if (friendNumberField == null)
		{
			// The field starts empty, and the invite branch rejects only an empty number.
			friendNumberField = new TextField(Localizer.localize("Your friend's mobile number:"), null, 32, TextField.PHONENUMBER);
		}
		return friendNumberField;
	}
	
	public final Form getUpdateVersionForm()
	{
		if (updateVersionForm == null)
		{
			updateVersionForm = new Form(Localizer.localize("Update Version"), new Item[] {getUpdateText()});
			updateVersionForm.addCommand(okCommand);
			updateVersionForm.setCommandListener(this);
		}
		return updateVersionForm;
	}
	
	public final StringItem getUpdateText()
	{
		if (updateText == null)
		{
			updateText = new StringItem(null, Localizer.localize("This software is out of date, you should upgrade it.  Press OK to download a new version."));
		}
		return updateText;
	}
	
	public final Form getSmsPaymentForm()
	{
		if (smsPaymentForm == null)
		{
			// The billing StringItem becomes owned by this form when the form is built.
			smsPaymentForm = new Form(Localizer.localize("SMS Payment"), new Item[] {getSmsPaymentText(), getSmsMobileField(), getBillingText()});
			smsPaymentForm.addCommand(okCommand);
			smsPaymentForm.addCommand(cancelCommand);
			smsPaymentForm.setCommandListener(this);
		}
		return smsPaymentForm;
	}
	
	public final Form getCreditCardForm()
	{
		if (creditCardForm == null)
		{
			// MIDP lets an Item belong to only one Form. The billing notice is therefore copied
			// into a new StringItem here instead of reusing getBillingText(), which the SMS
			// payment form may already own.
			creditCardForm = new Form(Localizer.localize("Credit Card Payment"), new Item[] {getCreditCardText(), getCardNumberField(), getExpiryField(), getOwnerNameField(), new StringItem(null, getBillingText().getText())});
			creditCardForm.addCommand(okCommand);
			creditCardForm.addCommand(cancelCommand);
			creditCardForm.setCommandListener(this);			
		}
		return creditCardForm;
	}
	
	public final List getPaymentTypeList()
	{
		if (paymentTypeList == null)
		{
			paymentTypeList = new List(Localizer.localize("Choose Payment Type"), List.IMPLICIT, new String[] {Localizer.localize("SMS Billing"), Localizer.localize("Credit Card")}, new Image[] {null, null});
			// For an IMPLICIT list, MIDP selects the first element when no flag is true. Passing
			// all false therefore leaves "SMS Billing" (index 0) selected.
			paymentTypeList.setSelectedFlags(new boolean[] {false, false});
			paymentTypeList.addCommand(okCommand);
			paymentTypeList.addCommand(cancelCommand);
			paymentTypeList.setCommandListener(this);
			// Choosing a row acts like OK, and the payment branch opens the form for the chosen
			// index.
			paymentTypeList.setSelectCommand(okCommand);
		}
		return paymentTypeList;
	}
	
	public final StringItem getSmsPaymentText()
	{
		if (smsPaymentText == null)
		{
			smsPaymentText = new StringItem(null, Localizer.localize("The free trial of this software has expired.  You will need to pay to continue to use it unrestricted.   Please enter your mobile number to subscriber through text message."));
		}
		return smsPaymentText;
	}
	
	public final StringItem getBillingText()
	{
		if (billingText == null)
		{
			billingText = new StringItem(null, Localizer.localize("You will be billed $1 per month."));
		}
		return billingText;
	}
	
	public final StringItem getCreditCardText()
	{
		if (creditCardText == null)
		{
			creditCardText = new StringItem(null, Localizer.localize("The free trial of this software has expired.  You will need to pay to continue to use it unrestricted.   Please enter your credit card information to subscribe through text message."));
		}
		return creditCardText;
	}
	
	public final TextField getSmsMobileField()
	{
		if (smsMobileField == null)
		{
			smsMobileField = new TextField(Localizer.localize("Mobile Number"), null, 32, TextField.PHONENUMBER);
		}
		return smsMobileField;
	}
	
	public final TextField getCardNumberField()
	{
		if (cardNumberField == null)
		{
			cardNumberField = new TextField(Localizer.localize("Card Number"), null, 120, TextField.NUMERIC);
		}
		return cardNumberField;
	}
	
	public final TextField getExpiryField()
	{
		if (expiryField == null)
		{
			// A constraint of 0 is TextField.ANY, so the expiry date is free text; the only check
			// on it is that it is not empty.
			expiryField = new TextField(Localizer.localize("Expiry Date"), null, 120, 0);
			expiryField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		}
		return expiryField;
	}
	
	public final TextField getOwnerNameField()
	{
		if (ownerNameField == null)
		{
			ownerNameField = new TextField(Localizer.localize("Owner Name"), null, 120, 0);
		}
		return ownerNameField;
	}
	
	public final Form getSettingsForm()
	{
		if (settingsForm == null)
		{
			settingsForm = new Form(Localizer.localize("Settings"), new Item[] {getBuddyListOptions(), getMiscOptions(), getColourChoice()});
			settingsForm.addCommand(okCommand);
			settingsForm.addCommand(cancelCommand);
			settingsForm.setCommandListener(this);
		}
		return settingsForm;
	}
	
	public final ChoiceGroup getBuddyListOptions()
	{
		if (buddyListOptions == null)
		{
			// The four buddy-list checkboxes default to off, off, on, off, so only "Use Groups"
			// starts selected.
			buddyListOptions = new ChoiceGroup(Localizer.localize("Buddy List"), ChoiceGroup.MULTIPLE, new String[] {Localizer.localize("Show Offline Buddies"), Localizer.localize("Sort By Status"), Localizer.localize("Use Groups"), Localizer.localize("Show Buddy Icons")}, new Image[] {null, null, null, null});
			buddyListOptions.setSelectedFlags(new boolean[] {false, false, true, false});
		}
		return buddyListOptions;
	}
	
	public final ChoiceGroup getMiscOptions()
	{
		if (miscOptions == null)
		{
			miscOptions = new ChoiceGroup(Localizer.localize("Miscellaneous"), ChoiceGroup.MULTIPLE, new String[] {Localizer.localize("Play Sound on Alert"), Localizer.localize("Use Animations")}, new Image[] {null, null});
			// Sound on alerts starts enabled and animations start disabled.
			miscOptions.setSelectedFlags(new boolean[] {true, false});
		}
		return miscOptions;
	}
	
	public final ChoiceGroup getColourChoice()
	{
		if (colourChoice == null)
		{
			// A POPUP group selects its first entry when built, so "Orange" is the default colour
			// choice.
			colourChoice = new ChoiceGroup(Localizer.localize("UI Colour"), ChoiceGroup.POPUP, new String[] {Localizer.localize("Orange"), Localizer.localize("Blue"), Localizer.localize("Green"), Localizer.localize("Red"), Localizer.localize("Black")}, null);
		}
		return colourChoice;
	}
	
	public final TextField getNameField()
	{
		if (nameField == null)
		{
			// The value of this field is what the nameForm branch of commandAction sends as the
			// presence name.
			nameField = new TextField(Localizer.localize("Name"), null, 120, TextField.INITIAL_CAPS_SENTENCE);
		}
		return nameField;
	}
	
	/**
	 * Passing create=true replaces the cached box with a new, empty one, and commandAction matches
	 * only that newest box. phoneNumber takes effect only when the box is built; with create=false
	 * an existing box keeps the constraint it was built with.
	 */
	public final TextBox getInputBox(boolean create, boolean phoneNumber)
	{
		if ((inputBox == null) || create)
		{
			// The title is empty and the limit is 255 characters. The phoneNumber flag chooses
			// between digit input and sentence-capitalised text.
			inputBox = new TextBox("", "", 255, phoneNumber ? TextField.PHONENUMBER : TextField.INITIAL_CAPS_SENTENCE);
			inputBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
			inputBox.addCommand(okCommand);
            inputBox.addCommand(cancelCommand);
            inputBox.setCommandListener(this);
		}
		return inputBox;
	}
	
	/**
	 * Works like getSendMessageBox: create=true gives a new, empty box and makes it the one
	 * commandAction recognises.
	 */
	public final TextBox getSmsMessageBox(boolean create)
	{
		if ((smsMessageBox == null) || create)
		{
			smsMessageBox = new TextBox(Localizer.localize("Send SMS Message"), "", 4096, TextField.INITIAL_CAPS_SENTENCE);
			smsMessageBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
			smsMessageBox.addCommand(getSendCommand());
			smsMessageBox.addCommand(cancelCommand);
			smsMessageBox.setCommandListener(this);
		}
		return smsMessageBox;
	}
	
	/**
	 * Sends each command to its handler. The shared Cancel and Exit commands are handled first for
	 * every screen. After that the handler is chosen by which cached screen d is, and within it by
	 * which command c is. Invalid input leaves the user on the same screen under an error alert.
	 * Valid input is passed on and usually ends with a return to the main canvas.
	 */
	public void commandAction(Command c, Displayable d) {
        // Checked before any screen match, so Cancel never runs a screen's own logic. For example,
        // Cancel on the create-account form keeps nothing the user typed in DataStore.
        if ((c == this.cancelCommand) || (c == this.exitCommand))
        {
        	MainCanvas.current.displayMain(false);
        	return;
        }
        // This welcome check stands apart from the else-if chain below. Since d is the welcome
        // form, none of the later comparisons match, so only this branch runs.
        if (d == welcomeForm)
        {
        	if (c == okCommand)
        	{
        		setScreen(getEmailAccountForm());
        	}
        }
        if (d == connectionFailedForm)
        {
        	if (c == okCommand)
        	{
        		// OK on the connection-failure form asks the controller to open the failure URL
        		// and does not change the current screen here.
        		MessengerController.getInstance().openFailureUrl();
        	}        
        }else if (d == emailAccountForm)
        {
        	if (c == okCommand)
        	{
        		// validateEmail returns an empty string when the address passes, so any text in
        		// err means the address was rejected.
        		String err = validateEmail(getEmailField().getString());
        		if (err.length() > 0)
        		{
        			showError(err);
        		}else{
        			setScreen(getCreateAccountForm());
        		}
        	}
        }else if (d == createAccountForm)
        {
        	if (c == backCommand)
        	{
        		setScreen(getEmailAccountForm());
        	}else if (c == okCommand)
        	{
        		// The checks run in order, and only the first failure is reported: login length,
        		// then password length, then the match with the confirm field. For example, login
        		// "bob" fails at once even if the passwords also differ.
        		if (getCreateLoginField().getString().length() < 5)
        		{
        			showError(Localizer.localize("Your new Login must be at least 5 characters."));
        		}else if (getCreatePasswordField().getString().length() < 5)
        		{
        			showError(Localizer.localize("Your new password must be at least 5 characters."));
        		}else if (!getCreatePasswordField().getString().equals(getConfirmPasswordField().getString()))
        		{
        			showError(Localizer.localize("Your passwords do not match."));
        		}else{	
        			// The email and mobile values come from the cached fields of the previous
        			// form; the create-account form has no fields for them.
        			String email = getEmailField().getString();
        			String mobile = getMobileField().getString();
        			String login = getCreateLoginField().getString();
        			String password = getCreatePasswordField().getString();
	        		// The returned instance is not kept; the fields set next are static on
	        		// DataStore.
	        		DataStore.getInstance();
	        		DataStore.userName = login;
	        		DataStore.password = password;
	        		// Clearing serverHost before the request means no earlier server value is left
	        		// in DataStore when the new account is created.
	        		DataStore.serverHost = null;
	        		// The main canvas is shown before the request is sent. The request gets the
	        		// values read from the form, not the ones just stored in DataStore.
	        		MainCanvas.current.displayMain();
	            	MessengerController.getInstance().createAccount(login, password, email, mobile);
        		}
        	}
        }else if (d == sendMessageBox)
        {
        	if (c == sendCommand)
        	{
        		// getSendMessageBox(false) returns the cached box, which is the same object as d
        		// at this point.
        		String msg =getSendMessageBox(false).getString();
        		// An empty message does nothing: the box stays on screen and nothing is sent.
        		if ((msg != null) && (msg.length() > 0))
        		{
        			MainCanvas.current.displayMain();
        			MessengerController.getInstance().sendChatMessage(msg);
        		}
        	}
        }else if (d == loginForm)
        {
        	if (c == loginCommand)
        	{
        		// Unlike the create-account flow, the password length is checked before the login
        		// length, so an account with both too short reports the password error.
        		if (getPasswordField().getString().length() < 5)
        		{
        			showError(Localizer.localize("Your password must be at least 5 characters."));
        		}else if (getLoginField().getString().length() < 5)
        		{
        			showError(Localizer.localize("Your login must be at least 5 characters."));
        		}else{
        			DataStore.getInstance();
        			// The typed values replace the stored credentials before the save below and
        			// before the controller logs in.
        			DataStore.userName = (getLoginField().getString());
        			DataStore.password = (getPasswordField().getString());
	        		DataStore.serverHost = null;
	        		// If saving the credentials fails, the failure is swallowed. The login still
	        		// goes ahead with the values held in DataStore.
	        		try
	        		{
	        			DataStore.saveSettings();
	        		}catch (Exception e){}
	        		MainCanvas.current.displayMain();
	            	MessengerController.getInstance().login();
        		}
        	}else if (c == forgotPasswordCommand)
        	{
        		setScreen(getForgotPasswordForm());
        	}
        }else if (d == changePasswordForm)
        {
        	if (c == okCommand)
        	{
        		// The current password only has to be non-empty here. Checking it against the real
        		// password is left to the controller call.
        		String oldPw = getCurrentPasswordField().getString();
        		String newPw = getNewPasswordField().getString();
        		String confirmPw = getConfirmNewPasswordField().getString();
        		if (oldPw.length() == 0){
        			showError(Localizer.localize("Please provide your current password."));
        		}else if (newPw.length() < 5){
        			showError(Localizer.localize("Please use at least 5 characters for your new password."));
        		}else if (!newPw.equals(confirmPw)){
        			showError(Localizer.localize("Passwords do not match."));
        		}else{
        			// The change request is handed to the controller before the main canvas is
        			// shown.
        			MessengerController.getInstance().sendPacket(oldPw, newPw);
        			MainCanvas.current.displayMain();
        		}
        	}
        }else if (d == forgotPasswordForm)
        {
        	if (c == okCommand)
        	{
        		// The forgot-password address goes through the same validateEmail rules as the
        		// address used to create an account.
        		String err = validateEmail(getForgotEmailField().getString());
        		if (err.length() > 0)
        		{
        			showError(err);
        		}else {
        			MainCanvas.current.displayMain();
        			// The field is read again here; it is the same text that passed validation
        			// just above.
        			MessengerController.getInstance().sendCommand(getForgotEmailField().getString());
        		}
        	}
        }else if (d == serviceList)
        {
        	if (c == displayCommand)
        	{
        		// The controller is given the selected row first, and then the info form is shown.
        		MessengerController.getInstance().showServiceDetails(getServiceList().getSelectedIndex());
        		setScreen(getServiceInfoForm());
        	}else if (c == addServiceCommand)
        	{
        		// Add service only calls the controller; no screen is changed here.
        		MessengerController.getInstance().resetServiceForm();
        	}else if (c == changePasswordCommand)
        	{
        		// Change password passes the selected row index to the controller's editService.
        		MessengerController.getInstance().editService(getServiceList().getSelectedIndex());
        	}else if (c == removeServiceCommand)
        	{
        		MainCanvas.current.displayMain(false);
        		// The selected row is stored on the controller before the confirm dialog opens,
        		// and the main canvas is shown first.
        		MessengerController.getInstance().editedServiceId = getServiceList().getSelectedIndex();        		
        		canvas.confirmDialog.showDialog(ConfirmDialog.CONFIRM_DIALOG_DELETE_SERVICE);
        	}else if (c == connectCommand)
        	{
        		// A row index of -1 on an empty list is passed to getServiceIdAt as is.
        		int sel = getServiceList().getSelectedIndex();
        		// The row index is mapped to a service id, and the connected check and the
        		// connect call use that id, not the row.
        		int service = MessengerController.getInstance().getServiceIdAt(sel);
        		// Connect works only on a disconnected service; otherwise an error is shown and
        		// the list stays on screen.
        		if (!MessengerController.getInstance().isServiceConnected(service))
        		{
    				MainCanvas.current.displayMain(false);
        			MessengerController.getInstance().connectService(service);
        		}else{
        			showError(Localizer.localize("This service is already connected."));
        		}
        	}else if (c == disconnectCommand)
        	{
        		// Disconnect does the reverse of connect: it needs the service to be connected,
        		// and it maps the row to an id in the same way.
        		int sel = getServiceList().getSelectedIndex();
        		int service = MessengerController.getInstance().getServiceIdAt(sel);
        		if (MessengerController.getInstance().isServiceConnected(service))
        		{
    				MainCanvas.current.displayMain(false);
        			MessengerController.getInstance().disconnectService(service);
        		}else{
        			showError(Localizer.localize("This service is not connected."));
        		}
        	}
        }else if (d == serviceInfoForm)
        {
        	if (c == okCommand)
        	{
        		// OK on the info form returns to the same cached service list, not to the main
        		// canvas.
        		setScreen(getServiceList());
        	}
        }else if (d == addImServiceForm)
        {
        	if (c == okCommand)
        	{
        		setScreen(getImNetworkList());
        	}        	
        }else if (d == changeImPasswordForm)
        {
        	if (c == okCommand)
        	{
        		String password = getImPasswordField().getString();
        		// Only the length is checked; at least 5 characters is accepted. The password is
        		// not passed to saveService here.
        		if (password.length() >= 5)
        		{
        			MainCanvas.current.displayMain();
        			MessengerController.getInstance().saveService();
        		}else{
        			showError(Localizer.localize("Please provide a valid password."));
        		}
        	}
        }else if (d == imNetworkList)
        {
        	if (c == okCommand)
        	{
        		// The controller is told which network was chosen before the account details form
        		// appears.
        		MessengerController.getInstance().updateIdLabel(getImNetworkList().getSelectedIndex());
        		setScreen(getAccountDetailsForm());
        	}
        }else if (d == accountDetailsForm)
        {
        	if (c == okCommand)
        	{
        		String id = getAccountLoginField().getString();
        		String password = getAccountPasswordField().getString();
        		// The login and password must each be at least 5 characters, and the login is
        		// checked before the password. The checks use the text as typed, before any suffix
        		// is added or removed below.
        		if (id.length() < 5)
        		{
	        		showError(Localizer.localize("Please provide a valid login name."));
        		}else if (password.length() < 5)
        		{
        			showError(Localizer.localize("Please provide a valid password."));
        		}else{
        			
        			// Jabber (index 6) asks for the server details first
        			if (getImNetworkList().getSelectedIndex() != 6){
        				
        				// GTalk logins need the full address, Yahoo logins must not have the domain
        				if ((getImNetworkList().getSelectedIndex() == 4) && !(id.endsWith("@gmail.com")))
        				{
        					getAccountLoginField().setString(id + "@gmail.com");
        				}
        				// The length check and the substring use the same ten-character suffix.
        				if ((getImNetworkList().getSelectedIndex() == 1) && id.endsWith("@yahoo.com"))
        				{
        					getAccountLoginField().setString(id.substring(0, id.length() - 10));
        				}
        				MainCanvas.current.displayMain();
        				MessengerController.getInstance().saveService();
        			}else{
        				// For this network the service is not saved yet; saving happens from the
        				// server info form once the server and port pass their checks.
        				setScreen(getServerInfoForm());
        			}
        		}
        	}
        }else if (d == serverInfoForm)
        {
        	if (c == okCommand)
        	{
        		String server = getServerField().getString();
        		// Port stays 0 when parsing fails. For example, an empty field throws
        		// NumberFormatException, the exception is caught, and the value 0 is then rejected
        		// by the range check.
        		int port = 0;
        		try
        		{
        			port = Integer.parseInt(getPortField().getString());
        		}catch (Exception ignored){}
        		// The server name must have at least 5 characters, and this is checked before the
        		// port.
        		if (server.length() < 5)
        		{
        			showError(Localizer.localize("Please provide a valid server name."));
        		}else if ((port >= 65536) || (port <= 0))
        		{
        			showError(Localizer.localize("Please provide a valid port number."));
        		}else{
    				MainCanvas.current.displayMain();
    				MessengerController.getInstance().saveService();
        		}
        	}        	
        }else if (d == buddyInfoForm)
        {
        	if (c == okCommand)
        	{
        		MainCanvas.current.displayMain();
        	}
        }else if (d == chooseNetworkList)
        {
        	if (c == okCommand)
        	{
        		setScreen(getAddBuddyForm());
        	}
        }else if (d == addBuddyForm)
        {
        	if (c == okCommand)
        	{
        		String name = getBuddyNameField().getString();
        		String alias = getAliasField().getString();
        		// A buddy name needs at least 2 characters. The alias is optional and is passed on
        		// even when it is empty.
        		if (name.length() < 2)
        		{
        			showError(Localizer.localize("Please provide a valid buddy name."));
        		}else{
        			// The network is the selected row of the choose-network list shown before this
        			// form; an empty list gives -1.
        			int network = getChooseNetworkList().getSelectedIndex();
        			MessengerController.getInstance().requestAddBuddy(network, name, alias);
    				MainCanvas.current.displayMain(false);
        		}        		
        	}
        }else if (d == renameBuddyForm)
        {
        	if (c == okCommand)
        	{
        		String name = getNewAliasField().getString();
        		// Any single character is accepted as the new alias; only an empty string is
        		// rejected.
        		if (name.length() < 1)
        		{
        			showError(Localizer.localize("The new alias cannot be empty."));
        		}else{
        			MessengerController.getInstance().renameSelectedBuddy(name);
        			MainCanvas.current.displayMain(false); 
        		}
        	}else if (c == renameCancelCommand)
        	{
        		// Reached only through renameCancelCommand, because the shared Cancel is handled
        		// at the top of the method.
        		MainCanvas.current.displayMain(false);
        	}
        }else if (d == updateVersionForm)
        {
        	if (c == okCommand)
        	{
        		// OK on the update form asks the controller to open the info URL; the screen is
        		// not changed here.
        		MessengerController.getInstance().openInfoUrl();
        	}
        }else if (d == smsPaymentForm)
        {
        	if (c == okCommand)
        	{
        		String mobile = getSmsMobileField().getString();
        		// A mobile number needs at least 5 characters. On success the payment form stays
        		// on screen, since no screen change is made here.
        		if (mobile.length() >= 5)
        		{
        			MessengerController.getInstance().sendPaymentInfo(mobile);
        		}else{
        			showError(Localizer.localize("Please provide a valid mobile number."));
        		}
        	}
        }else if (d == creditCardForm)
        {
        	if (c == okCommand)
        	{
        		String cardNumber = getCardNumberField().getString();
        		String expiryDate = getExpiryField().getString();
        		String ownerName = getOwnerNameField().getString();
        		// Only the card number has a minimum length of 5; the expiry date and owner name
        		// just have to be non-empty. The checks run in field order.
        		if (cardNumber.length() < 5)
        		{
        			showError(Localizer.localize("Please provide the credit card number."));
        		}else if (expiryDate.length() == 0)
        		{
        			showError(Localizer.localize("Please provide the expiry date."));
        		}else if (ownerName.length() == 0)
        		{
        			showError(Localizer.localize("Please provide the credit card owner."));
        		}else {
        			MessengerController.getInstance().sendPaymentInfoFull(ownerName, cardNumber, expiryDate);
        		}
        	}
        }else if (d == paymentTypeList)
        {
        	if (c == okCommand)
        	{
	            // Index 0 opens the SMS payment form and index 1 the credit card form. Any other
	            // value matches neither case, so nothing happens.
	            switch (getPaymentTypeList().getSelectedIndex())
	            {
	                case 0:
	                    this.setScreen(getSmsPaymentForm());
	                    break;
	                case 1:
	                    this.setScreen(getCreditCardForm());
	                    break;
	            }
        	}
        }else if (d == settingsForm)
        {
        	if (c == okCommand)
        	{
        		// The options come from the controller, are applied, and are then saved, in that
        		// order. If saving fails, the failure is ignored, and the applied options stay in
        		// effect for the session.
        		int[] options = MessengerController.getInstance().getOptions();
        		MessengerController.getInstance().applyOptions(options);
        		DataStore.getInstance();
        		try
        		{
        			DataStore.saveIntArray(options);
        		}catch (Exception ignored){}
				MainCanvas.current.displayMain(false); 
        	}
        }else if (d == nameForm)
        {
        	if (c == okCommand)
        	{
        		String name = getNameField().getString();
        		// Any non-empty name is accepted. The error text here is passed to showError
        		// without localization.
        		if (name.length() == 0)
        		{
        			showError("Please enter the name that you wish to use.");
        		}else{
        			MessengerController.getInstance().sendPresenceMessage(name);
        			MainCanvas.current.displayMain(false);
        		}
        	}
        }else if (d == setStatusForm)
        {
        	if (c == okCommand)
        	{
	        	// The main canvas is shown first. The status and message are read afterwards from
	        	// the cached items, which keep their values.
	        	MainCanvas.current.displayMain(false); 
	        	String msg = getStatusMessageField().getString();
	        	String status = getStatusValue();
	        	MessengerController.getInstance().setPresence(status, msg);
        	}
        }else if (d == inputBox)
        {
        	if (c == okCommand)
        	{
	        	MainCanvas.current.displayMain(false); 
	        	// The box's text goes straight to the buddy edit screen with no check, so an empty
	        	// string is passed on too.
	        	canvas.buddyEditScreen.submit(inputBox.getString());
        	}
        }else if (d == inviteBuddyForm)
        {
        	if (c == okCommand)
        	{
        		String recipient = getFriendNumberField().getString();
        		// Any non-empty phone number is passed to the controller. No screen change is made
        		// here in either case.
        		if (recipient.length() != 0)
        		{
        			MessengerController.getInstance().inviteBuddy(recipient);
        		}else{
        			showError("Please provide a phone number.");
        		}
        	}
        }else if (d == smsMessageBox)
        {
        	if (c == sendCommand)
        	{
        		// getSmsMessageBox(false) returns the cached box, which is d at this point. An
        		// empty message does nothing, and the box stays on screen after a send.
        		String msg = getSmsMessageBox(false).getString();
        		if (msg.length() > 0)
        		{
        			MessengerController.getInstance().sendPendingSms(msg);
        		}
        	}
        }        
	}
}
