/*
 * Builds the structure request URL from a base URL that the backend.url system property can
 * override, plus the saved language and the app id.
 */
package be.evdevio.museedesartsanciens.network;

import be.evdevio.museedesartsanciens.MainActivity;

class UrlBuilder {

    private static String TAG = "UrlBuilder";

    private static String BASE_URL = System.getProperty("backend.url", "https://app-backend.example");
    private static String API_PATH = "/api/json";

    static String structureUrl() {
        return BASE_URL + API_PATH + "?language=" + MainActivity.tinydb.getString("language") + "&appId=" + MainActivity.APP_NID;
    }

}
