/*
 * Runs the game as a MIDlet: startApp creates one Battle, shows it and starts it on its own
 * thread, pauseApp asks it to pause, and destroyApp only signals destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class cMIDlet extends MIDlet{
    
    
    
 
 public  static cMIDlet instance;
 public static Battle game = null;
 public static Display display = null;
    


public cMIDlet()
{
    instance=this;
}
public final void startApp()
  {            
    
   if(display == null ) display = Display.getDisplay(this);  
   if( game == null ){
    game = new Battle(); display.setCurrent(game);
    new Thread(game).start();       
    
   }
  }

  public final void pauseApp()
  {
     game.requestPause();
  }

  public final void destroyApp(boolean unconditional)
  {

    this.notifyDestroyed();
  }
  
  
  
  

}
