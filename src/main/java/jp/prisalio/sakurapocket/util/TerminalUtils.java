package jp.prisalio.sakurapocket.util;

import android.content.res.Configuration;

/**
 * Facts about the device.
 */
public class TerminalUtils {

    /**
     * Width in pixels FastView draws type icons at; 0 (the default) keeps FastView's own size.
     */
    public static int typeIconWidth = 0;

    /**
     * Height in pixels FastView draws type icons at; read only when typeIconWidth is set.
     */
    public static int typeIconHeight = 0;

    /**
     * Whether the screen is a tablet screen: screen size large or xlarge.
     */
    public static boolean isTablet(Configuration configuration) {
        // The mask keeps only the size bits. The other bits of screenLayout (long, layout
        // direction) would distort the comparison. LARGE and XLARGE are the values above NORMAL.
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
