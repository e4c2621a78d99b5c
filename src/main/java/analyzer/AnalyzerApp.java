package analyzer;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class AnalyzerApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
       
       show(new AnalyzerView(this));
    }

    /**
     * Initializes the specified window; no additional configuration is done here.
     */
    @Override protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of AnalyzerApp
     */
    public static AnalyzerApp getApplication() {
        return Application.getInstance(AnalyzerApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {

        SplashScreen splashScreen = new SplashScreen("/analyzer/resources/splash.jpg");
        // open blocks the main thread for 3000 ms, so launch, and with it the main frame, starts
        // only after the splash has closed.
        splashScreen.open(3000);
        launch(AnalyzerApp.class, args);
      
    }
}
