package ru.melredor.shadowlantern;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;

/**
 * Shows a link as a QR code, so a phone can open it. The code is drawn by a small encoder of its
 * own: byte mode, error correction level L, versions 1 to 5 (up to 106 bytes, more than any link
 * the app shows), mask pattern 0.
 */
public final class LinkQrActivity extends TvActivity {
    // Total and error-correction codewords of versions 1..5 at level L, each a single block.
    private static final int[] TOTAL = {0, 26, 44, 70, 100, 134};
    private static final int[] ECC = {0, 7, 10, 15, 20, 26};

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String url = getIntent().getStringExtra("url"), title = getIntent().getStringExtra("title");
        if (url == null) url = "";
        page(title == null ? "Ссылка" : title, url);
        boolean[][] code = encode(url.getBytes(StandardCharsets.UTF_8));
        if (code == null) {
            rows.addView(text("Ссылка слишком длинная для QR-кода.", 17));
            return;
        }
        // Four light modules of quiet zone on every side, one pixel per module, scaled without smoothing.
        int size = code.length + 8;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < code.length; y++)
            for (int x = 0; x < code.length; x++)
                if (code[y][x]) bitmap.setPixel(x + 4, y + 4, Color.BLACK);
        ImageView image = new ImageView(this);
        image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, size * 8, size * 8, false));
        image.setContentDescription(url);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(280), dp(280));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        rows.addView(image, params);
        rows.addView(text("Наведите камеру телефона на код, чтобы открыть ссылку.", 15));
    }

    /** The module matrix [row][column] (true = dark), or null when the data does not fit. */
    static boolean[][] encode(byte[] data) {
        int version = 1;
        while (version <= 5 && 4 + 8 + data.length * 8 > (TOTAL[version] - ECC[version]) * 8) version++;
        if (version > 5) return null;
        int capacity = TOTAL[version] - ECC[version];
        byte[] codewords = new byte[TOTAL[version]];
        // Mode 0100 (bytes), an 8-bit length, the data, a terminator, then the alternating pad bytes.
        BitWriter bits = new BitWriter(codewords);
        bits.put(4, 4);
        bits.put(data.length, 8);
        for (byte value : data) bits.put(value & 0xff, 8);
        bits.put(0, Math.min(4, capacity * 8 - bits.length));
        bits.length = (bits.length + 7) / 8 * 8;
        for (int pad = 0; bits.length < capacity * 8; pad++) bits.put(pad % 2 == 0 ? 0xec : 0x11, 8);
        byte[] ecc = remainder(codewords, capacity, ECC[version]);
        System.arraycopy(ecc, 0, codewords, capacity, ecc.length);

        int size = 17 + version * 4;
        boolean[][] dark = new boolean[size][size], fixed = new boolean[size][size];
        finder(dark, fixed, 0, 0);
        finder(dark, fixed, size - 7, 0);
        finder(dark, fixed, 0, size - 7);
        for (int i = 8; i < size - 8; i++) {
            set(dark, fixed, 6, i, i % 2 == 0);
            set(dark, fixed, i, 6, i % 2 == 0);
        }
        if (version > 1) {
            int center = size - 7;
            for (int dy = -2; dy <= 2; dy++)
                for (int dx = -2; dx <= 2; dx++)
                    set(dark, fixed, center + dy, center + dx, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
        }
        // Format bits: level L (01) with mask 0, BCH(15,5) protected and masked with 101010000010010.
        int format = 0b01000, remainder = format << 10;
        for (int bit = 14; bit >= 10; bit--)
            if ((remainder >> bit & 1) != 0) remainder ^= 0x537 << (bit - 10);
        format = (format << 10 | remainder) ^ 0x5412;
        for (int i = 0; i < 15; i++) {
            boolean on = (format >> i & 1) != 0;
            // First copy around the top-left finder, second split below the top-right and
            // beside the bottom-left finders.
            if (i < 6) set(dark, fixed, i, 8, on);
            else if (i < 8) set(dark, fixed, i + 1, 8, on);
            else if (i == 8) set(dark, fixed, 8, 7, on);
            else set(dark, fixed, 8, 14 - i, on);
            if (i < 8) set(dark, fixed, 8, size - 1 - i, on);
            else set(dark, fixed, size - 15 + i, 8, on);
        }
        set(dark, fixed, size - 8, 8, true);

        // Data goes up and down in two-column strips from the bottom-right, skipping column 6.
        int bit = 0;
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            boolean upward = ((right + 1) & 2) == 0;
            for (int step = 0; step < size; step++) {
                int row = upward ? size - 1 - step : step;
                for (int column = right; column >= right - 1; column--) {
                    if (fixed[row][column]) continue;
                    boolean on = bit < codewords.length * 8
                            && (codewords[bit >> 3] >> (7 - (bit & 7)) & 1) != 0;
                    bit++;
                    dark[row][column] = on ^ ((row + column) % 2 == 0);
                }
            }
        }
        return dark;
    }

    private static void finder(boolean[][] dark, boolean[][] fixed, int top, int left) {
        // The 7x7 finder with its light separator, clipped at the symbol's edges.
        for (int dy = -1; dy <= 7; dy++)
            for (int dx = -1; dx <= 7; dx++) {
                int row = top + dy, column = left + dx;
                if (row < 0 || column < 0 || row >= dark.length || column >= dark.length) continue;
                int ring = Math.max(Math.abs(dy - 3), Math.abs(dx - 3));
                set(dark, fixed, row, column, ring != 2 && ring != 4);
            }
        // The format areas next to each finder are reserved by the format pass.
    }

    private static void set(boolean[][] dark, boolean[][] fixed, int row, int column, boolean on) {
        dark[row][column] = on;
        fixed[row][column] = true;
    }

    /** Reed-Solomon check bytes over GF(256) with the polynomial x^8+x^4+x^3+x^2+1. */
    private static byte[] remainder(byte[] data, int length, int degree) {
        int[] generator = new int[degree + 1];
        generator[0] = 1;
        for (int power = 0, root = 1; power < degree; power++, root = multiply(root, 2)) {
            for (int i = power + 1; i > 0; i--) generator[i] = generator[i - 1] ^ multiply(generator[i], root);
            generator[0] = multiply(generator[0], root);
        }
        int[] rest = new int[degree];
        for (int index = 0; index < length; index++) {
            int factor = (data[index] & 0xff) ^ rest[0];
            System.arraycopy(rest, 1, rest, 0, degree - 1);
            rest[degree - 1] = 0;
            for (int i = 0; i < degree; i++) rest[i] ^= multiply(generator[degree - 1 - i], factor);
        }
        byte[] result = new byte[degree];
        for (int i = 0; i < degree; i++) result[i] = (byte) rest[i];
        return result;
    }

    private static int multiply(int a, int b) {
        int product = 0;
        for (; b != 0; b >>= 1, a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11d : 0))
            if ((b & 1) != 0) product ^= a;
        return product & 0xff;
    }

    private static final class BitWriter {
        final byte[] out;
        int length;

        BitWriter(byte[] out) { this.out = out; }

        void put(int value, int count) {
            for (int i = count - 1; i >= 0; i--, length++)
                if ((value >> i & 1) != 0) out[length >> 3] |= (byte) (0x80 >> (length & 7));
        }
    }
}
