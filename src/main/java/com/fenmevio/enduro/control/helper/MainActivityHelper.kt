package com.fenmevio.enduro.control.helper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import com.fenmevio.enduro.control.model.TeamTime
import com.fenmevio.enduro.control.team.R
import com.fenmevio.enduro.control.team.databinding.ActivityMainBinding
import com.fenmevio.enduro.control.team.databinding.DialogMessageBinding
import com.fenmevio.enduro.control.team.databinding.DialogResultBinding
import com.fenmevio.enduro.control.team.databinding.DialogSuccessBinding
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * This class is responsible for all the operations made by
 * MainActivity.
 */
@RequiresApi(Build.VERSION_CODES.O)
class MainActivityHelper(private val binding: ActivityMainBinding, private val context: Context) {

    private val sharedPreferencesHelper = SharedPreferencesHelper(context)
    private val sponsors = listOf(R.drawable.sponsor1, R.drawable.sponsor2)
    private val sponsorHandler = Handler(Looper.getMainLooper())

    /**
     * Check if the team has been configured and show the message to
     * set the control up or the team info.
     */
    fun checkConfiguration() {
        if (isConfigEmpty())
            showInitMessage()
        else
            showTeamInfo()
    }

    /**
     * Return true if team name has not been configured yet; otherwise,
     * return false.
     */
    fun isConfigEmpty(): Boolean {
        val name = sharedPreferencesHelper.readTeamName()

        return name.isBlank()
    }

    /**
     * Check if device time is automatic.
     */
    fun checkDeviceTime() {
        // Missing setting defaults to 0, and any value other than 1 counts as manual time.
        val autoTime = Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 0)

