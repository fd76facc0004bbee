import javax.microedition.lcdui.Display;

/** The name Heart constructs; the canvas and its statics are AppCanvas. */
public class AppCore extends AppCanvas {
    public AppCore(Heart heart, Display display) {
        super(heart, display);
    }
}
