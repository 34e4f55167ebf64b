// Stand-in for the offerwall library's settings store (a.g3): the ticket code kept in the app's preferences.
package com.eltetec.offerwall.a;

import android.content.Context;

public class g3 {
    private static final g3 INSTANCE = new g3();

    public static g3 c() {
        return INSTANCE;
    }

    public String j(Context context) {
        return context.getSharedPreferences("eltetec_offerwall", Context.MODE_PRIVATE).getString("ticket_code", "");
    }
}
