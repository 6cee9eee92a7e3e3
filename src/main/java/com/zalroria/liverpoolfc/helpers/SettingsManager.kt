/*
 * Keeps user and app state in one private SharedPreferences file: flags, ids, cached JSON, a
 * launch counter and several string sets. Each method opens the file under the same name, so they
 * all read and write shared state, and writes go through apply, so they are saved asynchronously.
 * For a set-valued entry, the code reads the set, copies it into a new HashSet, changes the copy,
 * removes the key and then puts the copy back. The launch counter, raised by init, drives the
 * share-dialog, rating and website-header checks. Favourite tags are kept as one comma-separated
 * string rather than a set.
 */
package com.zalroria.liverpoolfc.helpers

import android.content.Context
import android.content.SharedPreferences

import com.zalroria.liverpoolfc.App

object SettingsManager {

    val TAG: String = SettingsManager::class.java.simpleName
    /**
     * Name of the file that every method opens; changing it loses access to all values already
     * stored.
     */
    private val PREFERENCES = "com.example.liverpoolfc"

    private val APP_ON_COUNTER = "app_on_counter"
    private val APP_RATED = "app_rated"
    private val POPULAR_TAGS = "popular_tags"
    private val FAVOURITE_TAGS = "favourite_tags"
    private val MY_SOURCES = "my_sources"
    private val MY_COMMENTS = "my_comments"
    private val MY_ARCHIVE = "my_archive"
    private val MY_LATEST_NEWS = "latest_news"
    private val APP_VERSION = "app_version"
    private val USER_ID = "user_id"
    private val USERNAME = "username"
    private val WEBSITE = "website"
    private val SOURCES_JSON = "sources_json"
    private val LAST_ACTIVE = "last_active"
    private val SHOW_NOTIFICATIONS = "show_notifications"
    private val INTROS = "intros"


    fun shouldShowNotifications(context: Context): Boolean {
        // Defaults to true, so notifications stay on until setShowNotifications(false) is called.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(SHOW_NOTIFICATIONS, true)
    }

    fun setShowNotifications(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(SHOW_NOTIFICATIONS, enabled).apply()
    }

    fun setUserId(context: Context, userId: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(USER_ID, userId).apply()
    }

    fun getUserId(context: Context): String {
        // Returns an empty string when no id is stored; the elvis handles a null from getString.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(USER_ID, "") ?: ""
    }

    fun setMyUsername(context: Context, username: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(USERNAME, username).apply()
    }

    fun getMyUsername(context: Context): String {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(USERNAME, "") ?: ""
    }

