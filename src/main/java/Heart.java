/*
 * Entry MIDlet that builds the single AppCanvas on first start and shows its initial screen;
 * destroying it clears the running flag and the active resource.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart extends MIDlet {

    public Display display = null;
    public AppCanvas mainScreen=null;

    public Heart() {
        display = Display.getDisplay(this);
    }

    public void destroyApp(boolean param) throws MIDletStateChangeException {
    	AppCanvas.running = false; 
          AppCanvas.activeResource = null;
    }

    public void pauseApp() {
    	

    }

    public void startApp() throws MIDletStateChangeException {
        // startApp can run again after a pause, so the guard keeps one canvas.
        if (mainScreen == null ) {
            mainScreen = new AppCanvas(this, display);
        }
        display.setCurrent(AppCanvas.initialScreen);
        
    }
}
