/*
 * Keeps login, registration, locale and meeting settings in a HashStorage opened under the name
 * .session, with one key per value. The properties read and write strings or booleans directly.
 * setData and getData store any object as Gson JSON under a key the caller chooses.
 * removeLoginInfo and removeRegisterInfo delete groups of keys, and clear deletes everything.
 */
package io.qualetor.wificamera.content

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import java.lang.reflect.Type

class Session(c: Context) {

    private val mHashStorage: HashStorage

    /**
     * setData and getData take the caller's own key string, so a key equal to one of these
     * overwrites that property's stored value.
     */
    companion object {
        private var FILE_NAME = ".session"

        private var KEY_MEETING_ID = "meeting_id"
        private var KEY_SETTING_PASSWORD = "setting_password"
        private const val KEY_PROJECT_INFO = "project_info"
        private var KEY_MEETING_ROOM_INFO = "meeting_room_info"
        private var KEY_REGISTER_INFO = "register_info"
        private const val KEY_BASE_SERVER = "base_server"
        private var KEY_TOKEN = "token"
        private var KEY_BASE_IP = "base_ip"
        private var KEY_BASE_SERVER_URL = "base_server_url"
        private var KEY_ACCOUNT = "account"
        private var KEY_USER_INFO = "user_info"
        private var KEY_REMEMBER_FLAG = "remember_flag"
        private var KEY_LOGOUT_FLAG = "logout_flag"
        private var KEY_LOCALE_LANGUAGE = "locale_language"
        private var KEY_LOCALE_COUNTRY = "locale_country"
        private var KEY_CABINET_INFO = "cabinet_info"
    }

    fun clear() = mHashStorage.clear()

    fun hasToken() = TextUtils.isEmpty(token).not()

    /**
     * Deletes the token, server URL, user info, logout flag, locale and cabinet info. It keeps the
     * account, remember flag, base IP and meeting ID, and the meeting room and register info.
     */
    fun removeLoginInfo() {
        mHashStorage.remove(KEY_TOKEN)
        mHashStorage.remove(KEY_BASE_SERVER_URL)
        mHashStorage.remove(KEY_USER_INFO)
        mHashStorage.remove(KEY_LOGOUT_FLAG)
        mHashStorage.remove(KEY_LOCALE_LANGUAGE)
        mHashStorage.remove(KEY_LOCALE_COUNTRY)
        mHashStorage.remove(KEY_CABINET_INFO)

    }

    fun removeRegisterInfo() {
        mHashStorage.remove(KEY_MEETING_ROOM_INFO)
        mHashStorage.remove(KEY_REGISTER_INFO)

    }

    /**
     * Gson serializes using the given type rather than the runtime class. For example, a subclass
     * instance passed with its supertype's Class writes only the supertype's fields.
     */
    fun setData(data: Any, type: Class<*>, key: String) {
        mHashStorage.put(key, Gson().toJson(data, type))
    }

    /**
     * Gson.fromJson returns null for a null or empty string, so the result can be null. Use the
     * same key as setData and a class that matches what it wrote.
     */
    fun <T> getData(type: Class<out T>, key: String): T = Gson().fromJson(mHashStorage.getString(key), type as Type)

    init {
        mHashStorage = HashStorage(c, FILE_NAME)
    }

    var meetingID: String
        get() = mHashStorage.getString(KEY_MEETING_ID)
        set(meetingID) = mHashStorage.put(KEY_MEETING_ID, meetingID)

    var settingPwd: String
        get() = mHashStorage.getString(KEY_SETTING_PASSWORD)
        set(settingPwd) = mHashStorage.put(KEY_SETTING_PASSWORD, settingPwd)

    var token: String
        get() = mHashStorage.getString(KEY_TOKEN)
        set(token) = mHashStorage.put(KEY_TOKEN, token)

    var baseIP: String
        get() = mHashStorage.getString(KEY_BASE_IP)
        set(baseIP) = mHashStorage.put(KEY_BASE_IP, baseIP)

    var baseServerURL: String
        get() = mHashStorage.getString(KEY_BASE_SERVER_URL)
        set(baseServerURL) = mHashStorage.put(KEY_BASE_SERVER_URL, baseServerURL)

    var rememberFlag: Boolean
        get() = mHashStorage.getBoolean(KEY_REMEMBER_FLAG)
        set(rememberFlag) = mHashStorage.put(KEY_REMEMBER_FLAG, rememberFlag)

    var account: String
        get() = mHashStorage.getString(KEY_ACCOUNT)
        set(account) = mHashStorage.put(KEY_ACCOUNT, account)

    var language: String
        get() = mHashStorage.getString(KEY_LOCALE_LANGUAGE)
        set(language) = mHashStorage.put(KEY_LOCALE_LANGUAGE, language)

    var country: String
        get() = mHashStorage.getString(KEY_LOCALE_COUNTRY)
        set(country) = mHashStorage.put(KEY_LOCALE_COUNTRY, country)

    var logout: Boolean
        get() = mHashStorage.getBoolean(KEY_LOGOUT_FLAG)
        set(logout) = mHashStorage.put(KEY_LOGOUT_FLAG, logout)
}
