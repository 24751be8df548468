/*
 * Sets up the terminal files on first launch and, on later launches, opens another installed
 * package. onCreate opens the preferences and the notification channel, then starts the setUpTerm
 * background task. On first run that task copies the app's native library directory into a
 * "support" folder under filesDir. It then renames and chmods those copies and sets the
 * "firstTime" flag to false. The steps in setupTerminal must run in order (copy, rename, renameSo,
 * changePerm), since each step lists the folder again and works on the names the previous step
 * left.
 */
package com.galdavio.terminalmodule

import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays

class MainActivity : AppCompatActivity() {
    private lateinit var notificationManager: NotificationManagerCompat
    /**
     * Opened in onCreate under the name used for the default preferences of the package; holds the
     * "firstTime" flag that setUpTerm reads and writes.
     */
    lateinit var mSharedPrefs: SharedPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must be assigned before the task starts on the last line of onCreate, because
        // doInBackground reads it.
        mSharedPrefs = application.getSharedPreferences("${applicationContext.packageName}_preferences", Context.MODE_PRIVATE)
        notificationManager = NotificationManagerCompat.from(this)
        // The channel id "channel1" must match the id used in sendOnChannel1, or the notification
        // has no channel to post to.
        notificationManager.createNotificationChannel(NotificationChannelCompat.Builder("channel1",
            NotificationManagerCompat.IMPORTANCE_HIGH).setName("Terminal Module").build())
        findViewById<TextView>(R.id.text1).text="Terminal Module Enabled"
        setUpTerm().execute()
    }

    /**
     * Takes a View, which fits a layout onClick handler. It posts with id 1 each time, so a
     * repeated call replaces the shown notification rather than adding one.
     */
    fun sendOnChannel1(view: View){
        val notification = NotificationCompat.Builder(this, "channel1")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Terminux ")
            .setContentText("Terminal Installed ")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        notificationManager.notify(1, notification)
        val nativeLibraryDir = application.applicationInfo.nativeLibraryDir
        Log.i("LIBRARY ","PATH "+nativeLibraryDir)
        Log.i("LIBRARY ","CONTAIN "+Arrays.toString(File(nativeLibraryDir).listFiles()))
    }

    /**
     * Both catch blocks rethrow, so any failure reaches the catch in doInBackground, which turns
     * it into the "Something went wrong" result.
     */
    private fun setupTerminal(){
        val nativeLibraryDir = application.applicationInfo.nativeLibraryDir
        val supportPath =application.filesDir.toString() + File.separator + "support"
        Log.i("LIBRARY ","PATH "+nativeLibraryDir)
        Log.i("LIBRARY ","CONTAIN "+Arrays.toString(File(nativeLibraryDir).listFiles()))
        try {
            copyDirectoryOneLocationToAnotherLocation(File(nativeLibraryDir), File(supportPath))
            // The replace runs on the whole path string. For example, ".../support/lib_bash.so"
            // becomes ".../support/bash.so", and renameSo then turns that into ".../support/bash".
            rename(supportPath,"lib_","")
            renameSo(supportPath)
            changePerm(supportPath)
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        } catch (e: InterruptedException) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Inner class, so it can reach the activity's preferences, packageManager and lifecycle. Its
     * String result becomes the toast text in onPostExecute.
     */
    private inner class setUpTerm : AsyncTask<String, String, String>() {
        var zipFilePath = "${filesDir}"+File.separator+"assets.zip"
        var destDir = "${filesDir}"+File.separator+"support"
        private lateinit var progressDialog: ProgressDialog



        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@MainActivity, R.style.ProgressTheme)
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog.setTitle("Setting up terminal")
            progressDialog.setCancelable(false)
            progressDialog.setProgress(0)
            progressDialog.max = 100
            progressDialog.show()
            // Dismisses the dialog when the activity is destroyed, so it is not left attached to a
            // finished window.
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) progressDialog.dismiss() })
        }

        override fun doInBackground(vararg params: String?): String {
            return try {
                // The flag is set to false only after setupTerminal returns, so setup runs again
                // on the next start if the task dies before that point. setupTerminal passes a
                // failed copy or chmod on, so it doesn't count as done either.
                if(mSharedPrefs.getBoolean("firstTime",true)) {
                    progressDialog.setProgress(20)
                    setupTerminal()
                    Thread.sleep(2000)
                    progressDialog.setProgress(80)
                    Thread.sleep(2000)
                    val editor = mSharedPrefs.edit()
                    editor.putBoolean("firstTime", false)
                    editor.apply()
                    packageManager.getLaunchIntentForPackage("com.galdavio.terminux")
                }
                else{
                    // Launches the other package from the background thread on every start after
                    // the first.
                    val launchIntent = packageManager.getLaunchIntentForPackage("com.galdavio.terminux")
                    if (launchIntent != null) {
                        startActivity(launchIntent)//null pointer check in case package name was not found
                    }
                }
                "Terminal configuration finish, now you can connect to host"
            }
            catch (e:Exception){
                Log.e("Error: ", e.message)
                "Something went wrong"
            }
        }
        private var isDownloaded : Boolean = false
        private var fileName: String? = null
        private var folder: String? = null

        override fun onProgressUpdate(vararg values: String?) {
            // Takes the first value as an integer percent. A null value throws because of the
            // non-null assertion.
            progressDialog.progress = values[0]?.toInt()!!
        }

        override fun onPostExecute(result: String?) {
            // The first dialog is closed before the result toast is shown. The second dialog is
            // shown and dismissed at once, unless the activity is gone and took the first with it.
            progressDialog.dismiss()
            Toast.makeText(applicationContext,result,Toast.LENGTH_LONG).show()
            // After the activity is destroyed, the toast is the last thing shown and no new dialog
            // is built.
            if (isDestroyed) return
            progressDialog = ProgressDialog(this@MainActivity, R.style.ProgressTheme)
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog.setTitle("Setting up terminal Done")
            progressDialog.setCancelable(false)
            progressDialog.show()
            progressDialog.dismiss()
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun makePermissionsUsable(containingDirectoryPath: String, filename: String) {
        // The file name comes from listFiles and is already a full path, so the working directory
        // set below does not change which file is changed.
        val args = arrayListOf("chmod", "0777", filename)
        val directory = File(containingDirectoryPath)
        directory.mkdirs()
        val pb = ProcessBuilder(args)
        pb.directory(directory)
        val process = pb.start()
        // Blocks until chmod ends. The exit status is not read, so only a failure to start the
        // process raises here.
        process.waitFor()
    }


    @Throws(IOException::class)
    fun rename(path: String, oldText: String, newText: String) {
        val f = File(path)
        // Lists the folder fresh, so it sees the names as they are after the copy.
        val array = f.listFiles()
        for (i in array.indices) {
            val oldPath = array[i].toString()
            val newPath = oldPath.replace(oldText.toRegex(), newText)
            val newFile = File(newPath)
            // renameTo returns false on failure, and that result is not checked, so a file that
            // cannot be renamed keeps its old name silently.
            array[i].renameTo(newFile)
        }
    }

    // Drops the last three characters (the ".so" suffix) from every file name
    fun renameSo(path: String) {
        val f = File(path)
        val array = f.listFiles()
        for (i in array.indices) {
            val oldPath = array[i].toString()
            // Cuts exactly three characters whatever the ending. For example, "bash.so" becomes
            // "bash", but a file without that suffix also loses its last three characters.
            val newPath = oldPath.substring(0,oldPath.length-3)
            val newFile = File(newPath)
            array[i].renameTo(newFile)
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun changePerm(path: String) {
        val f = File(path)
        val array = f.listFiles()
        for (i in array.indices) {
            // Each call waits for its chmod to finish before the next starts, so files are changed
            // one at a time.
            makePermissionsUsable(path,array[i].toString())
        }
    }
    companion object{
        @JvmStatic
        @Throws(IOException::class)
        fun copyDirectoryOneLocationToAnotherLocation(sourceLocation: File, targetLocation: File) {

            // Recurses top-down, so each target directory is made with mkdir before its children
            // are copied into it.
            if (sourceLocation.isDirectory) {
                if (!targetLocation.exists()) {
                    targetLocation.mkdir()
                }

                // The names come from list() while the loop count comes from listFiles(); both
                // read the same directory.
                val children = sourceLocation.list()
                for (i in sourceLocation.listFiles().indices) {

                    copyDirectoryOneLocationToAnotherLocation(File(sourceLocation, children[i]),
                        File(targetLocation, children[i]))
                }
            } else {

                val `in` = FileInputStream(sourceLocation)
                val out = FileOutputStream(targetLocation)

                // Copy the bits from input stream to output stream
                val buf = ByteArray(1024)
                var len: Int
                // read returns -1 at end of stream, so the loop stops on any count that is not
                // positive.
                while (`in`.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
                // The streams are closed only after a full copy; an exception during the loop
                // leaves them open.
                `in`.close()
                out.close()
            }
        }
    }

    fun firstRun(){
    }

    override fun onPause() {
        super.onPause()
    }
}
