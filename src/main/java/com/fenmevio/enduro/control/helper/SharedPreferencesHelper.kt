package com.fenmevio.enduro.control.helper

import android.content.Context
import android.content.SharedPreferences
import com.fenmevio.enduro.control.model.TeamTime
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * This class is responsible for all the operations with
 * data storage.
 */
class SharedPreferencesHelper(context: Context) {
    /**
     * Every helper instance opens the same named file, so all of them see the same data.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("EnduroControlTeam", Context.MODE_PRIVATE)

    /**
     * Save the team number given by the race staff.
     */
    fun saveTeamNumber(number: String) {
        sharedPreferences.edit().putString(TEAM_NUMBER, number).apply()
    }

    /**
     * Read the team number saved in the shared preferences.
     */
    fun readTeamNumber(): String {
        // The empty default makes a missing key read as "", which isConfigEmpty treats as not
        // configured.
        return sharedPreferences.getString(TEAM_NUMBER, "")!!
    }

    /**
     * Save the team name given by the race staff.
     */
    fun saveTeamName(name: String) {
        sharedPreferences.edit().putString(TEAM_NAME, name).apply()
    }

    /**
     * Read the team name saved in the shared preferences.
     */
    fun readTeamName(): String {
        return sharedPreferences.getString(TEAM_NAME, "")!!
    }

    /**
     * Receive a list of Team Times and save it in the shared preferences previously
     * transforming it into an JSON.
     */
    fun saveTimes(times: List<TeamTime>) {
        val gson = Gson()
        // apply() writes to disk in the background, but later reads through the same preferences
        // already see the new value.
        sharedPreferences.edit().putString(TEAM_TIMES, gson.toJson(times)).apply()
    }

    /**
     * Read the JSON stored in the shared preferences and transforms it in
     * a list of Team Times.
     */
    @Suppress("UNCHECKED_CAST")
    fun readTimes(): ArrayList<TeamTime> {
        // The "[]" default makes the first read return an empty list instead of null.
        val timesJson = sharedPreferences.getString(TEAM_TIMES, "[]")

        return Gson().fromJson(
            timesJson, object : TypeToken<ArrayList<TeamTime>>() {}.type
        )
    }

    /**
     * Save the index of the last sponsor shown on the screen.
     */
    fun saveLastSponsor(index: Int) {
        sharedPreferences.edit().putInt(LAST_SPONSOR, index).apply()
    }

    /**
     * Read the index of the last sponsor shown on the screen.
     */
    fun readLastSponsor(): Int {
        // Defaults to 0 before any sponsor has been shown.
        return sharedPreferences.getInt(LAST_SPONSOR, 0)
    }

    /**
     * Stored data is looked up by these keys, so renaming one makes existing values unreadable.
     */
    companion object {
        /**
         * Key values used to store information in shared preferences
         * file.
         */
        private const val TEAM_NUMBER = "team_number"
        private const val TEAM_NAME = "team_name"
        private const val LAST_SPONSOR = "last_sponsor"
        private const val TEAM_TIMES = "team_times"
    }
}
