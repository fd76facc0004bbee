import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart extends MIDlet {

    public Display display = null;
    public AppCore mainScreen=null;

    public Heart() {
        display = Display.getDisplay(this);
    }

    public void destroyApp(boolean param) throws MIDletStateChangeException {
    	AppCore.running = false; 
          AppCore.activeResource = null;
    }

    public void pauseApp() {
    	

    }

    public void startApp() throws MIDletStateChangeException {
        if (mainScreen == null ) {
            mainScreen = new AppCore(this, display);
        }
        display.setCurrent(AppCore.initialScreen);
        
    }
}
