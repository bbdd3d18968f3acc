/*
 * MIDlet entry point that creates and starts one GameScreen on first start and shows it each time;
 * static fields expose the MIDlet, screen and display to other code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBEOW extends MIDlet {
	
    public static GloftBEOW instance;	
    public static GameScreen gameScreen;
    public static Display display;

    public GloftBEOW() {
		GloftBEOW.instance = this;
		
    }
      
    public final void destroyApp(boolean unconditional) {
      notifyDestroyed();
    }

    public final void pauseApp() {
    }

    public final void startApp() {  	   
  	  // startApp may run again after a pause, so the screen is built and started only once.
  	  if(gameScreen == null){
	  	 GloftBEOW.display = Display.getDisplay(this);  	  	 
	  	 GloftBEOW.gameScreen = new GameScreen();
	  	 GloftBEOW.gameScreen.start();	  	 
  	  }
  	  
  	  Display.getDisplay(GloftBEOW.instance).setCurrent(gameScreen);
      
  	  
    }
}
