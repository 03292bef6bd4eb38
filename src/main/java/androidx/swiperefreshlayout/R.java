package androidx.swiperefreshlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int swipeRefreshLayoutProgressSpinnerBackgroundColor = 2130968889;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor;
        public static int[] SwipeRefreshLayout = {2130968889};
    }
}
