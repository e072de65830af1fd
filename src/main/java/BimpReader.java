/*
 * Runs the reader as a MIDlet: starting shows the book canvas and launches a splash timer, and any
 * exit goes through destroyApp then notifyDestroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class BimpReader extends MIDlet implements CommandListener {
    public BookCanvas book = new BookCanvas(this);

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(book);
        
        // Only an Error from creating or starting the splash timer is caught, and it ends the
        // MIDlet at once.
        try {
            SplashTimer splash = new SplashTimer(this);
            splash.start();
        }
        catch (Error e) {
            //on an error here, shut down right away
            destroyApp(false);
            notifyDestroyed();
        }       
    }

    protected void pauseApp() {
    }

    public void commandAction(Command c, Displayable d) {

    }

    /**
     * destroyApp clears the display before notifyDestroyed tells the platform the MIDlet is gone.
     */
    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
