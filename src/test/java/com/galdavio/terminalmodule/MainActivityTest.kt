/*
 * Robolectric tests drive MainActivity through three paths: first-run setup, a later run that
 * opens another app, and the notify button. Each run goes through start(), which builds the
 * activity through setup and then calls settle(). settle() waits for the background setup task and
 * drains the main looper, so the toasts, dialogs and text that the task posts can be checked. The
 * firstTime flag in shared preferences picks which path a run takes. nativeLibraries points the
 * app's native library folder at a temporary folder holding the named files.
 */
package com.galdavio.terminalmodule

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The asserts read firstTime with a default of true, so a store without the key counts as a
     * first run.
     */
    private val prefs = app.getSharedPreferences("com.galdavio.terminalmodule_preferences", Context.MODE_PRIVATE)

    /** Does a device's part: the native library folder, filled with the given files. */
    private fun nativeLibraries(vararg names: String) {
        // TemporaryFolder.newFolder throws if the folder already exists, so a test can call this
        // helper only once.
        val dir = folder.newFolder("lib")
        // Each file holds its own name, so a copied file can be traced back to its source.
        names.forEach { File(dir, it).writeText(it) }
        app.applicationInfo.nativeLibraryDir = dir.path
    }

    /** Starts the activity and settles its setup task. */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    /** Waits for the setup task and shows what it posted on the main thread. */
    private fun settle() {
        val after = FutureTask<Unit> {}
        // The serial executor runs tasks in order, so this empty task finishes only after the
        // setup task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(after)
        after.get(30, TimeUnit.SECONDS)
        // Runs main-thread posts such as the toasts and view updates made when the task finishes.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstRunCopiesTheLibrariesIntoSupport() {
        start()
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("firstTime", true))

        nativeLibraries("lib_a.so", "lib_b.so")
        // The link points at a missing target, so lib_c.so cannot be read and the copy fails
        // partway through.
        val unreadable = Files.createSymbolicLink(File(app.applicationInfo.nativeLibraryDir, "lib_c.so").toPath(), Paths.get("gone"))
        start()
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("firstTime", true))

        Files.delete(unreadable)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog()
        // Destroying the activity before settling must dismiss the progress dialog.
        controller.pause().stop().destroy()
        assertFalse(dialog.isShowing)
        // The task still finishes after destroy, updates the activity's text and shows no second
        // dialog.
        settle()
        val activity = controller.get()
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals("Terminal Module Enabled", activity.findViewById<TextView>(R.id.text1).text.toString())
        val support = File(app.filesDir, "support")
        // The lib_ prefix and .so suffix are dropped, so lib_a.so becomes a.
        assertEquals(listOf("a", "b"), support.list()!!.sorted())
        assertTrue(File(support, "a").canExecute() && File(support, "b").canExecute())
        assertEquals("lib_a.so", File(support, "a").readText())
        assertFalse(prefs.getBoolean("firstTime", true))
        assertEquals("Terminal configuration finish, now you can connect to host", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun laterRunOpensTerminuxWhenInstalled() {
        // commit writes synchronously, so the flag is set before start reads it.
        prefs.edit().putBoolean("firstTime", false).commit()
        // With no Terminux launcher found, nothing starts, but the toast still shows.
        assertNull(shadowOf(start()).nextStartedActivity)
        assertEquals("Terminal configuration finish, now you can connect to host", ShadowToast.getTextOfLatestToast())

        val terminux = ComponentName("com.galdavio.terminux", "com.galdavio.terminux.MainActivity")
        // Registering the component with a MAIN/LAUNCHER filter lets the package manager resolve a
        // launch intent for it.
        shadowOf(app.packageManager).addActivityIfNotPresent(terminux)
        shadowOf(app.packageManager).addIntentFilterForActivity(terminux,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals(terminux, shadowOf(start()).nextStartedActivity.component)
    }

    @Test
    fun notifyButtonPostsOnChannel1() {
        nativeLibraries("lib_a.so")
        val activity = start()
        (activity.findViewById<TextView>(R.id.text1).parent as ViewGroup).getChildAt(1).performClick()
        val notifications = app.getSystemService(NotificationManager::class.java)
        // single fails on zero or several notifications.
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("channel1", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("channel1").importance)
        // The trailing spaces must match exactly.
        assertEquals("Terminux ", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Terminal Installed ", notification.extras.getString(Notification.EXTRA_TEXT))
    }
}
