/*
 * Converts 8-bit RGB to a 32-bit code holding two chromaticity ratios as 16-bit byte-swapped
 * numbers, and back. Encoding drops brightness, and decoding scales the brightest component back
 * to full. For example, red (255,0,0) maps to (1400,500,100), with ratios 0.7 and 0.25, and
 * encodes as 0x33b30040. Decoding gives a scale factor of about 2000 and returns roughly
 * (255,0,0).
 */
package alnenix.com.Main.Util;

public class ColorConverter {
    /**
     * Returns candidate only when it lies strictly between 0 and 1 and is larger than value;
     * otherwise it keeps value.
     */
    private static double selectBound(double value, double candidate) {
        if (candidate > 0 && candidate < 1 && (candidate > value)) {
            return candidate;
        } else {
            return value;
        }
    }

    /**
     * Applies the inverse matrix to a chromaticity triple and returns the factor that makes the
     * largest in-range component equal 100. If no component lies strictly between 0 and 1, bucket
     * stays 0 and the result is positive infinity.
     */
    public static double computeTemperature(double x, double y, double z) {

        double b = (-x - y + 19 * z) / 1440;
        double g = (14 * z - x - 1063 * b) / 9;
        double r = z - g - 77 * b;
        // keep the largest component that lies strictly between 0 and 1
        double bucket = 0;
        bucket = selectBound(bucket, r);
        bucket = selectBound(bucket, g);
        bucket = selectBound(bucket, b);
        return 100 / bucket;
    }

    public static long rgbToEncoded(int r, int g, int b) {
        double[] xyz = rgbToXyz(r, g, b);
        double x = xyz[0];
        double y = xyz[1];
        double z = xyz[2];
        // A black input makes x+y+z zero; both ratios become NaN, and Math.round turns NaN into 0.
        double valU = ((x / (x + y + z)) * 65535);
        double valV = ((y / (x + y + z)) * 65535);
        int intU = (int) Math.round(valU);
        int intV = (int) Math.round(valV);
        String hexU = Integer.toHexString(intU);
        while (hexU.length() < 4) {
            hexU = "0" + hexU;
        }
        // Swaps the two bytes so the low byte comes first. For example, 45875 is "b333", which
        // becomes "33b3".
        String sub1 = hexU.substring(0, 2);
        hexU = hexU.substring(2, 4) + sub1;
        String hexV = Integer.toHexString(intV);
        while (hexV.length() < 4) {
            hexV = "0" + hexV;
        }
        sub1 = hexV.substring(0, 2);
        hexV = hexV.substring(2, 4) + sub1;
        String hexUV = hexU + hexV;
        while (hexUV.length() < 8) {
            hexUV = "0" + hexUV;
        }
        return Long.parseLong(hexUV, 16);
    }

    public static int[] decodeToRgb(long data) {
        String hexStr = Long.toHexString(data);
        while (hexStr.length() < 8) {
            hexStr = "0" + hexStr;
        }
        String hexStrU = hexStr.substring(0, 4);
        String hexStrV = hexStr.substring(4, 8);
        String sub1 = hexStrU.substring(0, 2);
        hexStrU = hexStrU.substring(2, 4) + sub1;
        sub1 = hexStrV.substring(0, 2);
        hexStrV = hexStrV.substring(2, 4) + sub1;
        // Each half has been put back to high byte first before parsing. Only the first eight hex
        // digits are read, so data is expected to be a 32-bit code from rgbToEncoded.
        int valU = Integer.parseInt(hexStrU, 16);
        int valV = Integer.parseInt(hexStrV, 16);
        double x = (double) valU / 65535;
        double y = (double) valV / 65535;
        double z = 1 - x - y;
        double temperature = computeTemperature(x, y, z);
        return xyzToRgb(temperature * x, temperature * y, temperature * z);
    }

    public static double[] rgbToXyz(int r, int g, int b) {
        double xr = (double) r / 255 * 100;
        double yg = (double) g / 255 * 100;
        double zb = (double) b / 255 * 100;
        double xl = 14 * xr + 5 * yg + 15 * zb;
        double yl = 5 * xr + 14 * yg + 8 * zb;
        double zl = 1 * xr + 1 * yg + 77 * zb;
        double[] xyz = new double[3];
        xyz[0] = xl;
        xyz[1] = yl;
        xyz[2] = zl;
        return xyz;
    }

    public static int[] xyzToRgb(double x, double y, double z) {
        // Exact inverse of rgbToXyz's matrix: -x-y+19z leaves 1440 times b, and 14z-x leaves
        // 9g+1063b.
        double b = (-x - y + 19 * z) / 1440;
        double g = (14 * z - x - 1063 * b) / 9;
        double r = z - g - 77 * b;
        int[] rgb = new int[3];
        int rInt = (int) Math.round(r / 100 * 255);
        int gInt = (int) Math.round(g / 100 * 255);
        int bInt = (int) Math.round(b / 100 * 255);
        // Negative results are clamped to 0.
        if (rInt <= 0) {
            rInt = 0;
        }
        if (gInt <= 0) {
            gInt = 0;
        }
        if (bInt <= 0) {
            bInt = 0;
        }
        rgb[0] = rInt;
        rgb[1] = gInt;
        rgb[2] = bInt;
        return rgb;
    }
}
