package fusion;

import java.awt.image.BufferedImage;

/**
 * Source of the window icon. The logo's art is not part of the project, so the image is a blank
 * placeholder.
 */
public class logo {

    public BufferedImage generateLogo() {
        return new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
    }
}
