/*
 * MIDlet lifecycle shell: the constructor shows a GameCanvas, startApp resumes it, and destroyApp
 * saves data and stops sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PuzzleBobbleS40 extends MIDlet {
	
	private GameCanvas gameScreen;	
    private Display display;
    
	public PuzzleBobbleS40() {
		display = Display.getDisplay(this);
		gameScreen = new GameCanvas(this);
		display.setCurrent(gameScreen);
	}
    
	public void startApp() {
		gameScreen.resumeGame();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		gameScreen.saveData() ;
		gameScreen.stopSound();
	}
	/**
	 * destroyApp is called here because notifyDestroyed does not make the platform call it.
	 */
	public void exitApp() {
		this.destroyApp(false);
		this.notifyDestroyed();
	}
}
