package unnamed;

import javax.microedition.lcdui.Image;

/** Loading helpers: text-bank phases and images made from pixels. */
final class Loader {
    /** The text bank in use (2-4 help/about texts, 5 more games; 0 none). All texts are in record 219 here,
     *  so a phase only marks which one is open. */
    static int phase;

    static void beginPhase(int bank) {
        phase = bank;
    }

    static void endPhase(int bank) {
        if (phase == bank) {
            phase = 0;
        }
    }

    /** An image from ARGB pixels (alpha kept: tinted images stay transparent where the source was) */
    static Bitmap createImage(int[] argb, int width, int height, int unused) {
        Bitmap b = new Bitmap();
        b.setImage(Image.createRGBImage(argb, width, height, true));
        return b;
    }
}
