package analyzer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * An undecorated window showing an image while the application starts.
 */
public class SplashScreen {

    private JWindow window;

    /**
     * @param imagePath resource path of the image to show
     */
    public SplashScreen(String imagePath) {
        window = new JWindow();
        window.getContentPane().add(new JLabel(new ImageIcon(SplashScreen.class.getResource(imagePath))));
        window.pack();
        // A null reference component centres the window on the screen.
        window.setLocationRelativeTo(null);
    }

    /**
     * Shows the image centred on the screen, waits and closes it again.
     * @param millis how long the image is shown
     */
    public void open(int millis) {
        window.setVisible(true);
        try {
            // Blocks the calling thread; an interrupt only ends the wait early.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
        window.dispose();
    }
}
