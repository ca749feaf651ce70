/*
 * Keeps the library's stored state in one static SharedPreferences, with a static cache for each
 * value. The values are the installation id, the app, the login token and credentials, the
 * database sync state and location, and the accumulated distance. Each getter reads its key only
 * while the cached field is null, and each setter writes the key with apply and updates the cache.
 * The clear methods remove a group of keys and null their caches, so the next getter reads them
 * again. Every entry point calls setPreferences first, so the Context passed to the first call
 * decides which preferences file is opened.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.securepreferences.SecurePreferences;

import java.util.UUID;

@SuppressWarnings("WeakerAccess")
class ProximiioStorage {

    private static final String TAG = "ProximiioStorage";

    /**
     * Created once by setPreferences and shared by every method.
     */
    private static SharedPreferences preferences;

    @Nullable private static String id;
    @Nullable private static String app;
    @Nullable private static String token;
    @Nullable private static String email;
    @Nullable private static String password;
    @Nullable private static String databaseToken;
    @Nullable private static String databaseEventTimestamp;
    /**
     * Boxed types let null mean "not loaded yet", which is distinct from a stored false or 0.
     */
    @Nullable private static Boolean databaseComplete;
    @Nullable private static Double databaseLat;
    @Nullable private static Double databaseLon;
    @Nullable private static Double databaseRadius;
    @Nullable private static Boolean databaseInit;
    @Nullable private static String tokenApplication;
    @Nullable private static Float totalDistance;

    static ProximiioOptions options(@NonNull Context context, @Nullable ProximiioOptions options) {
        setPreferences(context);

        // Loads the stored options, copies the caller's non-empty fields onto them, and returns
        // the merged result.
        ProximiioOptions preferenceOptions = ProximiioOptions.load(preferences);
        preferenceOptions.mergeAndSave(options, preferences);
        return preferenceOptions;
    }

    /**
     * isNew must have at least one element. isNew[0] is set to true only when a new UUID is
     * generated and stored, and is left untouched otherwise, so the caller must initialize it.
     */
    static String getID(@NonNull Context context, boolean[] isNew) {
        if (id == null) {
            setPreferences(context);

            id = preferences.getString("ID", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("ID", id).apply();
                isNew[0] = true;
            }
        }
        return id;
    }

    @Nullable
    static String getToken(@NonNull Context context) {
        if (token == null) {
            setPreferences(context);

            // A missing token stays null in the cache, so every call reads the preferences again
            // until setToken is called.
            token = preferences.getString("token", null);
        }
        return token;
    }

    @Nullable
    static String[] getEmailPassword(@NonNull Context context) {
        // Both values must be stored; if either is missing the method returns null. Each call
        // returns a new array.
        if (email == null || password == null) {
            setPreferences(context);

            email = preferences.getString("email", null);
            password = preferences.getString("password", null);

            if (email == null || password == null)
                return null;
        }
        return new String[]{ email, password };
    }

    @Nullable
    static String getDatabaseToken(@NonNull Context context) {
        if (databaseToken == null) {
            setPreferences(context);

            databaseToken = preferences.getString("databaseToken", null);
        }
        return databaseToken;
    }

    @Nullable
    static String getDatabaseEventTimestamp(@NonNull Context context) {
        if (databaseEventTimestamp == null) {
            setPreferences(context);

            databaseEventTimestamp = preferences.getString("databaseEventTimestamp", null);
        }
        return databaseEventTimestamp;
    }

    @Nullable
    static String getApp(@NonNull Context context) {
        if (app == null) {
            setPreferences(context);

            app = preferences.getString("app", null);
        }
        return app;
    }

    static boolean getDatabaseComplete(@NonNull Context context) {
        if (databaseComplete == null) {
            setPreferences(context);

            // Once read, a false value is cached too, so later calls skip the preferences until
            // clearDatabase resets the field.
            databaseComplete = preferences.getBoolean("databaseComplete", false);
        }
        return databaseComplete;
    }

    @Nullable
    static double[] getDatabaseLocation(@NonNull Context context) {
        if (databaseLat == null || databaseLon == null || databaseRadius == null) {
            setPreferences(context);

            try {
                // SharedPreferences has no double type, so each value is stored as its raw long
                // bits. For example, a radius of 50.0 is written with doubleToRawLongBits and read
                // back exactly with longBitsToDouble. contains is checked first so that an absent
                // key becomes null instead of 0.0.
                databaseLat = preferences.contains("databaseLat") ? Double.longBitsToDouble(preferences.getLong("databaseLat", 0)) : null;
                databaseLon = preferences.contains("databaseLon") ? Double.longBitsToDouble(preferences.getLong("databaseLon", 0)) : null;
                databaseRadius = preferences.contains("databaseRadius") ? Double.longBitsToDouble(preferences.getLong("databaseRadius", 0)) : null;
            } catch (ClassCastException e) {
                preferences.edit()
                        .remove("databaseLat")
                        .remove("databaseLon")
                        .remove("databaseRadius")
                        .apply();
                return null;
            }

            // If any of the three values is absent the result is null, while the values that were
            // present stay cached.
            if (databaseLat == null || databaseLon == null || databaseRadius == null)
                return null;
        }
        return new double[]{ databaseLat, databaseLon, databaseRadius };
    }

    static boolean getDatabaseInit(@NonNull Context context) {
        if (databaseInit == null) {
            setPreferences(context);

            databaseInit = preferences.getBoolean("databaseInit", false);
        }
        return databaseInit;
    }

    @Nullable
    static String getTokenApplication(@NonNull Context context) {
        if (tokenApplication == null) {
            setPreferences(context);

            tokenApplication = preferences.getString("tokenApplication", null);
        }
        return tokenApplication;
    }

    static float getTotalDistance(@NonNull Context context) {
        if (totalDistance == null) {
            setPreferences(context);

            totalDistance = preferences.getFloat("totalDistance", 0f);
        }
        return totalDistance;
    }

    static void setToken(String token, @NonNull Context context) {
        setPreferences(context);

        preferences.edit().putString("token", token).apply();
        ProximiioStorage.token = token;
    }

    static void setEmailPassword(String email, String password, @NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .putString("email", email)
                .putString("password", password)
                .apply();
        ProximiioStorage.email = email;
        ProximiioStorage.password = password;
    }

    static void setDatabaseToken(String databaseToken, @NonNull Context context) {
        setPreferences(context);

        preferences.edit().putString("databaseToken", databaseToken).apply();
        ProximiioStorage.databaseToken = databaseToken;
    }

    /**
     * databaseToken is not among the removed keys, so it survives a database reset.
     */
    static void clearDatabase(@NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .remove("databaseEventTimestamp")
                .remove("databaseComplete")
                .remove("databaseLat")
                .remove("databaseLon")
                .remove("databaseRadius")
                .remove("databaseInit")
                .apply();

        databaseEventTimestamp = null;
        databaseComplete = null;
        databaseLat = null;
        databaseLon = null;
        databaseRadius = null;
        databaseInit = null;
    }

    /**
     * Removes the token, the credentials and the application token; the installation id and the
     * app are kept.
     */
    static void clearLogin(@NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .remove("token")
                .remove("email")
                .remove("password")
                .remove("tokenApplication")
                .apply();

        token = null;
        email = null;
        password = null;
        tokenApplication = null;
    }

    /**
     * After this, the next getID call finds no id and generates and stores a new UUID.
     */
    static void clearAccount(@NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .remove("ID")
                .remove("app")
                .remove("distanceTime")
                .remove("totalDistance")
                .apply();

        id = null;
        app = null;
        totalDistance = null;
    }

    static void setDatabaseEventTimestamp(String databaseEventTimestamp, @NonNull Context context) {
        setPreferences(context);

        preferences.edit().putString("databaseEventTimestamp", databaseEventTimestamp).apply();
        ProximiioStorage.databaseEventTimestamp = databaseEventTimestamp;
    }

    static void setApp(@Nullable String app, @NonNull Context context) {
        setPreferences(context);

        // Passing null to putString removes the key, as the SharedPreferences.Editor contract
        // specifies.
        preferences.edit().putString("app", app).apply();
        ProximiioStorage.app = app;
    }

    static void setDatabaseComplete(@NonNull Context context) {
        setPreferences(context);

        preferences.edit().putBoolean("databaseComplete", true).apply();
        ProximiioStorage.databaseComplete = true;
    }

    static void setDatabaseLocation(double lat, double lon, double radius, @NonNull Context context) {
        setPreferences(context);

        // All three location keys are written in one edit, so they are applied together.
        preferences.edit()
                .putLong("databaseLat", Double.doubleToRawLongBits(lat))
                .putLong("databaseLon", Double.doubleToRawLongBits(lon))
                .putLong("databaseRadius", Double.doubleToRawLongBits(radius))
                .apply();

        ProximiioStorage.databaseLat = lat;
        ProximiioStorage.databaseLon = lon;
        ProximiioStorage.databaseRadius = radius;
    }

    static void setDatabaseInit(@NonNull Context context) {
        setPreferences(context);

        preferences.edit().putBoolean("databaseInit", true).apply();
        ProximiioStorage.databaseInit = true;
    }

    static void setTokenApplication(String tokenApplication, @NonNull Context context) {
        setPreferences(context);

        preferences.edit().putString("tokenApplication", tokenApplication).apply();
        ProximiioStorage.tokenApplication = tokenApplication;
    }

    static void addTotalDistance(float distance, @NonNull Context context) {
        setPreferences(context);

        // Loads totalDistance into the cache first, because += on a null Float would throw
        // NullPointerException. Example: a stored 10.5 plus a distance of 2.0 caches and writes
        // 12.5.
        getTotalDistance(context);

        ProximiioStorage.totalDistance += distance;
        preferences.edit().putFloat("totalDistance", ProximiioStorage.totalDistance).apply();
    }

    private static void setPreferences(@NonNull Context context) {
        if (preferences == null) {
            try {
                // If constructing SecurePreferences throws IllegalStateException, the private
                // "ProximiioStorage" preferences file is used instead. Values written to one file
                // are not visible in the other.
                preferences = new SecurePreferences(context);
            } catch (IllegalStateException e) {
                preferences = context.getSharedPreferences("ProximiioStorage", Context.MODE_PRIVATE);
            }
        }
    }
}
