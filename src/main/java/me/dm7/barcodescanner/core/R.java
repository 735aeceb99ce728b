package me.dm7.barcodescanner.core;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int camera_preview = 0x7f09005e;
        public static final int view_finder_view = 0x7f090149;
    }

    public static final class layout {
        private layout() {
        }

        public static final int merge_camera_preview_view_finder = 0x7f0c0033;
    }

    public static final class integer {
        private integer() {
        }

        public static final int viewfinder_border_length = 0x7f0a000f;
        public static final int viewfinder_border_width = 0x7f0a0010;
    }

    public static final class color {
        private color() {
        }

        public static final int viewfinder_border = 0x7f06008d;
        public static final int viewfinder_laser = 0x7f06008e;
        public static final int viewfinder_mask = 0x7f06008f;
    }

    public static final class attr {
        private attr() {
        }

        public static final int shouldScaleToFill = 0x7f010000;
        public static final int laserEnabled = 0x7f010001;
        public static final int laserColor = 0x7f010002;
        public static final int borderColor = 0x7f010003;
        public static final int maskColor = 0x7f010004;
        public static final int borderWidth = 0x7f010005;
        public static final int borderLength = 0x7f010006;
        public static final int roundedCorner = 0x7f010007;
        public static final int cornerRadius = 0x7f010008;
        public static final int squaredFinder = 0x7f010009;
        public static final int borderAlpha = 0x7f01000a;
        public static final int finderOffset = 0x7f01000b;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] BarcodeScannerView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b
        };
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
        public static final int BarcodeScannerView_laserEnabled = 1;
        public static final int BarcodeScannerView_laserColor = 2;
        public static final int BarcodeScannerView_borderColor = 3;
        public static final int BarcodeScannerView_maskColor = 4;
        public static final int BarcodeScannerView_borderWidth = 5;
        public static final int BarcodeScannerView_borderLength = 6;
        public static final int BarcodeScannerView_roundedCorner = 7;
        public static final int BarcodeScannerView_cornerRadius = 8;
        public static final int BarcodeScannerView_squaredFinder = 9;
        public static final int BarcodeScannerView_borderAlpha = 10;
        public static final int BarcodeScannerView_finderOffset = 11;
    }
}
