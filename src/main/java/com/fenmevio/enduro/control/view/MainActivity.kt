/*
 * Shows the team screen and passes each value returned by ReadQrCodeActivity to
 * MainActivityHelper, which does the saving and the display. helper is set in onCreate, and the
 * result callback, onResume and onPause all use it, so none of them may run before onCreate.
 * onResume repeats the configuration and device-time checks and starts the sponsor rotation.
 * onPause stops the rotation, so it only runs while the screen is in front.
 */
package com.fenmevio.enduro.control.view

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.fenmevio.enduro.control.helper.MainActivityHelper
import com.fenmevio.enduro.control.team.databinding.ActivityMainBinding

/**
 * The main screen: the team, its times and the sponsors. A code read by ReadQrCodeActivity
 * configures the team while it has none, and registers a checkpoint after that.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var helper: MainActivityHelper

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. A cancelled result carries no data or extra, so it is ignored.
     */
    private val readQrCode = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra(ReadQrCodeActivity.QR_CODE_VALUE)?.let { value ->
            if (helper.isConfigEmpty())
                // While no configuration is saved, the value read becomes the configuration; once
                // one exists, every value is passed to saveTime instead.
                helper.saveConfig(value)
            else
                helper.saveTime(value)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        helper = MainActivityHelper(binding, this)

        binding.btReadQrCode.setOnClickListener {
            readQrCode.launch(Intent(this, ReadQrCodeActivity::class.java))
        }
        binding.btSendResult.setOnClickListener { helper.sendResult() }
    }

    override fun onResume() {
        super.onResume()
        helper.checkConfiguration()
        helper.checkDeviceTime()
        helper.startSponsor()
    }

    override fun onPause() {
        super.onPause()
        helper.stopSponsor()
    }
}
