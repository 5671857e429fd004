/*
 * Returns a new default Gson on every call; nothing is shared.
 */
package com.soldaria.yogacom.pro.app;

import com.google.gson.Gson;

public class GsonFactory {
    public static Gson createGson() {
        return new Gson();
    }
}
