/*
 * Keeps the "strings" table from language/language.json and the user's saved language choice. The
 * table is read through AssetResourceManager, so an activated remote copy takes precedence over
 * the bundled file. initialize must run before text, which throws otherwise. It loads the table
 * and the stored selection once, while reload replaces only the table. text finds the entry for a
 * key and returns the string for the current code, then the default-language string, and finally
 * the key itself.
 */
package com.zalvafen.androidexample.common

import android.content.Context
import java.util.Locale
import kotlin.text.equals
import org.json.JSONObject

/**
 * Loads the bundled localization table and exposes simple text lookup.
 */
object LanguageManager {
    private const val PREFERENCES_FILE_NAME = "language_preferences"
    private const val SELECTED_LANGUAGE_KEY = "selected_language"

    /**
     * Null until initialize completes. It serves as the initialized flag, so it is assigned last,
     * after selectedLanguage.
     */
    @Volatile
    private var strings: JSONObject? = null

    @Volatile
    private var selectedLanguage: LanguageSelection = LanguageSelection.FollowSystem

    /**
     * Double-checked locking: the first check skips the lock after setup, and the second check
     * stops two concurrent first calls from both loading.
     */
    fun initialize(context: Context) {
        if (strings != null) {
            return
        }

        synchronized(this) {
            if (strings == null) {
                val loadedStrings = loadLanguageFile(context)
                val preferences = context.applicationContext
                    .getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
                val storedValue = preferences.getString(SELECTED_LANGUAGE_KEY, null)
                // A missing or unrecognised stored value falls back to FollowSystem.
                selectedLanguage = LanguageSelection
                    .entries
                    .firstOrNull { it.storedValue == storedValue }
                    ?: LanguageSelection.FollowSystem
                strings = loadedStrings
            }
        }
    }

    /**
     * Picks up a remote copy activated since the last load and leaves the selection as it is; a
     * JSON failure throws before assignment, so the old table stays.
     */
    fun reload(context: Context) {
        synchronized(this) {
            strings = loadLanguageFile(context)
        }
    }

    fun currentLanguageSelection(): LanguageSelection {
        return selectedLanguage
    }

    /**
     * Returns false with no write when nothing changes; apply() saves asynchronously, while the
     * in-memory value changes immediately.
     */
    fun selectLanguage(context: Context, languageSelection: LanguageSelection): Boolean {
        if (selectedLanguage == languageSelection) {
            return false
        }

        context.applicationContext
            .getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(SELECTED_LANGUAGE_KEY, languageSelection.storedValue)
            .apply()
        selectedLanguage = languageSelection
        return true
    }

    fun hasText(key: String): Boolean {
        // Returns false before initialize instead of throwing.
        return strings?.has(key) == true
    }

    fun text(key: String, languageCode: String = currentLanguageCode()): String {
        val loadedStrings = strings
            ?: throw IllegalStateException("LanguageManager.initialize(context) must be called from Application.onCreate()")

        // A missing or non-object entry returns the key, e.g. text("title") with no "title" entry
        // gives "title".
        val entry = loadedStrings.optJSONObject(key) ?: return key
        val text = entry.optString(languageCode).ifEmpty {
            entry.optString(DEFAULT_LANGUAGE)
        }
        return text.ifEmpty { key }
    }

    /**
     * Returns the selected language code, or derives one from the locale:
     * Traditional Chinese for Hant scripts and the listed regions, Simplified
     * Chinese otherwise.
     */
    fun currentLanguageCode(locale: Locale = Locale.getDefault()): String {
        // Only FollowSystem has a null code, so every other selection returns here and skips the
        // locale checks.
        selectedLanguage.languageCode?.let { return it }

        if (locale.language != DEFAULT_LANGUAGE) {
            return DEFAULT_LANGUAGE
        }

        return if ("Hant".equals(locale.script, ignoreCase = true) ||
            locale.country.uppercase(Locale.ROOT) in setOf("", "", "")
        ) {
            TRADITIONAL_CHINESE
        } else {
            SIMPLIFIED_CHINESE
        }
    }

    private fun loadLanguageFile(context: Context): JSONObject {
        // Throws JSONException if the file has no top-level "strings" object.
        return JSONObject(AssetResourceManager.readText(context, ASSET_FILE_NAME))
            .getJSONObject("strings")
    }

    private const val ASSET_FILE_NAME = "language/language.json"
    private const val DEFAULT_LANGUAGE = ""
    private const val SIMPLIFIED_CHINESE = "zh-Hans"
    private const val TRADITIONAL_CHINESE = "zh-Hant"
}