        if (autoTime != 1) {
            showErrorMessage(R.string.device_time_error)
        }
    }

    /**
     * Process and save the configuration code sent to the team to configure
     * their control system.
     */
    fun saveConfig(config: String) {
        // Expects "number**name", e.g. "12**Falcons" gives ["12", "Falcons"]. A name containing
        // "**" or a missing separator changes the part count, and the code is then dropped without
        // any message.
        val info = config.split("**")

        if (info.size == 2) {
            val teamNumber = info[0]
            val teamName = info[1]

            showTeamInfo()

            sharedPreferencesHelper.saveTeamNumber(teamNumber)
            sharedPreferencesHelper.saveTeamName(teamName)

            showTeamInfo()
        }
    }

    /**
     * Process and save the time to determine the team's arrival at a checkpoint.
     */
    @SuppressLint("SimpleDateFormat")
    fun saveTime(checkpoint: String) {
        // Codes without the "PC**" prefix are ignored. "PC**7" gives checkpoint "7", and
        // "PC**teste" in any letter case only shows the test message and stores nothing.
        if (checkpoint.startsWith("PC**")) {
            val info = checkpoint.removePrefix("PC**")

            if (info.equals("TESTE", true)) {
                showMessage(context.getString(R.string.register_test))
            } else {
                // Time of day only, 24-hour, no date. The clock is the device's, which is why
                // checkDeviceTime insists on automatic time.
                val formatter = DateTimeFormatter.ofPattern("HH:mm:ss")
                val time = LocalDateTime.now().format(formatter)

                val times = sharedPreferencesHelper.readTimes()

                val newTime = TeamTime(info, time)

                // A read is rejected only when an equal TeamTime is already stored. The time
                // includes seconds, so the same checkpoint read a second later is stored again.
                if (times.contains(newTime)) {
                    showAlert(context.getString(R.string.already_registered_error))
                } else {
                    times.add(newTime)
                    save(times)
                }
            }
        }
    }

    /**
     * Show a QR Code with the times registered by the team to be read
     * by the race staff.
     */
    fun sendResult() {
        val dialogBinding = DialogResultBinding.inflate(LayoutInflater.from(context))
        dialogBinding.ivQrCode.setImageBitmap(createBitmap())

        val alertDialog = AlertDialog.Builder(context)
            .setView(dialogBinding.root)
            .create()
            .also { it.show() }

        dialogBinding.btOK.setOnClickListener {
            alertDialog.dismiss()
        }
    }

    /**
     * Show alert with a message and a ok button.
     */
    fun showAlert(message: String) {
        val dialogBinding = DialogMessageBinding.inflate(LayoutInflater.from(context))
        dialogBinding.tvMessage.text = message

        val alertDialog = AlertDialog.Builder(context)
            .setView(dialogBinding.root)
            .create()
            .also { it.show() }

        dialogBinding.btOK.setOnClickListener {
            alertDialog.dismiss()
        }
    }

    /**
     * Show message on the screen when an error occurs.
     */
    fun showErrorMessage(message: Int) {
        binding.tvTeamName.visibility = View.GONE
        binding.tvCheckpoints.visibility = View.GONE
        binding.btReadQrCode.visibility = View.GONE
        // The read button is hidden so no time can be registered while the error is shown.
        binding.tvMessage.visibility = View.VISIBLE

        binding.tvMessage.text = context.getString(message)
        binding.tvMessage.setTextColor(context.getColor(R.color.red))
    }

    /**
     * Show on the screen the team info and its registered times.
     */
    fun showTeamInfo() {
        binding.tvMessage.visibility = View.GONE
        binding.tvTeamName.visibility = View.VISIBLE
        binding.tvCheckpoints.visibility = View.VISIBLE
        binding.btReadQrCode.visibility = View.VISIBLE

        binding.tvTeamName.text = "${context.getString(R.string.team)} ${sharedPreferencesHelper.readTeamNumber()}: ${
            sharedPreferencesHelper.readTeamName()
        }"

        binding.tvCheckpoints.text = getCheckpoints()
    }

    /**
     * Get the current sponsor and show its.
     * Change sponsor in 5 seconds.
     */
    fun startSponsor() {
        setSponsorImage()
    }

    /**
     * Stop changing sponsors images.
     */
    fun stopSponsor() {
        sponsorHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Show sponsor image on the screen and change it after
     * five seconds.
     */
    private fun setSponsorImage() {
        val sponsor = getNextSponsor(sharedPreferencesHelper.readLastSponsor())

        binding.ivSponsor.setImageDrawable(AppCompatResources.getDrawable(context, sponsor))

        // Re-posts itself every 5000 ms on the main looper until stopSponsor clears the handler.
        sponsorHandler.postDelayed({ setSponsorImage() }, 5000)
    }

    /**
     * Get the last sponsor show on the screen and return the next.
     */
    private fun getNextSponsor(current: Int): Int {
        // Wraps around: with two sponsors a stored 0 shows index 1, a stored 1 shows index 0. Any
        // stored index at or past the last also resets to 0.
        return if (current >= sponsors.size - 1) {
            sharedPreferencesHelper.saveLastSponsor(0)
            sponsors[0]
        } else {
            sharedPreferencesHelper.saveLastSponsor(current + 1)
            sponsors[current + 1]
        }
    }

    /**
     * Get the times registered at the checkpoints, sorted by time.
     */
    private fun getCheckpoints(): String {
        val times = sharedPreferencesHelper.readTimes()

        if (times.size > 1) {
            // "HH:mm:ss" is zero-padded, so string order matches clock order within one day.
            times.sortBy { it.time }
        }

        val stringBuilder = StringBuilder()

        for (teamTime in times) {
            stringBuilder.append("${teamTime.checkpoint}: ${teamTime.time}\n")
        }

        return stringBuilder.toString()
    }

    /**
     * Get team number and name and all times to show on the QR Code.
     */
    private fun getTimesText(): String {
        val times = sharedPreferencesHelper.readTimes()

        if (times.size > 1) {
            // Plain string order, so checkpoint "10" sorts before "2".
            times.sortBy { it.checkpoint }
        }

        val stringBuilder = StringBuilder()

        // First line is "number - name", followed by one "checkpoint: time" line per record.
        stringBuilder.append("${sharedPreferencesHelper.readTeamNumber()} - ${sharedPreferencesHelper.readTeamName()}")
        stringBuilder.append("\n")

        for (teamTime in times) {
            stringBuilder.append("${teamTime.checkpoint}: ${teamTime.time}\n")
        }

        return stringBuilder.toString()
    }

    /**
     * Save a time of the team when it arrives at a checkpoint.
     */
    private fun save(times: ArrayList<TeamTime>) {
        sharedPreferencesHelper.saveTimes(times)
        showMessage(context.getString(R.string.register_successful))
    }

    /**
     * Creates a bitmap with the team's information to be displayed
     * on the screen and read by the race staff.
     */
    @SuppressLint("SimpleDateFormat")
    private fun createBitmap(): Bitmap {
        val text = getTimesText()

        // A one-module quiet zone keeps the code small inside the 512 px image while leaving a
        // border for scanners.
        val hints = hashMapOf<EncodeHintType, Any>(EncodeHintType.MARGIN to 1)
        val bitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512, hints)

        // Must match the size passed to encode, since the loops index the matrix with bitmap
        // coordinates.
        val width = 512
        val height = 512
        // RGB_565 has no alpha, which is enough for pure black and white pixels.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

        for (x in 0 until width) {
            for (y in 0 until height) {
                bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }

        return bmp
    }

    /**
     * Show message on the screen, then dismiss it and show
     * the team info after three seconds.
     */
    private fun showMessage(message: String) {
        val dialogBinding = DialogSuccessBinding.inflate(LayoutInflater.from(context))
        dialogBinding.tvMessage.text = message

        val alertDialog = AlertDialog.Builder(context)
            .setView(dialogBinding.root)
            .create()
            .also { it.show() }

        // After 3000 ms the dialog closes and the team info is redrawn, so a newly saved time
        // appears in the list.
        Handler(Looper.getMainLooper()).postDelayed({
            alertDialog.dismiss()
            showTeamInfo()
        }, 3000)
    }

    /**
     * Show on the screen the message to set the control up.
     */
    private fun showInitMessage() {
        binding.tvTeamName.visibility = View.GONE
        binding.tvCheckpoints.visibility = View.GONE

        binding.tvMessage.visibility = View.VISIBLE
        // The read button stays visible so the configuration code can still be scanned.
        binding.btReadQrCode.visibility = View.VISIBLE
    }
}
