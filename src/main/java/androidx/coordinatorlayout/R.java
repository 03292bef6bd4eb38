package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int bottom = 2131361861;
        public static int end = 2131361930;
        public static int left = 2131362026;
        public static int none = 2131362038;
        public static int right = 2131362054;
        public static int start = 2131362087;
        public static int top = 2131362116;
    }

    public static final class attr {
        private attr() {
        }

        public static int coordinatorLayoutStyle = 2130968688;
        public static int keylines = 2130968763;
        public static int layout_anchor = 2130968768;
        public static int layout_anchorGravity = 2130968769;
        public static int layout_behavior = 2130968770;
        public static int layout_dodgeInsetEdges = 2130968771;
        public static int layout_insetEdge = 2130968772;
        public static int layout_keyline = 2130968773;
        public static int statusBarBackground = 2130968878;
    }

    public static final class style {
        private style() {
        }

        public static int Widget_Support_CoordinatorLayout = 2131886485;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int CoordinatorLayout_Layout_android_layout_gravity;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout = {2130968763, 2130968878};
        public static int[] CoordinatorLayout_Layout = {16842931, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773};
    }
}