    fun setPopularTags(context: Context, popularTags: ArrayList<String>) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences.edit().remove(POPULAR_TAGS).apply()
        // The old set is removed first, then a new HashSet is put, so duplicate tags in the list
        // collapse to one and list order is not kept.
        preferences.edit().putStringSet(POPULAR_TAGS, HashSet(popularTags)).apply()
    }

    fun getPopularTags(context: Context): HashSet<String> {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Returns the empty default when the key is missing; otherwise the stored set is cast to
        // HashSet.
        return preferences.getStringSet(POPULAR_TAGS, HashSet()) as HashSet<String>
    }

    fun setLatestNews(context: Context, json: String) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences.edit().putString(MY_LATEST_NEWS, json).apply()
    }

    fun getLatestNews(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return preferences.getString(MY_LATEST_NEWS, "") ?: ""
    }

    fun getFavouriteTags(context: Context): ArrayList<String> {
        val favouriteTags = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(FAVOURITE_TAGS, "") ?: ""

        val result = ArrayList<String>()
        // Splitting an empty string gives one empty item, which the check below drops, so no
        // favourites gives an empty list. Items keep the trailing '*' that addFavouriteTag writes.
        for (item in favouriteTags.split(',')) {
            if (item.isNotEmpty()) {
                result.add(item)
            }
        }

        return result
    }

    fun deleteFavouriteTags(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Writes an empty string instead of removing the key; getFavouriteTags returns an empty
        // list either way.
        preferences.edit().putString(FAVOURITE_TAGS, "").apply()
    }

    fun deleteMyComments(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences.edit().remove(MY_COMMENTS).apply()
    }

    fun addFavouriteTag(context: Context, tag: String) {
        // The tag must occur inside the string form of the popular-tags set; otherwise nothing is
        // stored.
        if (!getPopularTags(context).toString().contains(tag)) {
            return
        }

        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        val favouriteTags = preferences.getString(FAVOURITE_TAGS, "") ?: ""

        // Moves the tag to the front and drops its older copy. For example, with stored "a*,b*,"
        // and tag "b", ",a*,b*," becomes ",a*,", then "a*,", and the result is "b*,a*,". With
        // nothing stored, the result is "b*,".
        var result = tag + "*," + ",$favouriteTags".replace(",$tag*,", ",").substring(1)
        // The count of comma-separated parts includes the empty part after a trailing comma. Above
        // 10 parts, the text from the last comma onward is cut off.
        result = if (result.split(',').size > 10) {
            //remove last item
            val i = result.lastIndexOf(",")
            result.substring(0, i)
        } else {
            result
        }

        preferences.edit().putString(FAVOURITE_TAGS, result).apply()
    }

    fun addSource(context: Context, source: String) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // A copy of the set read back from the preferences is changed, then written back with
        // remove and put.
        val list = HashSet(getMySources(context))
        // Adding a source that is already stored leaves the set unchanged.
        list.add(source)

        preferences.edit().remove(MY_SOURCES).apply()
        preferences.edit().putStringSet(MY_SOURCES, list).apply()
    }

    fun removeSource(context: Context, source: String) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        val list = HashSet(getMySources(context))
        // Removing a source that is not stored writes the same set back.
        list.remove(source)

        preferences.edit().remove(MY_SOURCES).apply()
        preferences.edit().putStringSet(MY_SOURCES, list).apply()
    }

    fun addComment(context: Context, commentNewsId: String) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        val list = HashSet(getMyComments(context))
        // Ids are kept in a set, so commenting twice on one news item stores its id once.
        list.add(commentNewsId)

        preferences.edit().remove(MY_COMMENTS).apply()
        preferences.edit().putStringSet(MY_COMMENTS, list).apply()
    }

    fun addToArchive(context: Context, newsId: Long): Boolean {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // Copies the stored set so the instance returned by getStringSet is not changed in place.
        val set = HashSet(preferences.getStringSet(MY_ARCHIVE, HashSet()))
        // Ids are stored as decimal strings. An id that is already archived returns false without
        // writing; a new id is added and the method returns true.
        if (set.contains(newsId.toString())) {
            return false
        }
        set.add(newsId.toString())

        preferences.edit().remove(MY_ARCHIVE).apply()
        preferences.edit().putStringSet(MY_ARCHIVE, set).apply()
        return true
    }

    fun getMySources(context: Context): HashSet<String> {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getStringSet(MY_SOURCES, HashSet()) as HashSet<String>
    }

    fun getMySourcesString(context: Context): String {
        return StringBuilder().apply {
            // Every item is followed by a comma, including the last. For a set of a and b this
            // gives "a,b," or "b,a,", because HashSet order is not fixed; an empty set gives "".
            for (item in getMySources(context)) append(item).append(",")
        }.toString()
    }

    fun getMyComments(context: Context): HashSet<String> {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getStringSet(MY_COMMENTS, HashSet()) as HashSet<String>
    }

    fun getMyCommentsIdsString(context: Context): String {
        return StringBuilder().apply {
            // Same format as getMySourcesString: every id ends with a comma.
            for (item in getMyComments(context)) append(item).append(",")
        }.toString()
    }

    fun setLastKnownVersion(context: Context, version: Long) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putLong(APP_VERSION, version).apply()
    }

    fun getLastKnownVersion(context: Context): Long {
        // A result of 0 means no version has been stored yet.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong(APP_VERSION, 0)
    }

    fun incrementAppOnCounter(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // Reads the counter, then writes it back plus one; it starts from 0, so the first launch
        // stores 1.
        preferences.edit().putInt(APP_ON_COUNTER, getAppOnCounter(preferences) + 1).apply()
    }

    /**
     * Takes the already opened preferences so callers that hold them can reuse them.
     */
    fun getAppOnCounter(preferences: SharedPreferences): Int {
        return preferences.getInt(APP_ON_COUNTER, 0)
    }

    fun setRated(context: Context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(APP_RATED, true).apply()
    }

    fun isRated(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // True only when the counter is above 10 and setRated has been called. A counter of 11
        // with the flag set gives true; a counter of 5 gives false even if rated.
        return getAppOnCounter(preferences) > 10 && preferences.getBoolean(APP_RATED, false)
    }

    fun shouldShowShareAppDialog(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        val appOnCounter = getAppOnCounter(preferences)

        // True on launch counts 5, 10, 15 and so on; 0 is excluded even though 0 % 5 is 0.
        return appOnCounter > 0 && appOnCounter % 5 == 0
    }

    fun setSourcesJson(context: Context, json: String) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        preferences.edit().putString(SOURCES_JSON, json).apply()
    }

    fun getSourcesJson(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        return preferences.getString(SOURCES_JSON, "") ?: ""
    }

    fun setLastActive(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // Stores epoch milliseconds; getLastActive returns 0 if this was never called.
        preferences.edit().putLong(LAST_ACTIVE, System.currentTimeMillis()).apply()
    }

    fun getLastActive(context: Context): Long {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        return preferences.getLong(LAST_ACTIVE, 0)
    }

    fun setWebsite(context: Context, website: String) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        preferences.edit().putString(WEBSITE, website).apply()
    }

    fun getWebsite(context: Context, isHeader: Boolean): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // for headers the website is only given on every third app start
        if (isHeader) {
            val appOnCounter = getAppOnCounter(preferences)
            // For example, a counter of 6 passes and returns the stored website, while a counter
            // of 7 returns "".
            if (appOnCounter % 3 != 0) {
                return ""
            }
        }

        return preferences.getString(WEBSITE, "") ?: ""
    }

    fun shouldLoadIntro(context: Context, tag: String): Boolean {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A tag not yet marked by setIntroLoaded gives true; the elvis handles a null from
        // getStringSet.
        return !(preferences.getStringSet(INTROS, HashSet()) ?: HashSet()).contains(tag)
    }

    fun setIntroLoaded(context: Context, vararg tags: String) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        val tagList = HashSet(preferences.getStringSet(INTROS, HashSet()) ?: HashSet())
        // Any number of tags can be marked in one call; a tag that is already stored is kept once.
        for (tag in tags) tagList.add(tag)

        preferences.edit().remove(INTROS).apply()
        preferences.edit().putStringSet(INTROS, tagList).apply()
    }

    fun clean(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Removes every key in this file, including the launch counter, the user id and the stored
        // sets.
        preferences.edit().clear().apply()
    }

    fun init(app: App) {
        // The launch counter is raised first, so later reads during this launch see the new count.
        incrementAppOnCounter(app)
        Utils.getCurrentVersion(app)
        Utils.getUserId(app)
    }
}
