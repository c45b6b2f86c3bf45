/*
 * Runs a metronome and rhythm-practice MIDlet: it keeps the app's lifecycle, settings, menus,
 * registration and device adaptation in one place. startApp calls initApp once, which detects a
 * device profile, picks a feedback backend, loads or creates the account and unlock codes, loads
 * stored settings or fills defaults, and then opens the splash, the menu or the platform list.
 * Menu items, key commands and server replies all come back to commandAction, handleAction and
 * onRequestDone. These route to showPage, startPlayer, the register and code forms, or the
 * player's pause and continue. Settings and codes are kept in two record stores, written in the
 * same fixed order they are read back.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class sgMIDlet extends MIDlet implements CommandListener,StringIntListener
{

 /**
  * Metronome and practice values from here to subdivision are persisted by saveSettings and
  * restored by loadSettings; initApp fills the defaults on a first run.
  */
 public int metronomeBpm = 0;
 public int metronomeBeats = 0;
 public int ticFrequency = 0;
 public int tacFrequency = 0;
 public int noteView = 0;
 public int practiceTempo = 0;
 public int noteOctave = 0;
 public int volume = 0;
 public byte subdivision = 0;

 /**
  * Localized string table, rebuilt on a language change; buildUi and every menu page read their
  * labels from it, so it must exist before applyProfile runs.
  */
 private DizLoader strings;
 public String languageCode = null;
 public Display display;
 /**
  * Splash or cover screen currently shown; non-null blocks showStartScreen and showCoverScreen,
  * and showPage disposes it.
  */
 private SplashScreen currentScreen = null;
 /**
  * Practice view; non-null only between startPlayer and closePlayer.
  */
 private RhythmCanvas player = null;
 /**
  * Menu view shared by every page; destroyed and set to null before the player starts or after a
  * platform change, and showPage rebuilds it on demand.
  */
 private MenuScreen menuScreen = null;
 /**
  * Rebuilt by buildUi on each profile or language change, so old instances must be removed from
  * the canvas before buildUi runs.
  */
 private Command cancelCommand, primaryCommand, pauseCommand, continueCommand, submitCommand, mainMenuCommand, backCommand, nextCommand;
 private Canvas playerCanvas = null, mainCanvas = null;

 /**
  * Practice state and feature switches; the last three are persisted and toggled from the settings
  * pages.
  */
 public boolean isPaused = true,
	fullCanvasFlag = false,
	soundEnabled = true,
	ledEnabled = true,
	vibrationEnabled = true;

 /**
  * isRegistered is set once settings exist or a language was chosen; it decides whether the
  * language page shows a back entry and where closePlayer goes.
  */
 private boolean isRegistered = false,
	initialized = false,
	showAlertNext = false;

 private TextField nameField = null,
	codeField = null;

 private StringItem accountItem = null,
	serverItem = null;

 private Form registerForm = null,codeForm;
 private String accountCode = null;
 private String keyCode = null;
 public  boolean useGameActions = true;
 public  boolean specialDevice = false;
 public  boolean isNokia =  false;
 public  boolean largeScreen = false;
 public boolean isFlipPhone = false;

 /**
  * savedMenuPos restores the selection on the main menu and menuScroll the selection on settings
  * or registration; the initial 2 set in initApp selects the third main-menu item.
  */
 private int savedMenuPos = -1,
	menuScroll = 0;
 /**
  * Device profile code: 0 when unknown, 201 to 211 for the entries on the platform page.
  */
 private int platformId = 0;

 /**
  * Record store holding the account code (record 1) and the unlock code (record 2).
  */
 private static final String
	appRecordName = new String( "amxb_gmt12_app" );

 /**
  * Record store holding the fifteen settings values in the order used by saveSettings.
  */
 private static final String
	settingsRecordName = new String( "mxb_gmt12_set" );

 /**
  * Graphics anchor for soft-key labels, chosen by applyProfile.
  */
 public int softLabelAnchor = 0;

 public int screenWidth = 0;
 public int screenHeight = 0;

 /**
  * Single alert reused for every message; showAlert fills it in and may defer it to the next menu
  * page.
  */
 Alert messageAlert = new Alert( "message" );

 private Feedback soundManager;
 /**
  * ignoreReply drops the answer of a request the user cancelled; requestInFlight is true from
  * sendRequest until onRequestDone.
  */
 private boolean ignoreReply = false,
	requestInFlight = false;
 private final HttpFetcher httpClient;
 private String serverUrl = new String("http://www.regserver.example/reg/srv");


 public boolean isTrial = true;
 public int audioPan = 0;

 public sgMIDlet()
 {

  // serverUrl's field initializer has already run before this body, so the fetcher gets the
  // configured address.
  httpClient = new HttpFetcher(serverUrl);

 }

 /**
  * The MIDlet can be started again after pauseApp; the initialized flag keeps the setup from
  * repeating.
  */
 protected void startApp()
 {
  // * initialize only on the first start
  if (!initialized)initApp();
 }

 protected void pauseApp()
 {
  // Only a running practice needs pausing; false means the continue command is offered only if the
  // player is still active.
  if (!isPaused)
  {
   pausePractice(false);
  }
 }

 protected void destroyApp(boolean unconditional)
 {
  // The player has to stop and save its own state before the settings are written and the
  // references are cleared.
  if (player != null)// * if we are in player mode,stop and unload media
  {
   player.showMessage(strings.getEntry(DizLoader.WAIT), 0, 1);
   player.stopPlayback();
   player.saveAndExit();
  }
  saveSettings();
  display.setCurrent(null);
  currentScreen = null;
  menuScreen = null;
  player = null;
  display = null;
 }

 public void initApp()
 {
  // detectPlatform must run before createSoundManager, because the backend choice reads the
  // isNokia flag it sets.
  display = Display.getDisplay(this);
  platformId = detectPlatform();

  soundManager = createSoundManager();

  // Created before strings exist, so its label is fixed and does not follow the chosen language.
  nextCommand = new Command("KEYINGI", Command.OK, 1);

  showStartScreen(); // * show SplashScreen
  currentScreen.setProgress(-1, 30);
  savedMenuPos = 2;

  // A stored code pair is checked at once, so a previously unlocked copy leaves trial mode;
  // without one, generateKey creates a new account code.
  if (!loadKey())
    generateKey();
  else
    validateKey();

// Remembers that defaults were used, so the splash stays up instead of going straight to a menu.
int firstRun = 0;

  if (!loadSettings())// * no stored settings: use defaults
   {
    firstRun = 1;
    languageCode =
	new String("EnUs");
    soundEnabled = true;
    // Lights and vibration default to on only where the feedback backend reports the hardware.
    if (soundManager.hasLights())
     ledEnabled = true;
    else
     ledEnabled = false;
    if (soundManager.hasVibration())
     vibrationEnabled = true;
    else
     vibrationEnabled = false;
    metronomeBpm = 80;
    metronomeBeats = 4;
    ticFrequency = 880;
    tacFrequency = 1760;
    noteView = 1;
    practiceTempo = 50;
    noteOctave = 2;
    volume = 128;
    subdivision = 3;
   }
  else
  {
    isRegistered = true;
   }
	  // Built only now, because loadSettings may have replaced languageCode.
	  strings = new DizLoader( languageCode, System.getProperty( "microedition.encoding" ) );

  // Applies the detected or stored profile, which also builds every command and form from the new
  // strings.
  applyProfile( platformId );

  setVibrationEnabled(vibrationEnabled);

  initialized = true;
 // Takes the real canvas size from the splash and, for some profiles, trims the height.
 setScreenSize(currentScreen.canvas.getWidth(),currentScreen.canvas.getHeight());

 // A first run on a recognised device keeps the splash; a known platform goes straight to the menu
 // through closePlayer; an unknown one always ends on the platform list.
 if(firstRun==1&&platformId>0)
   currentScreen.setProgress(0, 0);
 else{
	if(platformId > 0) closePlayer();
		else {
		// * unknown platform: guess the profile from the screen size and let the user choose
		if(this.screenWidth>200&&this.screenHeight>200)
		  applyProfile(206);
		  showPage(DizLoader.PLATFORM);
					}
				  }
 }

 /**
  * Maps the lower-cased platform property to a profile code and sets the key and vendor flags; if
  * the property is missing, the call on null throws and the result falls back to 0.
  */
 private int detectPlatform() {
		 softLabelAnchor = Graphics.RIGHT;
		 specialDevice = false;
		 int profile = 0;
		 try {
				 String s = System.getProperty("microedition.platform").toLowerCase();
				 if (s.indexOf("nokia") > -1) {
					 // Two models get profile 204 and lose game-action key handling; every other
					 // model from the same vendor gets 201.
					 if (s.startsWith("nokia3650") || s.startsWith("nokia3600")) {
						 profile = 204;
						 useGameActions = false;

					 }else {
					 profile = 201;}
					 // isNokia also covers the profile 204 models, because their useGameActions
					 // was just cleared.
					 if ((!useGameActions) || (s.startsWith("nokia7650") || s.startsWith("nokia3620") || s.startsWith("nokia3660"))) {
						 isNokia = true;

					 }
				 } else if (s.indexOf("nec") > -1)
					 profile = 205;
				 else
				 if (s.indexOf("sonyericsson") > -1) {
					 // Substring tests run in order, so a platform string that contains both z500
					 // and p910 gets 205.
					 if (s.indexOf("z500") > -1 || s.indexOf("f500") > -1) {
						 profile = 205;
					 }
					 else if (s.indexOf("p910") > -1)
						 profile = 206;
					 else
						 profile = 202;

				 }
					 s = null;
		 } catch (Exception exception)
		 {
			 profile = 0;
		 }
		 return profile;
	 }

 /**
  * Resets all three layout flags first and then sets them by range: 204 turns off game actions,
  * 205 to 207 anchor soft labels left, 208 to 210 mark a special device, and 211 is special with
  * centred labels. For example, 209 leaves useGameActions true and the anchor RIGHT, and sets
  * specialDevice.
  */
 private void applyProfile(int profile) {
  useGameActions = true;
  specialDevice = false;
  softLabelAnchor = Graphics.RIGHT;
  if (profile == 204)
   useGameActions = false;
  else if (profile > 204 && 208 > profile)
   softLabelAnchor = Graphics.LEFT;
  else if (profile > 207 && 211 > profile)
   specialDevice = true;
  else if (profile == 211)
 {
   specialDevice = true;
   softLabelAnchor = Graphics.HCENTER;
  }
  isFlipPhone = profile == 206;

  platformId = profile;

  // buildUi makes new Command objects, so the old ones must come off the live menu canvas first,
  // or they would stay there with no handler match.
  if (menuScreen != null){
   ((CanvasController) mainCanvas).removeCommandFromScreen(primaryCommand);
   ((CanvasController) mainCanvas).removeCommandFromScreen(backCommand);
   buildUi();
   ((CanvasController) mainCanvas).addCommandToScreen(primaryCommand);
  }else
   buildUi();
 }

 /**
  * Keeps the full height for known profiles other than 206 and for any height under 250; otherwise
  * it takes 51 off. For example, profile 206 at 320 gives 269, and an unknown device at 300 gives
  * 249; a height above 140 counts as a large screen.
  */
 public void setScreenSize(int w,int h)
 {
  this.screenWidth = w;
  screenHeight = ((platformId != 206 && platformId > 0) ||
								(h < 250)) ? h : h - 51;
  largeScreen = screenHeight > 140;
 }

 /**
  * Recreates every command, the registration form and the code form from the current string table;
  * any caller that replaces strings must run this again.
  */
 public void buildUi()
 {
  mainMenuCommand = new Command( strings.getEntry( DizLoader.MAIN_MENU ), Command.BACK, 2 );

  pauseCommand = new Command( strings.getEntry( DizLoader.SETTINGS ), Command.OK, 1 );
  continueCommand =  new Command( strings.getEntry( DizLoader.CONTINUE ), Command.OK, 1 );

  cancelCommand =  new Command( strings.getEntry( DizLoader.EXIT ), Command.BACK, 2 );
  // Special devices label the primary soft key with the settings text instead of the menu text.
  if(specialDevice)
   primaryCommand = new Command(strings.getEntry(DizLoader.SETTINGS), Command.OK, 1);

 else{
  primaryCommand = new Command(strings.getEntry( DizLoader.MENU ), Command.OK, 1);
 }

  submitCommand = new Command( strings.getEntry( DizLoader.OK ), Command.BACK, 2 );

  backCommand = new Command( strings.getEntry( DizLoader.BACK ), Command.BACK, 2 );

  accountItem = new  StringItem( new StringBuffer().append(strings.getEntry( DizLoader.ACCOUNT_CODE )).append(": ").toString(),
		 accountCode );

  serverItem =
	new StringItem( new StringBuffer().append(strings.getEntry( DizLoader.CD_KEY )).append(": ").toString(),
		 strings.getEntry( DizLoader.KEY_INFO ) );

  // The unlock code field allows 11 characters, the exact length validateKey accepts.
  nameField = new TextField( new StringBuffer().append(strings.getEntry( DizLoader.UNLOCK_CODE )).append(":").toString(), "",
	 11, TextField.ANY );

  // The server key field allows 16 characters, the exact length submitCode sends.
  codeField = new TextField( new StringBuffer().append(strings.getEntry( DizLoader.KEY_FIELD )).append(":").toString(), "",
	 16, TextField.ANY );

  registerForm = new Form(
	 strings.getEntry( DizLoader.REGISTER ));

  registerForm.addCommand( submitCommand );
  registerForm.addCommand( backCommand );

  registerForm.append( accountItem );
  registerForm.append( nameField );
  registerForm.setCommandListener( this );

  codeForm = new Form( strings.getEntry( DizLoader.CD_KEY ));

  codeForm.addCommand( submitCommand );
  codeForm.addCommand( backCommand );

  codeForm.append( codeField );
  codeForm.append( serverItem);
  codeForm.setCommandListener( this );
 }

 public void confirmExit()
 {
  // showMessage returns whether the wait text was shown; the app only closes when it returns true,
  // and any failure while closing is ignored.
  if (showMessage(strings.getEntry(DizLoader.WAIT), menuScreen))
  {
   try {
		destroyApp(false);
		notifyDestroyed();
   }catch (Exception exitExcept){
	};
  }
 }

 private boolean showMessage(String text,MenuScreen screen)
 {
  return screen.showMessage(text, 0, 1);
 }

 /**
  * Handler for the splash's next command: before setup finishes it only updates progress;
  * afterwards stage 0 moves to stage 4, and any other stage pauses the splash and opens the menu.
  */
 public void goNext()
 {
  if (currentScreen == null) return;
  if (initialized)
  {
   if(currentScreen.getStage() == 0)
   {
	currentScreen.setStage((byte)4,"/noimage.png");
  }else{
   currentScreen.pause();
		 closePlayer();
  }
  }else currentScreen.setProgress(5, 0);
 }

 /**
  * Matches by identity against the current Command objects, which is why stale commands must never
  * stay on a screen after buildUi.
  */
 public void commandAction(Command c, Displayable d)
 {
  if (c == mainMenuCommand)
  {
   // Leaving the player only asks it to save and exit; it is the player that later returns to the
   // menu.
   if (player != null)
	player.saveAndExit();
  }else if (c == pauseCommand ) {
   pausePractice(false);
  }else if (c == continueCommand ) {
   continuePractice();
  }else if (c == nextCommand ) goNext();
  else if (c == submitCommand ) {
   // submitCommand is shared by both forms, so the form that is showing decides between local
   // unlock-code checking and a server request.
   if (d == registerForm) submitKey();
   else if (d == codeForm) submitCode();
  }
  else if (c == cancelCommand )
  { if(menuScreen != null ){
	// Cancel first aborts a running request; only with none in flight does it open the exit page
	// from the main menu, or quit from the exit page.
	if ( isRequestPending() )
	 {
	  showMessage( null, menuScreen );
	  showAlert( "connection cancelled by user", true, menuScreen.canvas,5000 );
	 }
	 else if ( menuScreen.getPageId() == DizLoader.MAIN_MENU )
	 {
	 showPage( DizLoader.EXIT );
	 }
	 else if ( menuScreen.getPageId() == DizLoader.EXIT )
	  confirmExit();
  }
  }
  else if ( c == backCommand )
  {
   // Called for its side effect: a reply still in flight is marked to be ignored.
   isRequestPending();
   if ( d == registerForm || d == codeForm )
	showPage( DizLoader.REGISTRATION );
   else if ( menuScreen.getPageId() == DizLoader.SETTINGS || menuScreen.getPageId() == DizLoader.EXIT ||
				menuScreen.getPageId() == DizLoader.REGISTRATION )
	showPage( DizLoader.MAIN_MENU );
   else
	showPage( DizLoader.SETTINGS );
  }
 }

 /**
  * Menu items report the same short IDs that name their strings and pages, so one ID can label an
  * item, pick a page and select an action.
  */
 public void handleAction( short action, Displayable src )
 {
  if ( action == DizLoader.EXIT )
   commandAction( cancelCommand, src );
  else if ( action == DizLoader.BACK )
   commandAction( backCommand, src );

  else if ( action == DizLoader.ITALIAN )
  { if ( showMessage( strings.getEntry( DizLoader.WAIT ), menuScreen ) )
	changeLanguage( "Ita" );
  }
  else if ( action == DizLoader.ENGLISH )
  {
   if ( showMessage( strings.getEntry( DizLoader.WAIT ), menuScreen ) )
	changeLanguage( "EnUs" );
  }

  else if ( action == DizLoader.SETTINGS )
  {
   showPage( DizLoader.SETTINGS );
  }

  else if ( action == DizLoader.SHOW_CODE )
  {
   // Trial copies show just the account code with a fixed hint; unlocked copies also show the
   // stored unlock code.
   showAlert( new StringBuffer().append(strings.getEntry( DizLoader.ACCOUNT_CODE )).append(": ").append(accountCode).append(isTrial? "\n\nUshbu kod bilan ro'yxatdan o'ting":new StringBuffer().append("\n\nUshbu kod bilan\n\n").append(strings.getEntry( DizLoader.UNLOCK_CODE )).append(": ").append(keyCode).toString()).toString(), true, menuScreen.canvas,5000 );
  }
  else if ( action == DizLoader.REGISTER )
  {
   showRegisterForm();
  }
  else if ( action == DizLoader.CD_KEY )
  {
   showCodeForm();
  }
  else if ( action == DizLoader.REGISTRATION )
  {
   showPage( DizLoader.REGISTRATION );
  }
  else if ( action == DizLoader.INTRO )
  {
   showStartScreen();
  }
  else if ( action == DizLoader.COVER )
  {
   showCoverScreen();
  }
  else if ( action == DizLoader.LANGUAGE )
  {
   showPage( DizLoader.LANGUAGE );
  }
  else if ( action == DizLoader.PLATFORM )
  {
   showPage( DizLoader.PLATFORM );
  }
  else if ( action == DizLoader.SOUND )
  {

   showPage( DizLoader.SOUND );
  }
  else if ( action == DizLoader.LIGHTS )
  {

   showPage( DizLoader.LIGHTS );
  }
  else if ( action == DizLoader.VIBRATION )
  {

   showPage( DizLoader.VIBRATION );
  }
  else if ( action == DizLoader.ON )
  {

   // ON and OFF are shared by three pages, so the page being shown decides which feature changes.
   if ( menuScreen.getPageId() == DizLoader.SOUND)
	setSoundEnabled( true );
   else if ( menuScreen.getPageId() == DizLoader.LIGHTS)
	setLedEnabled( true );
   else if ( menuScreen.getPageId() == DizLoader.VIBRATION)
	setVibrationEnabled( true );
   showPage( DizLoader.SETTINGS );
  }
  else if ( action == DizLoader.OFF )
  {

   if ( menuScreen.getPageId() == DizLoader.SOUND )
	setSoundEnabled( false );
   else if ( menuScreen.getPageId() == DizLoader.LIGHTS )
	setLedEnabled( false );
   else if ( menuScreen.getPageId() == DizLoader.VIBRATION )
	setVibrationEnabled( false );

   showPage( DizLoader.SETTINGS );
  }
  else if ( action == DizLoader.MODE_1 )
  {
   startPlayer( (byte)1 );
  }
  else if( action == DizLoader.MODE_2)
  {
    startPlayer( (byte) 2 );
  }
  else if ( action == DizLoader.MODE_3 )
  {
	startPlayer( (byte) 3 );
  }
  else if( action == DizLoader.MODE_4 )
  {
   startPlayer( (byte) 4 );
  }
  else if ( action > 200 )
  {
   // * platform profile chosen from the list
   applyProfile( action );
   // The menu is thrown away so that showPage rebuilds it on a fresh canvas that uses the new
   // layout flags.
   setScreenSize(menuScreen.canvas.getWidth(),menuScreen.canvas.getHeight());
   menuScreen.destroy();
   menuScreen = null;
   // A user who has not yet registered a language goes back to the start screen instead of
   // settings.
   if (isRegistered)
	showPage( DizLoader.SETTINGS );
   else
	showStartScreen();
  }
 }

 public void setSoundEnabled(boolean enabled)
 {
  soundEnabled = enabled;
 }

 public void setLedEnabled(boolean on)
 {
  ledEnabled = on;
 }

 /**
  * The vibration choice is recorded in every case but passed to the backend only if it reports
  * vibration hardware.
  */
 public void setVibrationEnabled(boolean enabled){
  vibrationEnabled = enabled;
  if (soundManager.hasVibration())
   soundManager.setVibration(vibrationEnabled);
 }

 public void changeLanguage(String language)
 {
  // The language page counts as a setup step: from here on the app treats the user as registered,
  // while the old value still picks the next page.
  boolean wasRegistered = this.isRegistered;
  this.isRegistered = true;
  // Picking the current language skips the rebuild; otherwise strings, commands and forms are
  // recreated and swapped on the menu canvas.
  if (!languageCode.equals(language))
  {
   languageCode = new String(language);
   strings = new DizLoader( languageCode, System.getProperty( "microedition.encoding" ) );
   ((CanvasController)mainCanvas).removeCommandFromScreen(primaryCommand);
   ((CanvasController)mainCanvas).removeCommandFromScreen(backCommand);
   buildUi();
   ((CanvasController)mainCanvas).addCommandToScreen(primaryCommand);
  }
  if (wasRegistered)
   showPage(DizLoader.SETTINGS);
  else
   showPage(DizLoader.MAIN_MENU);
 }

 /**
  * Does nothing while a splash is already up; otherwise it remembers the menu selection so the
  * main menu can restore it later.
  */
 private void showStartScreen()
 {
  if ( currentScreen != null )
   return;
  if( menuScreen != null )
   savedMenuPos = menuScreen.getSelectedIndex();
  showScreen ( (byte) 0,"/noimage.png" );
  currentScreen.setProgress( 0, 0 );
 }

 private void showCoverScreen()
 {
  if ( currentScreen != null )
   return;
  if (menuScreen != null)
   savedMenuPos = menuScreen.getSelectedIndex();

  showScreen( (byte) 3,"/sfondo2.png" );
 }

 /**
  * Each splash gets its own new canvas; showPage disposes the splash when the menu comes back.
  */
 private void showScreen( byte status, String res )
 {
  Canvas canvas = createCanvas();
  currentScreen = new SplashScreen( this, strings, canvas, 0, 0xffffff,
	0xffff00, 0xffcc00 );
  ((CanvasController)canvas).setSplashScreen(currentScreen);
  ((CanvasController)canvas).addCommandToScreen(nextCommand);
  currentScreen.setStage( status, res );
  display.setCurrent( currentScreen.canvas );
 }

 /**
  * The menu is shown before the player is shut down, and the garbage collector is asked to run on
  * both sides to free the practice view's memory.
  */
 public void closePlayer()
 {
  System.gc();

  if (!isRegistered)
   showPage(DizLoader.LANGUAGE);
  else
   showPage(DizLoader.MAIN_MENU);

   if(player != null)
   {
    player.shutdown();
    player = null;
    playerCanvas = null;
   }
  System.gc();
 }

 /**
  * Reuses one menu canvas for every page: it clears the items, removes whichever back-type command
  * is attached, fills the items for pageID and then shows the menu.
  */
 public void showPage( short pageID )
  {
   int savedIndex = 0;
   if( menuScreen == null )
	{
   mainCanvas = createCanvas();

	menuScreen = new MenuScreen( this, mainCanvas );
	((CanvasController)mainCanvas).setHelpScreen(menuScreen);
	menuScreen.setBackground("/sfondo2.png");
	((CanvasController)mainCanvas).addCommandToScreen(primaryCommand);
	}
	else
	{
	 savedIndex = menuScreen.getSelectedIndex();
	 menuScreen.reset();
	 // The back-type command found is either backCommand or cancelCommand, since those are the
	 // only two this method puts on the menu canvas.
	 Command c = menuScreen.getCommand(Command.BACK);
	 if (c != null)
	 {
	if (c == backCommand)
	 ((CanvasController)mainCanvas).removeCommandFromScreen(backCommand);
		else
	 ((CanvasController)mainCanvas).removeCommandFromScreen(cancelCommand);
	 }
	}

	menuScreen.setTitlePosition( 8, 1 );

	if ( pageID == DizLoader.MAIN_MENU )
	{
	 ((CanvasController)mainCanvas).addCommandToScreen(cancelCommand);
	 menuScreen.addItem( strings.getEntry( DizLoader.COVER ),
	DizLoader.COVER);
	 menuScreen.addItem( strings.getEntry( DizLoader.SETTINGS ),
	DizLoader.SETTINGS );

	 menuScreen.addItem( strings.getEntry( DizLoader.MODE_1 ),
	DizLoader.MODE_1 );
	 menuScreen.addItem( strings.getEntry( DizLoader.MODE_2 ),
			 DizLoader.MODE_2 );
	 menuScreen.addItem( strings.getEntry( DizLoader.MODE_3 ),
	DizLoader.MODE_3 );
	 menuScreen.addItem( strings.getEntry( DizLoader.MODE_4 ),
			DizLoader.MODE_4 );

	 menuScreen.addItem( strings.getEntry( DizLoader.INTRO ),
	DizLoader.INTRO );
	 menuScreen.addItem( strings.getEntry( DizLoader.REGISTRATION ),
	DizLoader.REGISTRATION );
	 menuScreen.addItem( strings.getEntry( DizLoader.QUIT ),
	DizLoader.EXIT );

	 // Trial copies prefix the main menu title with the trial label.
	 if(isTrial)menuScreen.setTitle(new StringBuffer().append(strings.getEntry( DizLoader.TRIAL )).append(" - ").append(strings.getEntry( DizLoader.MAIN_MENU )).toString());
	 else menuScreen.setTitle(strings.getEntry( DizLoader.MAIN_MENU ));

	 // Restores the main-menu selection saved when the user left for a submenu, the player or a
	 // splash.
	 if ( savedMenuPos >= 0 )
	 { menuScreen.setSelectedIndex( savedMenuPos );
	 }
	}
	else if ( pageID == DizLoader.SETTINGS )
	{
	 // The index being left is a main-menu position, so it is kept for the way back.
	 savedMenuPos = savedIndex;
	 ((CanvasController)mainCanvas).addCommandToScreen(backCommand);

	 if (languageCode.equals("EnUs")){
	 menuScreen.addItem(new StringBuffer().append(strings.getEntry( DizLoader.LANGUAGE )).append(" ").append(strings.getEntry( DizLoader.ENGLISH )).toString(),DizLoader.LANGUAGE);}

	 else
	 {
	 menuScreen.addItem(new StringBuffer().append(strings.getEntry( DizLoader.LANGUAGE )).append(" ").append(strings.getEntry( DizLoader.ITALIAN )).toString(),DizLoader.LANGUAGE );
	 }
	 menuScreen.addItem( strings.getEntry( DizLoader.PLATFORM ), DizLoader.PLATFORM );
	 if ( soundEnabled )
	menuScreen.addItem( new StringBuffer().append(strings.getEntry( DizLoader.SOUND )).append(" ").append(strings.getEntry( DizLoader.ON )).toString(), DizLoader.SOUND );
	 else
	menuScreen.addItem( new StringBuffer().append(strings.getEntry( DizLoader.SOUND )).append(" ").append(strings.getEntry( DizLoader.OFF )).toString(), DizLoader.SOUND );

	 // Lights and vibration entries are listed only on small screens, and only for hardware the
	 // backend reports.
	 if(!largeScreen)
	 {
	 if ( soundManager.hasLights() )
	 {
	if ( ledEnabled )
	 menuScreen.addItem(new StringBuffer().append(strings.getEntry( DizLoader.LIGHTS )).append(" ").append(strings.getEntry( DizLoader.ON )).toString(), DizLoader.LIGHTS );
	else
	 menuScreen.addItem( new StringBuffer().append(strings.getEntry( DizLoader.LIGHTS )).append(" ").append(strings.getEntry( DizLoader.OFF )).toString(), DizLoader.LIGHTS );
	 }
	 if ( soundManager.hasVibration() )
	 {
	if ( vibrationEnabled )
	 menuScreen.addItem( new StringBuffer().append(strings.getEntry( DizLoader.VIBRATION )).append(" ").append(strings.getEntry( DizLoader.ON )).toString(), DizLoader.VIBRATION );
	else
	 menuScreen.addItem( new StringBuffer().append(strings.getEntry( DizLoader.VIBRATION )).append(" ").append(strings.getEntry( DizLoader.OFF )).toString(), DizLoader.VIBRATION );
	 }
	}
	 menuScreen.addItem( strings.getEntry( DizLoader.BACK ), DizLoader.BACK );
	 menuScreen.setTitle( strings.getEntry( DizLoader.SETTINGS ) );
	 // menuScroll holds the settings or registration index saved before a leaf page or form
	 // opened.
	 if (menuScroll > 0)menuScreen.setSelectedIndex(menuScroll);
	}
	else if ( pageID == DizLoader.REGISTRATION )
	{
	 savedMenuPos = savedIndex;
	 ((CanvasController)mainCanvas).addCommandToScreen(backCommand);
	 menuScreen.addItem( strings.getEntry( DizLoader.SHOW_CODE ),
	DizLoader.SHOW_CODE );
	 // Unlocked copies can only view their codes; only trial copies get the register and
	 // server-key entries.
	 if(this.isTrial)
	 {
	menuScreen.addItem( strings.getEntry( DizLoader.REGISTER ),
	DizLoader.REGISTER );
	menuScreen.addItem( strings.getEntry( DizLoader.CD_KEY ),
	DizLoader.CD_KEY  );
	 }
	 menuScreen.addItem( strings.getEntry( DizLoader.BACK ),
	DizLoader.BACK );
	 menuScreen.setTitle(strings.getEntry(DizLoader.REGISTRATION));
	 if (menuScroll > 0)menuScreen.setSelectedIndex(menuScroll);
	}

	else
	{
	 // Leaf pages store the parent's selection so that settings reopens on the same entry.
	 menuScroll = savedIndex;
	 if ( pageID == DizLoader.LANGUAGE )
	 {
	// On first run there is no back entry, so one of the two languages must be chosen; later only
	// the other language is offered.
	if ( isRegistered )
	{
	 ((CanvasController)mainCanvas).addCommandToScreen(backCommand);

	 if (languageCode.equals("EnUs")){
	 menuScreen.addItem(strings.getEntry( DizLoader.ITALIAN ),DizLoader.ITALIAN );
	 }
	 else
	 {
	 menuScreen.addItem(strings.getEntry( DizLoader.ENGLISH ),DizLoader.ENGLISH );
	 }

	 menuScreen.addItem( strings.getEntry( DizLoader.BACK ), DizLoader.BACK );
	}
	else
	{
	 menuScreen.addItem( strings.getEntry( DizLoader.ITALIAN ), DizLoader.ITALIAN );
	 menuScreen.addItem( strings.getEntry( DizLoader.ENGLISH ), DizLoader.ENGLISH );
	}
	 }
	 else if ( pageID == DizLoader.PLATFORM )
	 {
	menuScreen.setTitlePosition( 8, 4 );
	// The back command is only offered once a profile is known, so an unknown device has to pick
	// one.
	if ( platformId > 0 )
	{
	 ((CanvasController)mainCanvas).addCommandToScreen(backCommand);
	}
	menuScreen.addItem( "Default/midp1/Nokia", (short) 201 );
	menuScreen.addItem( "S.E. s-k700/500-508", (short) 202 );
	menuScreen.addItem( "S.E. z1010", (short) 203);
	menuScreen.addItem( "Nokia 3600/3650",  (short) 204 );
	menuScreen.addItem( "S.E. p900-910/f-z500", (short) 205 );
	menuScreen.addItem( "S.E. p9xx FLIP OPEN", (short) 206 );
	menuScreen.addItem( "Nec", (short) 207 );
	menuScreen.addItem( "Siem cx65", (short) 208);
	menuScreen.addItem( "Moto v300-600",  (short) 209 );
	menuScreen.addItem( "Moto v80/e398/a760", (short) 210 );
	menuScreen.addItem( "Moto v980", (short) 211 );

	// Selects the current profile, for example 206 gives index 5, which works because the items
	// are added in ID order from 201.
	if(platformId > 200)
	 menuScreen.setSelectedIndex( platformId - 201 );

	}
	 else if ( pageID == DizLoader.EXIT )
	 {
	((CanvasController)mainCanvas).addCommandToScreen(backCommand);
	menuScreen.addItem( strings.getEntry( DizLoader.QUIT ), DizLoader.EXIT );
	menuScreen.addItem( strings.getEntry( DizLoader.BACK ), DizLoader.BACK );
	 }
	 else if ( pageID == DizLoader.SOUND )
	 {
	((CanvasController)mainCanvas).addCommandToScreen(backCommand);
	if ( soundEnabled )
	 menuScreen.addItem( strings.getEntry( DizLoader.OFF), DizLoader.OFF );
	else
	 menuScreen.addItem( strings.getEntry( DizLoader.ON ), DizLoader.ON );
	menuScreen.addItem( strings.getEntry( DizLoader.BACK ), DizLoader.BACK );
	 }
	 else if ( pageID == DizLoader.LIGHTS )
	 {
	((CanvasController)mainCanvas).addCommandToScreen(backCommand);
	if ( ledEnabled )
	 menuScreen.addItem( strings.getEntry( DizLoader.OFF ), DizLoader.OFF );
	else
	 menuScreen.addItem( strings.getEntry( DizLoader.ON ), DizLoader.ON );
	menuScreen.addItem( strings.getEntry( DizLoader.BACK ), DizLoader.BACK );
	 }
	 else if ( pageID == DizLoader.VIBRATION )
	 {
	((CanvasController)mainCanvas).addCommandToScreen(backCommand);
	if ( vibrationEnabled )
	 menuScreen.addItem( strings.getEntry( DizLoader.OFF ), DizLoader.OFF );
	else
	 menuScreen.addItem( strings.getEntry( DizLoader.ON ), DizLoader.ON );
	menuScreen.addItem( strings.getEntry( DizLoader.BACK ), DizLoader.BACK );
	 }
	 menuScreen.setTitle( strings.getEntry( pageID ) );
	}

	menuScreen.setPageId( pageID );

	menuScreen.showMessage( null, 0, 0 );

	// A menu page replaces any splash, so the splash is disposed here.
	if ( currentScreen != null )
	{
	 currentScreen.dispose();
	 currentScreen = null;
	}

 // * show a pending alert before the menu
 if ( showAlertNext )
 {
	 display.setCurrent( messageAlert, menuScreen.canvas);
	 showAlertNext = false;
 }else {
  display.setCurrent( menuScreen.canvas );
  }
}

 /**
  * Modal alerts wait for the user and others last the given milliseconds; a null target defers the
  * alert until the next showPage.
  */
 public void showAlert( String text, boolean modal, Displayable next, int time )
 {
  if ( text != null )
	messageAlert.setString( text );
  if ( modal )
	messageAlert.setTimeout( Alert.FOREVER );
  else
	messageAlert.setTimeout( time );
  if ( next != null )
  {
   showAlertNext = false;
   display.setCurrent( messageAlert, next );
  }else
  { // * no target yet: the next menu page shows the alert
   showAlertNext = true;
  }
 }

 /**
  * The menu is destroyed and garbage collection is requested before the practice canvas is built,
  * which frees memory first; the mode is set only after the canvas is on screen.
  */
 public void startPlayer( byte mode )
 {
  if( menuScreen != null )
  {  savedMenuPos = menuScreen.getSelectedIndex();
  showMessage( strings.getEntry( DizLoader.WAIT ), menuScreen );
  menuScreen.destroy();
  menuScreen = null;
  }
  isPaused = false;
  System.gc();

 playerCanvas = createCanvas();
  player = new RhythmCanvas( this
	   , strings, playerCanvas
	, soundManager );
 ((CanvasController)playerCanvas).setGameView(player);
 ((CanvasController)playerCanvas).addCommandToScreen(pauseCommand);
  ((CanvasController)playerCanvas).addCommandToScreen(mainMenuCommand);
  display.setCurrent(playerCanvas);

  player.setMode( mode );

 }

 /**
  * forceContinue offers the continue command even when the player reports itself inactive; all
  * feedback is reset before the layout shrinks.
  */
 public void pausePractice( boolean forceContinue )
  {
   if( player != null )
   {
	isPaused = true;

	((CanvasController)playerCanvas).removeCommandFromScreen(pauseCommand);
	if( player.isActive() || forceContinue )
	 ((CanvasController)playerCanvas).addCommandToScreen(continueCommand);

	soundManager.resetAll();
	player.shrinkLayout();
   }
  }

 public void continuePractice()
 {
  // Resuming needs an active player; otherwise nothing changes and the continue command stays.
  if( player != null && player.isActive() )
{
   ((CanvasController)playerCanvas).removeCommandFromScreen(continueCommand);
   ((CanvasController)playerCanvas).addCommandToScreen(pauseCommand);

  isPaused = false;
  player.growLayout();

   soundManager.disable();
  }
 }

 /**
  * Remembers the registration-page selection so the back command returns to the same entry.
  */
 private void showRegisterForm()
 {
  if (menuScreen != null)
   menuScroll = menuScreen.getSelectedIndex();
  display.setCurrent( registerForm );
 }

 private void submitKey()
 {
  // The alert after success has no target, so showPage shows it over the main menu; the new key is
  // stored only after that.
  keyCode = new String(nameField.getString());

  if (validateKey()){

   showAlert(new StringBuffer().append(strings.getEntry( DizLoader.REGISTRATION )).append(": ").append(strings.getEntry( DizLoader.OK )).append("!!").toString(), true , null,1000);

  showPage( DizLoader.MAIN_MENU );
  saveKey();
 }else{
	showAlert(new StringBuffer().append(strings.getEntry( DizLoader.REGISTRATION )).append(": ").append(strings.getEntry( DizLoader.FAILED )).append("!!").toString(), true, menuScreen.canvas,1000);
  }
 }

 // * builds a random 8-character code of digits and lower-case letters
 private void generateKey()
 {
  // Each of the eight positions takes a digit or a lower-case letter, chosen by the randomInt
  // result 1 or 2.
  StringBuffer buffer = new StringBuffer(8);
  for( int i = 0; i < 8; i++ )
switch( GraphicsUtil.randomInt( 1, 2 ) )
 {
 case 1:
  buffer.append( (char) GraphicsUtil.randomInt( '0', '9' ));
  break;

 case 2:
  buffer.append( (char) GraphicsUtil.randomInt( 'a', 'z' ));
  break;
 }
  accountCode = new String( buffer.toString() );
  // The key starts equal to the account code, which validateKey rejects, so a new install stays in
  // trial mode until a real unlock code is stored.
  keyCode = new String(buffer.toString() );
 buffer = null;
 saveKey();
}

 // * checks the 11-character unlock code against the account code
 private boolean validateKey()
{
  // Derives three numbers from the key by repeated character shifts: i from the first character, j
  // from the character at i, and k from the one at i+3. It then shift-decodes the remaining
  // characters in order and requires each to equal the next account-code character; success also
  // ends trial mode.
  if ( accountCode == null || keyCode == null ) return false;
  // A key that begins with the account code is rejected, which covers the initial key written by
  // generateKey.
  if ( keyCode.startsWith( accountCode ) ) return false;

  if ( keyCode.length() != 11 ) return false;
char c = keyCode.charAt( 0 );
	// The first character is shifted by 7 until the next shift would no longer be above '0'; its
	// distance from '0' gives i.
	while ( GraphicsUtil.shiftChar( c, 7, true, false ) > '0' )
	c = GraphicsUtil.shiftChar( c, 7, true, false );
	int i = c - '0';

	c = keyCode.charAt( i );
	int j = 0;
 // j counts how many shift-by-one steps stay at or above '/', less one, and it is then used as the
 // decoding shift amount.
 while ( GraphicsUtil.shiftChar( c, 1, true, false ) >= '/' )
 {
	c = GraphicsUtil.shiftChar( c, 1, true, false );
	j++;
 }
 j--;

c = keyCode.charAt( i + 3 );
while ( GraphicsUtil.shiftChar( c, 4, true, false ) > '0' )
 c = GraphicsUtil.shiftChar( c, 4, true, false );
int k = c - '0';
  int l = 0;
  int runCount = 0;
  boolean flag = true;

  // Positions 1 to 10 are read with i and i+3 skipped, so a key whose i lies between 1 and 7
  // yields eight decoded characters, one for each account-code character.
  for( int pos = 1; pos < 11; pos++ )
  {
	if ( pos == i || pos == i + 3 ) pos++;
	c = keyCode.charAt( pos );
	// The shift direction flips after every k characters. For example, with k = 3 the eight
	// positions use true, true, true, false, false, false, true, true; with k = 0 the direction
	// flips before every character.
	if ( runCount >= k )
	{
	 flag = !flag;
	 runCount = 0;
	}
	c = GraphicsUtil.shiftChar( c, j, flag, true );
	runCount++;
	if ( c != accountCode.charAt( l ) ) return false;
	l++;
 }
  isTrial = false;
  return true;
 }

 private boolean loadKey()
 {
 // Reads the account code from record 1 and the unlock code from record 2; a missing store or any
 // read error returns false, and the caller then generates a new account code.
 RecordStoreHelper rs = new RecordStoreHelper();
  int version = 0;
  boolean success = false;
  if ( rs.open( appRecordName, false ) )
  {
   try
   {
	int recordID = 1;
	accountCode = new String( rs.readRecord( recordID++ ) );
	keyCode = new String( rs.readRecord( recordID++ ));
	rs.close();
	success = true;
   } catch ( Exception ex ) {
	success = false;
	rs.close();
   }
  }
  rs = null;
  return success;
 }

 private void saveKey()
 {
  RecordStoreHelper rs = new RecordStoreHelper();
  // Deleting and recreating the store replaces the old pair; the write order must match the read
  // order in loadKey.
  rs.delete( appRecordName );

  rs.open( appRecordName, true );
  rs.writeRecords( new String[] { accountCode, keyCode });
  rs.close();
  rs = null;
 }

