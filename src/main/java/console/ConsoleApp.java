package console;

import analyzer.SplashScreen;
import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class ConsoleApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        // Builds the main window. No port is opened until the user connects.
        show(new ConsoleView(this));
    }

    /**
     * Does no additional configuration of the specified window.
     */
    @Override
    protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     *
     * @return the instance of ConsoleApp
     */
    public static ConsoleApp getApplication() {
        return Application.getInstance(ConsoleApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // The splash is opened before launch, so it appears before the main frame is built.
        SplashScreen splashScreen = new SplashScreen("/console/resources/splash.jpg");
        splashScreen.open(3000);
        launch(ConsoleApp.class, args);
    }
}
