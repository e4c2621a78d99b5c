/*
 * Starts the diagnostic desktop app: main opens a splash image, then the framework launch calls
 * startup, which shows a DiagnosticView as the single main frame.
 */
package diagnostic;

import analyzer.SplashScreen;
import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class DiagnosticApp extends SingleFrameApplication {
    @Override
    protected void startup() {
        show(new DiagnosticView(this));
    }

    /**
     * The empty body means windows get no extra configuration from this class.
     */
    @Override
    protected void configureWindow(Window root) {
    }

    public static DiagnosticApp getApplication() {
        return Application.getInstance(DiagnosticApp.class);
    }

    public static void main(String[] args) {
        SplashScreen splashScreen = new SplashScreen("/diagnostic/resources/splash.jpg");
        splashScreen.open(3000);
        launch(DiagnosticApp.class, args);
    }
}
