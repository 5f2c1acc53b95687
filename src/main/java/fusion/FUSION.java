package fusion;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Application entry point: creates and shows the main frame.
 * 
 * All Swing components should be created and configured on the Event Dispatch Thread (EDT),
 * while CPU intensive or blocking tasks should run in the background (e.g. using SwingWorker)
 * so that the user interface remains responsive.
 */
public class FUSION {
    public static void main(String[] args) {

        /**
         ***THREAD SAFE GUI***
         Swing components must always be modified from the Event Dispatch Thread (EDT). 
         */
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the look and feel cannot be set, the failure is ignored and the default
                    // one stays.
                    UIManager.setLookAndFeel("javax.swing.plaf.basic.BasicLookAndFeel");
                } catch (Exception ex) {
                    
                }

                FUSIONJFrame fusionJFrame = new FUSIONJFrame();
                // Closing the window calls System.exit, which also runs the deleteOnExit removals
                // registered by CropRasterDomain.
                fusionJFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
                int fw = fusionJFrame.getWidth();
                int fh = fusionJFrame.getHeight();
                // For example, a 1920×1080 screen and an 800×600 frame give (560, 240).
                // setLocationRelativeTo(null) below centers the frame again, which replaces this
                // position.
                int fx = (dim.width - fw) / 2;
                int fy = (dim.height - fh) / 2;
                fusionJFrame.setSize(fw, fh);
                fusionJFrame.setLocation(fx, fy);
                fusionJFrame.setLocationRelativeTo(null);   /** Center the frame on the screen */
                fusionJFrame.setVisible(true);
            }
        });
    }
}
