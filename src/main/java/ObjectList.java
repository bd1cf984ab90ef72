/*
 * Builds a fixed table of up to 50 model holders from the newline-separated names in the /lists/ol
 * resource, and loads each holder the first time getObject asks for it, using the TextureCache
 * given at construction. dispose unloads the entries that were read and drops the table and cache.
 * Alongside it sit static math helpers: a sign function with a small dead zone, quadrant sign
 * lookups, and atan, atan2, asin and acos built on one rational approximation.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Object model list loaded from /lists/ol, plus sign and inverse trigonometry helpers
 */
public class ObjectList {
    // Model holders, one per list entry
    private ModelHolder[] objects = null;

    /**
     * Cache passed to each holder's load call the first time getObject asks for that holder.
     */
    private TextureCache loader = null;

    // Number of entries read from the list
    private int count = 0;

    /**
     * The table is fixed at 50 slots, so the list can describe at most 50 objects.
     */
    public ObjectList(TextureCache loader) {
        objects = new ModelHolder[50];

        this.loader = loader;
        this.loadList();
    }

    // Reads the newline-separated object names from the list resource
    private void loadList() {
        this.objects[0] = null;
        this.count = 0;

        try {
            InputStream is = getClass().getResourceAsStream("/lists/ol");

            String entry = "";
            int pos = 0;

            // read returns -1 at end of stream, and the test length > 0 also stops at a zero byte.
            // Each byte is cast straight to a char, so names are single-byte text.
            int length = is.read();

            while (length > 0) {
                char listChar = (char) length;

                // A name is stored only when its newline arrives, so text after the last newline
                // is dropped. For example, "a\nb\n" gives "/objects/a" and "/objects/b" with count
                // 2.
                if (listChar == '\n') {
                    ModelHolder obj = new ModelHolder("/objects/"+entry);
                    this.objects[pos] = obj;

                    entry = "";
                    pos++;
                    this.count++;
                }
                else {
                    entry = entry + listChar;
                }

                length = is.read();
            }

            is.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Loads the holder lazily on first request and returns the same holder afterwards. type must
     * be between 0 and count - 1.
     */
    public final ModelHolder getObject(int type) {
        if (!this.objects[type].isLoaded()) {
            this.objects[type].load(this.loader);
        }
        return this.objects[type];
    }

    /**
     * Only the first count slots are unloaded. After this call objects is null, so getObject must
     * not be called again.
     */
    public final void dispose() {
        for (int i = 0; i < this.count; i++) {
            this.objects[i].unload();
            this.objects[i] = null;
        }
        this.objects = null;
        this.loader = null;
    }

    /**
     * Leaves objects null and count at 0, so getObject is unusable on an instance built this way.
     */
    public ObjectList() {
    }

    /**
     * Treats values within ±0.001 as zero. For example, 0.0005 gives 0 and -0.002 gives -1.
     */
    public static int sign(float val) {
        if (val > 0.001f) {
            return 1;
        }
        else if (val < -0.001f) {
            return -1;
        }
        return 0;
    }

    /**
     * Quadrant 0 gives 1 and quadrant 2 gives -1. Quadrants 1, 3 and any other value give 0.
     */
    public static int cosSign(final int quadrant) {
        int signValue = 0;

        switch (quadrant) {
            case 0:
                signValue = 1;
                break;
            case 2:
                signValue = -1;
                break;
            default:
                break;
        }
        return signValue;
    }

    /**
     * Quadrant 1 gives -1 and quadrant 3 gives 1. Quadrants 0, 2 and any other value give 0.
     */
    public static int sinSign(final int quadrant) {
        int signValue = 0;

        switch (quadrant) {
            case 1:
                signValue = -1;
                break;
            case 3:
                signValue = 1;
                break;
            default:
                break;
        }
        return signValue;
    }

    // Rational approximation of atan for small arguments
    private static double atanRational(double i) {
        // Odd in i, since the ratio of polynomials in i² is multiplied by i. atanReduce only calls
        // it with arguments whose size is at most about 0.4142.
        return (896.7859740366387 + i * i * (1780.406316433197 + i * i * (1153.029351540485 + i * i * (268.42548195503974 + i * i * 16.15364129822302)))) / (
                896.7859740366387 + i * i * (2079.33497444541 + i * i * (1666.7838148816338 + i * i * (536.2653740312153 + i * i * (58.95697050844462 + i * i))))
        ) * i;
    }

    // Reduces a non-negative argument to the range of the rational approximation
    private static double atanReduce(double a) {
        // Arguments below √2−1 go straight in. Above √2+1 it uses atan(a) = π/2 − atan(1/a).
        // Between the two it uses atan(a) = π/4 + atan((a−1)/(a+1)); for example a = 1 gives π/4 +
        // atan(0) = π/4.
        if (a < 0.41421356237309503) {
            return atanRational(a);
        }
        else if (a > 2.414213562373095) {
            return 1.5707963267948966 - atanRational(1.0 / a);
        }

        return 0.7853981633974483 + atanRational((a - 1.0) / (a + 1.0));
    }

    public static double atan(double arg) {
        // Uses atan(−x) = −atan(x), so atanReduce only ever sees non-negative input. An argument
        // of 0 goes down the negative branch and returns -0.0.
        if (arg > 0.0) {
            return atanReduce(arg);
        }

        return -atanReduce(-arg);
    }

    public static double atan2(double h, double s) {
        double za;

        if (s == 0.0 && h == 0.0) {
            return 0.0;
        }
        else if ((h + s) == h) { // s is negligible next to h
            if (h >= 0.0) {
                return 1.5707963267948966;
            }
            return -1.5707963267948966;
        }

        za = atan(h / s);

        // Shift into the correct half-plane for negative s
        if (s < 0.0) {
            // Moves the result by π into the left half-plane. h=1, s=-1 gives atan(-1) = -π/4,
            // then 3π/4. h=-1, s=-1 gives π/4, then -3π/4. h=0, s=-1 gives atan(-0.0), which is ≤
            // 0, then π.
            if (za <= 0.0) {
                return (za + 3.141592653589793);
            }

            return (za - 3.141592653589793);
        }
        return za;

    }

    /**
     * Strips the sign first and restores it at the end. Any |arg| > 1 returns the sentinel
     * -100000.0.
     */
    public static double asin(double arg) {
        int gt = 0;

        if (arg < 0.0) {
            arg *= -1.0;
            gt++;
        }
        if (arg > 1.0) {
            // Out of domain
            return -100000.0;
        }

        double root = Math.sqrt(1.0 - arg * arg);
        double valW;

        // Near 1, root is small, so it uses π/2 − atan(root/arg) instead of dividing by root. For
        // example, arg = 1 gives root 0 and π/2. arg = 0.5 gives atan(0.5/0.866), about 0.5236.
        if (arg > 0.7) {
            valW = 1.5707963267948966 - atan(root / arg);
        }
        else {
            valW = atan(arg / root);
        }

        if (gt > 0) {
            valW *= -1.0;
        }

        return valW;
    }

    public static double acos(double arg) {
        if (arg > 1.0) {
            return -100000.0;
        }
        else if (arg < -1.0) {
            return -100000.0;
        }

        // acos(x) = π/2 − asin(x), so acos(0.5) is about 1.0472. Out-of-range input returns the
        // same sentinel as asin.
        return 1.5707963267948966 - asin(arg);
    }
}
