/*
 * Entry point of the app: the constructor publishes the running instance in a static field, and
 * startApp creates the main canvas and display once, then shows the canvas on every start or
 * resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CMIDlet extends MIDlet {

  public Display display;
  public final void destroyApp(boolean unconditional) {
  }
  public final void pauseApp() {
  }
  /**
   * Set by the constructor so other code, such as the game list screen's platformRequest call, can
   * reach the running MIDlet.
   */
  public static CMIDlet instance = null;
  
  public static MainCanvas canvas = null;
	public CMIDlet()
	{	
		CMIDlet.instance = this;//用来传递访问midlet方法的句柄
	}
	
	public final void startApp() throws  MIDletStateChangeException
  {	
		if( canvas==null )
		{
			canvas = new MainCanvas();
		}
		if( display==null )
		{
			display = Display.getDisplay( this );
		}
		display.setCurrent( canvas );
  }
}
