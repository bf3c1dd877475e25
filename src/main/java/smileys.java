/*
 * Runs a MIDlet showing one canvas with Exit and Start commands: the constructor builds them,
 * startApp attaches and displays them, and presses either end the MIDlet or set the canvas start
 * flag.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class smileys extends MIDlet implements CommandListener
{

    private Command exitCommand;
    public Command startCommand;
    private Display display;
    private sCanvas myCanvas;

    public smileys()
    {
        display = Display.getDisplay(this);
        exitCommand = new Command("Exit", Command.SCREEN, 1);
        startCommand = new Command("Start", Command.SCREEN, 2);
        myCanvas = new sCanvas();
    }

    public void startApp()
    {
        myCanvas.addCommand(exitCommand);
        myCanvas.addCommand(startCommand);
        // Without this listener, presses of either command never reach commandAction.
        myCanvas.setCommandListener(this);
        display.setCurrent(myCanvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Any command other than Exit, not only Start, sets the canvas flag.
        if(command == exitCommand)
        {
            destroyApp(false);
            // Tells the platform the MIDlet has ended, after destroyApp's empty cleanup.
            notifyDestroyed();
        }
        else
        {
            myCanvas.shouldStart = true;
        }
    }


}