private boolean loadSettings()
 {
  // Reads fifteen values in a fixed order; "T" means on, and any missing record or unparsable
  // number makes the whole load fail so that initApp uses defaults.
  RecordStoreHelper rs = new RecordStoreHelper();
  boolean success = false;
  if ( rs.open( settingsRecordName, false ) )
  {
  try{
   int recordID = 1;

   languageCode = new String( rs.readRecord( recordID++ ) );
   soundEnabled = rs.readRecord( recordID++ ).compareTo( "T" ) == 0;
	  ledEnabled = rs.readRecord( recordID++ ).compareTo( "T" ) == 0;
   vibrationEnabled = rs.readRecord( recordID++ ).compareTo( "T" ) == 0;
   metronomeBpm = Integer.parseInt(rs.readRecord( recordID++ ));
   metronomeBeats = Integer.parseInt(rs.readRecord( recordID++ ));
   audioPan = Integer.parseInt(rs.readRecord( recordID++ ));
   noteView = Integer.parseInt(rs.readRecord( recordID++ ));
   practiceTempo = Integer.parseInt(rs.readRecord( recordID++ ));
   noteOctave = Integer.parseInt(rs.readRecord( recordID++ ));
   ticFrequency = Integer.parseInt(rs.readRecord( recordID++ ));
   tacFrequency = Integer.parseInt(rs.readRecord( recordID++ ));
   volume = Integer.parseInt(rs.readRecord( recordID++ ));
   subdivision = (byte) Integer.parseInt(rs.readRecord( recordID++ ));
   // The stored profile is read last; initApp then applies it in place of the detected one.
   platformId = Integer.parseInt(rs.readRecord( recordID++ ));
  rs.close();
   success = true;

  } catch ( Exception ex ) {
   success = false;
   rs.close();
  }
 }

 rs = null;
 return success;
 }

 private void saveSettings()
 {
  RecordStoreHelper rs = new RecordStoreHelper();

  // The array order below is the one loadSettings reads back, so a field added in one method must
  // be added at the same place in the other.
  rs.delete( settingsRecordName);
  rs.open( settingsRecordName, true );
  rs.writeRecords( new String[] {
	languageCode,
	soundEnabled ? "T" : "F",

	ledEnabled ? "T" : "F",
	vibrationEnabled ? "T" : "F",

	Integer.toString( metronomeBpm ),
	Integer.toString( metronomeBeats ),

	Integer.toString( audioPan ),
	Integer.toString( noteView ),
	Integer.toString( practiceTempo ),

	Integer.toString( noteOctave ),
	Integer.toString( ticFrequency ),
	Integer.toString( tacFrequency ),

	Integer.toString( volume ),
	Integer.toString( subdivision ),
	Integer.toString( platformId )
   });
  rs.close();
  rs = null;
 }

  private void showCodeForm()
  {
   if( menuScreen != null )
	 menuScroll = menuScreen.getSelectedIndex();
  display.setCurrent( codeForm );
  }

  private void submitCode()
 {
  // Only a 16-character server key is sent; the request carries the account code and the key, and
  // the reply arrives later through setText or setValue.
  if( codeField.getString().length() == 16 )
	{
  showMessage(new StringBuffer().append(strings.getEntry( DizLoader.CONNECTING )).append(" | ").append(strings.getEntry( DizLoader.REGISTRATION )).toString(), menuScreen);

   showAlert(strings.getEntry( DizLoader.CONNECTING ), false, menuScreen.canvas,5000);
	 sendRequest( 100,
	  new StringBuffer().append("c=").append(accountCode).append("&k=").append(codeField.getString()).toString(), null, 0, 0 );
	}
  else
   showAlert(strings.getEntry( DizLoader.INVALID_KEY ), false, menuScreen.canvas,5000);
 }

  /**
   * Returns whether a request is running and, as a side effect, marks any reply still on its way
   * to be dropped.
   */
  public boolean isRequestPending()
 { ignoreReply = requestInFlight; // * a reply still on its way is dropped
  return requestInFlight;
 }

 /**
  * Success callback: wraps the reply text and passes it on as a successful result for the given
  * request type.
  */
 public void setText(String text,int count)
 {
  StringBuffer b = new StringBuffer();
  b.append(text);
  onRequestDone(true,b,count);
  b = null;
 }
 /**
  * Failure callback: a null text becomes an empty buffer before the failure is reported.
  */
 public void setValue(String text,int count)
 {
  StringBuffer b = new StringBuffer();
 if(text!=null)
   b.append(text);
  onRequestDone(false,b,count);
  b = null;
  }

 /**
  * Only request type 100 exists: it sends the content with an action code, an app version, the app
  * name and the platform property to the registration page as an encoded query.
  */
 public void sendRequest( int reqType, String content, String buffer, int b, int k )
 {
  try{
  int appId = 0;
  boolean trial = isTrial?true:false;
  switch( reqType )
  {
   case 100:
	httpClient.enqueue(
	 "msg_rg.asp",
		 HttpFetcher.encodeQuery(new StringBuffer().append("a=100&").append(content).append("&v=").append("1.2").append("&ap=").append(strings.getEntry( DizLoader.APP_NAME )).append("&d=").append(System.getProperty( "microedition.platform" )).toString()),
	 this,
	 100 );
	break;

  }

  // The flags are set only after the request is queued; if queueing throws IOException, both flags
  // keep their earlier values.
  ignoreReply = false;
  requestInFlight = true;
  }catch(IOException ioex){}
 }

 public void onRequestDone( boolean success, StringBuffer data, int type )
 {
  // Any reply ends the in-flight state, even one that is going to be ignored.
  requestInFlight = false;
  if( !success )
  {
   // Network failures defer the error alert to the main menu page opened next.
   showMessage( null, menuScreen );
   showAlert( strings.getEntry( DizLoader.CONNECTION_ERROR ), true, null,5000 );
   showPage( DizLoader.MAIN_MENU );
  } else if( ignoreReply )
  {
   ignoreReply = false;
  } else switch( type )
  {
   case 100:
	processReply( success, data.toString() );
	break;

  }
 }

 private void processReply( boolean success, String reply )
 {
  if( success )
  {
   // The first character of the reply is a status digit: 0 means the rest of the reply is the
   // unlock code, 1 means the server key was wrong, and any other digit means it was already used.
   int value = new Integer( Integer.parseInt( reply.substring( 0, 1 ) ) ).intValue();
   if( value == 0 )
   {
	// * the rest of the reply is the unlock code
	keyCode = new String( reply.substring( 1, reply.length() ) );
	// A code from the server goes through the same local check as one typed in; it is stored only
	// if valid.
	boolean valid = validateKey();

if( valid )
	{
	 showAlert( new StringBuffer().append(strings.getEntry( DizLoader.REGISTRATION )).append(": ").append(strings.getEntry( DizLoader.OK )).append("!!").toString(), true , null,1000);

	showPage( DizLoader.MAIN_MENU );
	 saveKey();
	} else {
	 showAlert(new StringBuffer().append(strings.getEntry( DizLoader.REGISTRATION )).append(": ").append(strings.getEntry( DizLoader.FAILED )).append("!!").toString(), true, menuScreen.canvas,1000);
   }
  } else  {
   showAlert( value == 1 ? "ERROR: WRONG CD KEY" : "CD KEY ALREADY USED", true,null,1000 );
   showPage( DizLoader.MAIN_MENU );
  }
 } else {
  showAlert( new StringBuffer().append(strings.getEntry( DizLoader.CONNECTION_ERROR )).append(" >").append(reply.toString()).toString(), true, null,1000 );
  showPage( DizLoader.MAIN_MENU );
 }
 }

 // * picks the sound/vibration backend the device supports
 private Feedback createSoundManager()
 {
	 try
	 {
	 Class.forName( "com.nokia.mid.sound.Sound" );
	 Class.forName( "com.nokia.mid.ui.DeviceControl" );

	 Class cls;
	if(isNokia)
	 cls = Class.forName("FeedbackPlayer");
	else
	 cls = Class.forName( "VibraSoundPlayer" );
	 return (Feedback)cls.newInstance();
	}
	 catch( Exception ex1 )
	 {
	  try
	  {
	  Class.forName( "javax.microedition.media.Manager" );
	   Class.forName( "javax.microedition.media.MediaException" );

	  return (Feedback)Class.forName( "TonePlayer" ).newInstance();
	 }
	catch ( Exception ex2)
	{
	return new Feedback();
	 }
	}
 }

 // * picks the best canvas type the device supports
 private Canvas createCanvas()
 {
 // The flag stays true when either specialised canvas loads, and is cleared only for the plain
 // fallback.
 fullCanvasFlag = true;
	try
	{
	// The vendor full-screen canvas is tried first, then the game canvas, and then the plain
	// canvas.
	Class.forName("com.nokia.mid.ui.FullCanvas");
	return (Canvas)Class.forName("MainCanvas2").newInstance();
  } catch( Exception ex1 ) {
  try {
	Class.forName("javax.microedition.lcdui.game.GameCanvas" );
	return (Canvas)Class.forName("ButtonCanvas").newInstance();
 } catch( Exception ex2 ) {}
	}
	fullCanvasFlag = false;
	return new MainCanvas();
 }

 }
