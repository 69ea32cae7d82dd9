package net.calrotia.demo.wallet.util;

import android.content.Context;

public class Screen {

    /**
     * The id of the drawable with that name, such as "auth_07", or 0 when there is none.
     */
    public static int getFlagResource(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
