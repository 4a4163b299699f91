package com.peldetra;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AudioController;
import unnamed.DecryptInputStream;
import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.GameLoop;
import unnamed.AppScreen;
import unnamed.Globals;
import unnamed.InputState;

public class Application extends MIDlet {
  
  public static boolean active = true;
  public static boolean paused = false;
  public static Display display = null;
  
  /**
   * The shared screen and canvas are assigned before the loop thread starts, so the loop finds
   * them already set.
   */
  public Application() {
    Globals.app = this;
    Globals.appScreen = new AppScreen();
    Globals.appScreen.restart();
    Globals.gameCanvas = new GameCanvas();
    new Thread(new GameLoop(this)).start();
  }

  protected void startApp() {
    display = Display.getDisplay(this);
    // Setting the shown canvas again would queue a hideNotify that pauses the game after this resume.
    if(display.getCurrent() != Globals.gameCanvas)
      display.setCurrent(Globals.gameCanvas);
    // rgbEnabled is only ever switched on here: when the display reports more than two alpha
    // levels, or when forceAlpha is set.
    if(display.numAlphaLevels() > 2 || GameConfig.forceAlpha) {
      GameCanvas.rgbEnabled = true;
    }
    resumeGame();
  }

  protected void pauseApp() {
    pauseGame();
    this.notifyPaused();
  }

  /**
   * This does nothing unless the app is active and paused, so repeated calls are harmless. Keys
   * are cleared so a press held across the pause is not acted on.
   */
  public static void resumeGame() {
    if(!active || !paused)
      return;
    InputState.resetKeys();
    paused = false;
    Globals.appScreen.resumeMusic();
  }
  
  /**
   * This mirrors resumeGame and does nothing unless the app is active and not yet paused.
   */
  public static void pauseGame() {
    if(!active || paused)
      return;
    InputState.resetKeys();
    paused = true;
    Globals.appScreen.stopMedia();
  }
  
  public void destroyApp(boolean unconditional) {
    // active is cleared first, so later pause or resume calls return at once.
    active = false;
    AppScreen.releaseResources();
    display.setCurrent(null);
    this.notifyDestroyed();
  }
  
  public static void saveGame() {
    if(Globals.appScreen == null)
      return;
    Globals.appScreen.saveGame();
  }
  
  /**
   * Before the platform opens a browser: the audio stops and the settings are saved.
   */
  public static void prepareBrowser() {
    AudioController.stop();
    saveGame();
  }
  
  public static void stopGame() {
    active = false;
  }
  
  /**
   * Both openers read from under /res/. This one wraps the stream with resKey; openRawResource
   * returns the bytes as stored.
   */
  public final static InputStream openResource(String name) {
    return new DecryptInputStream(openRawResource(name), GameConfig.resKey);
  }
  
  public final static InputStream openRawResource(String name) {
    return Globals.app.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(name).toString());
  }
  
  public static boolean openUrl(String url) {
    try {
      return Globals.app.platformRequest(url);
    }
    catch(Exception e) {
      return false;
    }
  }
  
  public static boolean vibrate(int duration) {
    // Returns false without vibrating unless vibrationOn is set. It also returns false when the
    // platform call throws.
    if(GameConfig.vibrationOn) {
      try {
        return display.vibrate(duration);
      }
      catch(Exception e) {
        return false;
      }
    }
    else return false;
  }
  
  /**
   * A device that reports no locale, or one shorter than two chars, gives "en".
   */
  public static String getLocale() {
    String locale = System.getProperty("microedition.locale");
    if(locale == null || locale.length() < 2) return "en";
    return locale.substring(0, 2).toLowerCase();
  }
}
