/*
 * Second MIDlet that only opens a web page through the platform and exits. Settings are loaded
 * first. When both stored credentials exist and the user name is set, the page address becomes an
 * HTTPS one carrying them as query parameters. If the request cannot be handled, an alert shows
 * for three seconds and the MIDlet stays open.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart2 extends MIDlet {

    public void destroyApp(boolean param) throws MIDletStateChangeException {

    }

    public void pauseApp() {
       
    }

    public void startApp() throws MIDletStateChangeException {
        // Must run before the getSetting calls below.
        AppCanvas.loadSettings();
        
            String hzwad="http://dl.games.example/ad/hzwad.jsp";
            String u=AppCanvas.getSetting("usr");
            String p=AppCanvas.getSetting("pwd");
            if(u!=null && p!=null)
            {
            	// a leading 0x1F marks an unset user name
            	if(u.charAt(0)!=31)
            	{
            		StringBuffer sb=new StringBuffer(100);
            		sb.append("https://dl.games.example/ad/hzwad.jsp");
            		sb.append("?u=");
            		sb.append(u);
            		sb.append("&p=");
            		sb.append(p);
            		hzwad=sb.toString();
            		
            	}
            }
            
            try{
            	platformRequest(hzwad);
            	// Reached only when platformRequest did not throw.
            	notifyDestroyed();
            }
            catch(ConnectionNotFoundException e)
		{
            	Alert a=new Alert("");
			a.setTimeout(3000);
			a.setString("访问失败");
			Display.getDisplay(this).setCurrent(a);
			return;
		}

    }
}
