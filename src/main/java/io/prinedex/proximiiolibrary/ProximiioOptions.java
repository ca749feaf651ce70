/*
 * Holds the notification settings as a Parcelable with chained setters. load builds an instance
 * from SharedPreferences, using the DEFAULT_ constants, null or 0 for missing keys. mergeAndSave
 * then copies the non-empty fields of another instance onto it and writes only the keys that
 * changed. Reading from and writing to a Parcel must keep the same field order.
 */
package io.prinedex.proximiiolibrary;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

/**
 * Advanced options on how this library operates, like in which state it should be.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ProximiioOptions implements Parcelable {

    // Preference keys read by load and written by mergeAndSave; renaming one makes already stored
    // values unreachable.
    private static final String OPTIONS_MODE = "optionsMode";
    private static final String OPTIONS_GROUP_ID = "optionsGroupID";
    private static final String OPTIONS_CHANNEL_NAME = "optionsChannelName";
    private static final String OPTIONS_CHANNEL_DESCRIPTION = "optionsChannelDescription";
    private static final String OPTIONS_TITLE = "optionsTitle";
    private static final String OPTIONS_TEXT = "optionsText";
    private static final String OPTIONS_ICON = "optionsIcon";

    /**
     * Possible prinedex.io notification display modes.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public enum NotificationMode {
        // Each int value equals the constant's position in the declaration, and fromInt relies on
        // this.
        DISABLED(0),
        ENABLED(1),
        REQUIRED(2);

        private int value;

        NotificationMode(int value) {
            this.value = value;
        }

        public final int toInt() {
            return value;
        }

        // Maps by position: fromInt(2) returns values()[2], which is REQUIRED. This matches toInt
        // only while each value equals its position. Any number outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException, including one read from stored preferences.
        public static NotificationMode fromInt(int value) {
            return NotificationMode.values()[value];
        }
    }
    public static final NotificationMode DEFAULT_MODE = NotificationMode.ENABLED;
    // Because this default is null, load leaves the group id null when its key is absent.
    public static final String DEFAULT_GROUP_ID = null;
    public static final String DEFAULT_CHANNEL_NAME = "Prinedex.io Background Status";
    public static final String DEFAULT_CHANNEL_DESCRIPTION = "Displayed when Prinedex.io background components are active.";

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<ProximiioOptions> CREATOR
            = new Parcelable.Creator<ProximiioOptions>() {
        public ProximiioOptions createFromParcel(Parcel in) {
            return new ProximiioOptions(in);
        }

        public ProximiioOptions[] newArray(int size) {
            return new ProximiioOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    private NotificationMode notificationMode;
    private String notificationGroupID;
    private String notificationChannelName;
    private String notificationChannelDescription;
    private String notificationTitle;
    private String notificationText;
    private int notificationIcon;

    // Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
    // every later value.
    protected ProximiioOptions(Parcel in) {
        notificationMode = NotificationMode.fromInt(in.readInt());
        notificationGroupID = in.readString();
        notificationChannelName = in.readString();
        notificationChannelDescription = in.readString();
        notificationTitle = in.readString();
        notificationText = in.readString();
        notificationIcon = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The mode must be non-null at this point, because toInt is called on it. The no-argument
        // constructor leaves it null until setNotificationMode is called.
        dest.writeInt(notificationMode.toInt());
        dest.writeString(notificationGroupID);
        dest.writeString(notificationChannelName);
        dest.writeString(notificationChannelDescription);
        dest.writeString(notificationTitle);
        dest.writeString(notificationText);
        dest.writeInt(notificationIcon);
    }

    // Creates an instance with every field null or 0, which mergeAndSave treats as no change for
    // each field.
    public ProximiioOptions() {}

    /**
     * @param notificationMode Mode in wich notification should behave.
     * @return ProximiioOptions instance.
     */
    public ProximiioOptions setNotificationMode(NotificationMode notificationMode) {
        this.notificationMode = notificationMode;
        return this;
    }

    /**
     * @param notificationGroupID Group id of notifications.
     * @return ProximiioOptions instance.
     */
    public ProximiioOptions setNotificationGroupID(String notificationGroupID) {
        this.notificationGroupID = notificationGroupID;
        return this;
    }

    /**
     * @param notificationChannelName Notification channel name for new channels.
     * @return ProximiioOptions instance.
     */
    public ProximiioOptions setNotificationChannelName(String notificationChannelName) {
        this.notificationChannelName = notificationChannelName;
        return this;
    }

    /**
     * @param notificationChannelDescription Notification channel description for new channels.
     * @return ProximiioOptions instance.
     */
    public ProximiioOptions setNotificationChannelDescription(String notificationChannelDescription) {
        this.notificationChannelDescription = notificationChannelDescription;
        return this;
    }

    /**
     * Optional notification title.
     *
     * @param notificationTitle Notification title.
     * @return ProximiioOptions instance.
     */
    @SuppressWarnings("WeakerAccess")
    public ProximiioOptions setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
        return this;
    }

    /**
     * Optional notification text.
     *
     * @param notificationText Notification text.
     * @return ProximiioOptions instance.
     */
    @SuppressWarnings("WeakerAccess")
    public ProximiioOptions setNotificationText(String notificationText) {
        this.notificationText = notificationText;
        return this;
    }

    /**
     * Optional notification icon.
     *
     * @param notificationIcon Notification icon.
     * @return ProximiioOptions instance.
     */
    @SuppressWarnings("WeakerAccess")
    public ProximiioOptions setNotificationIcon(@DrawableRes int notificationIcon) {
        this.notificationIcon = notificationIcon;
        return this;
    }

    /**
     * @return NotificationMode
     */
    @SuppressWarnings("unused")
    public NotificationMode getNotificationMode() {
        return notificationMode;
    }

    /**
     * @return Notification group id.
     */
    @SuppressWarnings("unused")
    public String getNotificationGroupID() {
        return notificationGroupID;
    }

    /**
     * @return Notification channel name.
     */
    public String getNotificationChannelName() {
        return notificationChannelName;
    }

    /**
     * @return Notification channel description.
     */
    public String getNotificationChannelDescription() {
        return notificationChannelDescription;
    }

    /**
     * @return Notification title.
     */
    public String getNotificationTitle() {
        return notificationTitle;
    }

    /**
     * @return Notification text.
     */
    public String getNotificationText() {
        return notificationText;
    }

    /**
     * @return Notification icon.
     */
    @DrawableRes
    public int getNotificationIcon() {
        return notificationIcon;
    }

    // Missing keys fall back to DEFAULT_MODE and the default channel name and description. The
    // group id, title and text fall back to null, and the icon to 0. A stored mode outside 0 to 2
    // makes fromInt throw.
    static ProximiioOptions load(SharedPreferences preferences) {
        return new ProximiioOptions()
                .setNotificationMode(ProximiioOptions.NotificationMode.fromInt(preferences.getInt(OPTIONS_MODE, DEFAULT_MODE.toInt())))
                .setNotificationGroupID(preferences.getString(OPTIONS_GROUP_ID, DEFAULT_GROUP_ID))
                .setNotificationChannelName(preferences.getString(OPTIONS_CHANNEL_NAME, DEFAULT_CHANNEL_NAME))
                .setNotificationChannelDescription(preferences.getString(OPTIONS_CHANNEL_DESCRIPTION, DEFAULT_CHANNEL_DESCRIPTION))
                .setNotificationTitle(preferences.getString(OPTIONS_TITLE, null))
                .setNotificationText(preferences.getString(OPTIONS_TEXT, null))
                .setNotificationIcon(preferences.getInt(OPTIONS_ICON, 0));
    }

    // Copies options onto this instance and stores the differences. A null field, or an icon of 0,
    // in options means keep the current value, so this method cannot clear a field back to null.
    // Example: with a current title "A" and options holding title null and text "B", only the text
    // becomes "B" and only OPTIONS_TEXT is written.
    void mergeAndSave(@Nullable ProximiioOptions options, SharedPreferences preferences) {
        if (options == null)
            return;

        // One editor collects every change so that a single apply writes them together.
        SharedPreferences.Editor editor = preferences.edit();
        boolean changed = false;
        // The mode is compared by reference, which is enough for enum constants.
        if (options.getNotificationMode() != null && options.getNotificationMode() != getNotificationMode()) {
            setNotificationMode(options.getNotificationMode());
            editor.putInt(OPTIONS_MODE, getNotificationMode().toInt());
            changed = true;
        }
        // equals is called on the incoming non-null value, so a null current value counts as
        // different and is replaced.
        if (options.getNotificationGroupID() != null && !options.getNotificationGroupID().equals(getNotificationGroupID())) {
            setNotificationGroupID(options.getNotificationGroupID());
            editor.putString(OPTIONS_GROUP_ID, getNotificationGroupID());
            changed = true;
        }
        if (options.getNotificationChannelName() != null && !options.getNotificationChannelName().equals(getNotificationChannelName())) {
            setNotificationChannelName(options.getNotificationChannelName());
            editor.putString(OPTIONS_CHANNEL_NAME, getNotificationChannelName());
            changed = true;
        }
        if (options.getNotificationChannelDescription() != null && !options.getNotificationChannelDescription().equals(getNotificationChannelDescription())) {
            setNotificationChannelDescription(options.getNotificationChannelDescription());
            editor.putString(OPTIONS_CHANNEL_DESCRIPTION, getNotificationChannelDescription());
            changed = true;
        }
        if (options.getNotificationTitle() != null && !options.getNotificationTitle().equals(getNotificationTitle())) {
            setNotificationTitle(options.getNotificationTitle());
            editor.putString(OPTIONS_TITLE, getNotificationTitle());
            changed = true;
        }
        if (options.getNotificationText() != null && !options.getNotificationText().equals(getNotificationText())) {
            setNotificationText(options.getNotificationText());
            editor.putString(OPTIONS_TEXT, getNotificationText());
            changed = true;
        }
        // An icon of 0 is the unset value from load, so a resource id of 0 can never be merged in.
        if (options.getNotificationIcon() != 0 && options.getNotificationIcon() != getNotificationIcon()) {
            setNotificationIcon(options.getNotificationIcon());
            editor.putInt(OPTIONS_ICON, getNotificationIcon());
            changed = true;
        }

        // apply is skipped when nothing differed, so an identical options object causes no write.
        if (changed)
            editor.apply();
    }
}
