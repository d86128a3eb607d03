/*
 * Shows a game canvas, attaches an Exit command and starts the canvas's own thread, which runs the
 * game loop; the lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class panelx extends MIDlet implements CommandListener {
    boolean rflg = true;
    panelxCanvas pxc;
    int m; 
    private Command com1; 
    
    public panelx() {
        pxc = new panelxCanvas(); 

        Display.getDisplay(this).setCurrent(pxc);

        com1 = new Command("Exit", Command.SCREEN, 1);
        pxc.addCommand(com1); 
        pxc.setCommandListener(this); 

	new Thread( pxc ).start();

    }
    public void startApp() {
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }
    /**
     * Only the Exit command is handled: it calls destroyApp and then notifyDestroyed, and swallows
     * any exception.
     */
    public void commandAction(Command c, Displayable s) { 
	if (c == com1) { 
	    try { 
		destroyApp(false);
		notifyDestroyed();
	    } catch (Exception e) { 
		
	    }
	}
    }
}
