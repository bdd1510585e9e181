/*
 * Each binding looks up its views by id once, in field initializers, when it is constructed. Its
 * companion inflate builds the root from the layout and passes it to the constructor. Activities
 * call inflate, hand root to setContentView, then use the fields. The fields are declared
 * non-null, so a view missing from the layout makes construction fail at once instead of failing
 * later at first use.
 */
package com.fenmevio.enduro.control.team.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.fenmevio.enduro.control.team.R

/**
 * View bindings of the layouts, written by hand in place of the ones the Android Gradle plugin
 * generates: each inflates its layout and finds the views that have an id.
 */
class ActivityMainBinding(val root: View) {
    val tvMessage: TextView = root.findViewById(R.id.tvMessage)
    val tvTeamName: TextView = root.findViewById(R.id.tvTeamName)
    val tvCheckpoints: TextView = root.findViewById(R.id.tvCheckpoints)
    val btReadQrCode: Button = root.findViewById(R.id.btReadQrCode)
    val btSendResult: Button = root.findViewById(R.id.btSendResult)
    val ivSponsor: ImageView = root.findViewById(R.id.ivSponsor)

    companion object {
        // Inflating with no parent leaves the root unattached; setContentView in the activity is
        // what attaches it.
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null))
    }
}

/**
 * The root is typed as FrameLayout so ReadQrCodeActivity can add an overlay on top of the preview.
 * The cast fails if the layout's root is some other view type.
 */
class ActivityReadQrCodeBinding(val root: FrameLayout) {
    val previewView: PreviewView = root.findViewById(R.id.previewView)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityReadQrCodeBinding(inflater.inflate(R.layout.activity_read_qr_code, null) as FrameLayout)
    }
}

class DialogMessageBinding(val root: View) {
    val tvMessage: TextView = root.findViewById(R.id.tvMessage)
    val btOK: Button = root.findViewById(R.id.btOK)

    companion object {
        fun inflate(inflater: LayoutInflater) = DialogMessageBinding(inflater.inflate(R.layout.dialog_message, null))
    }
}

class DialogResultBinding(val root: View) {
    val ivQrCode: ImageView = root.findViewById(R.id.ivQrCode)
    val btOK: Button = root.findViewById(R.id.btOK)

    companion object {
        fun inflate(inflater: LayoutInflater) = DialogResultBinding(inflater.inflate(R.layout.dialog_result, null))
    }
}

/**
 * The layout is a single TextView, so root and tvMessage are the same object.
 */
class DialogSuccessBinding(val root: TextView) {
    val tvMessage: TextView = root

    companion object {
        fun inflate(inflater: LayoutInflater) =
            DialogSuccessBinding(inflater.inflate(R.layout.dialog_success, null) as TextView)
    }
}
