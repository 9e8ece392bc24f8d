/*
 * MIDlet entry point that keeps one static instance: the first startApp builds a BombCanvas, shows
 * it and starts its thread; later startApp calls resume the game, pauseApp pauses it, and exit
 * destroys the MIDlet through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Fleep extends MIDlet {

    private static Fleep _instance;
    
    static String version;
    
	private BombCanvas canvas = null;
	
        /**
         * Starts the application.
         */
	public void startApp(){
            // A non-null _instance means a paused MIDlet is being restarted, so the existing
            // canvas is resumed instead of rebuilt.
            if(_instance == null) {
                _instance = this;
                
                version = getAppProperty("MIDlet-Version");
                
                canvas = new BombCanvas(this);
                
                Display.getDisplay(this).setCurrent(canvas);
                
                canvas.startThread();
            } else {
                BombCanvas.resumeGame(); 
            }
            
	}
        
        /**
         * Pauses the application.
         */
        public void pauseApp() {
            notifyPaused();
            BombCanvas.pauseGame();
        }
        
	public void destroyApp(boolean uncond) { }
        
        /** 
         * Closes the application.
         */
        public static void exit() {
           _instance.destroyApp(true);
           _instance.notifyDestroyed();
           _instance = null;
        }
}
