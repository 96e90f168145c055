/*
 * Android activity that edits ABC music notation in a text field, keeps tunes as .abc files in the
 * app's external cache directory, and sends them to a remote server that returns PDF, MIDI or demo
 * tunes. Shortcut buttons and options menu items open dialogs that insert notation at the cursor,
 * or create, load, rename, remove, import, share and bundle files. currentFile (mirrored in the
 * "currentFile" preference) and unsavedChanges are read and written by almost every path, and
 * unsavedChanges also decides the window title and whether a stored pdf or mid file may be reused.
 * ServerTask fills the companion lists serverList and cacheList, or lastJSONObject, off the main
 * thread, and its onPostExecute reads them back to write and open the results. onResume restores
 * the file named in preferences, loading it only when the editor is still empty.
 */
package se.selvalor.abc

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.widget.doAfterTextChanged
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Arrays
import java.util.HashMap
import java.util.Locale
import java.util.Stack
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ZapsAbc : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set true once a file or the default tune has been put in the editor, so that a later
     * onResume keeps the editor as it is instead of reloading from preferences.
     */
    private var loaded = false
    /**
     * Query-string tail added to every conversion request URL. It is built once in onCreate from
     * the device name, the build fingerprint, the version and the stored unique id.
     */
    private var deviceQuery = ""
    /**
     * versionName of the installed package, or empty when the lookup fails. onResume compares it
     * with the stored "version" preference so the change log opens once after each change of
     * version.
     */
    private var version = ""
    /**
     * Reference label (the text after "X:") of the tune last picked in selectAbc. It is null when
     * the text holds one tune, and it is offered as the "Same as last" choice in the next pick
     * dialog.
     */
    private var ref: String? = null
    /**
     * File name relative to getAbcDir. saveAbc writes nothing while it is null or empty.
     */
    private var currentFile: String? = null
    /**
     * Names from the most recent loadFileList call. The load and manage dialogs show this array
     * and their click handlers index into it, so it must stay the same array between building a
     * dialog and the user's choice.
     */
    private var mFileList: Array<out String?>? = null
    private var mChosenFile: String? = null
    /**
     * True after any edit. It is cleared by saveAbc, by loadAbc and when server results are
     * presented. It selects the "[not saved]" title suffix and, when true, stops ServerTask from
     * reusing a stored pdf or mid file.
     */
    private var unsavedChanges = false
    private lateinit var mPreferences: SharedPreferences
    private lateinit var editor: EditText
    private lateinit var verifyAbc: ImageButton
    private lateinit var showPdf: ImageButton
    private lateinit var playMidi: ImageButton
    /**
     * Name copied from mChosenFile when Rename is pressed in the manage dialog; the rename dialog
     * reads it when it is built and when its title is refreshed.
     */
    private var renameFrom: String? = null
    private var errorLine = -1
    private var errorCol = -1

    override fun onCreate(savedInstanceState: Bundle?) {

        //Draw behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Must run before super.onCreate and setContentView, together with the line above, so the
        // content is laid out behind the system bars.
        enableEdgeToEdge()

        // Must run before setContentView; every findViewById below depends on the layout being
        // set.
        super.onCreate(savedInstanceState)
        ZapApp.compat?.hasOptionsMenu(this)
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // After this, any preference write, including this activity's own writes of "currentFile",
        // calls onSharedPreferenceChanged, which reloads currentFile from preferences.
        mPreferences.registerOnSharedPreferenceChangeListener(this)
        setContentView(R.layout.main)
        setupShortcuts()

        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // The "" + prefix turns a null versionName into the text "null" instead of failing.
            version = "" + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }
        // Device and fingerprint are URL-encoded, the version is appended as it is. The result has
        // the form "&device=<dev>&finger=<fp>&version=<ver>", and the request builder in
        // ServerTask appends it after the filename parameter.
        deviceQuery = ("&device="
                + enc(Build.DEVICE)
                + "&finger=" + enc(Build.FINGERPRINT)
                + "&version=" + version)

        // uniqueID reads mPreferences, so this line needs the assignment above; "imsi=" is always
        // sent with no value.
        deviceQuery += "&imei=" + uniqueID + "&imsi="

        verifyAbc = findViewById<View>(R.id.verifyAbc) as ImageButton
        // Verify first goes through selectAbc so that a text with several tunes can have one
        // picked.
        verifyAbc.setOnClickListener(
            View.OnClickListener { v: View? ->
                selectAbc(R.id.verifyAbc)
            }
        )
        showPdf = findViewById<View>(R.id.showPdf) as ImageButton
        // PDF and MIDI buttons start a conversion of the current file at once, without a tune
        // pick.
        showPdf.setOnClickListener(
            View.OnClickListener { v: View? -> serverConversion(GET_PDF) }
        )
        playMidi = findViewById<View>(R.id.playMidi) as ImageButton
        playMidi.setOnClickListener(
            View.OnClickListener { v: View? ->
                serverConversion(GET_MIDI)
            }
        )
        editor = findViewById<View>(R.id.editor) as EditText

        // Handles hardware keys only. The first key that yields a character, or Delete, marks the
        // text unsaved; returning false lets the EditText still process the key.
        editor.setOnKeyListener(
            View.OnKeyListener { view: View?, keyCode: Int, ke: KeyEvent ->
                val uni = ke.unicodeChar
                if (!unsavedChanges && (uni != 0 || ke.keyCode == KeyEvent.KEYCODE_DEL)) {
                    unsavedChanges = true
                    updateTitle()
                }
                false
            }
        )
        // The on-screen keyboard sends no key events, so any change of the text counts as an edit.
        editor.doAfterTextChanged {
            // This callback also fires on every setText, so code that loads text must clear
            // unsavedChanges after setText, as loadAbc does, or the new text shows as not saved.
            if (!unsavedChanges) {
                unsavedChanges = true
                updateTitle()
            }
        }

        // Keeps the on-screen keyboard hidden when the activity opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window.setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF)
    }
    /**
     * Shared by every shortcut button. Long press opens the KEY_LONG variants, and returning true
     * consumes the press so the short-click listener does not also fire.
     */
    private val longClicker =
        View.OnLongClickListener { v: View ->
            showKeys(v as Button, KEY_LONG)
            true
        }
    /**
     * Short tap on a shortcut button opens the KEY_SHORT variants.
     */
    private val shortClicker = View.OnClickListener { v: View -> showKeys(v as Button, KEY_SHORT) }
    
    /**
     * doInBackground treats a null answer from postPage as a failed connection and reads code and
     * body from a non-null one.
     */
    var service: ServerCommunication = ServerCommunication()
    /**
     * One conversion run. onPreExecute shows a spinner and takes a copy of the editor text on the
     * main thread. doInBackground either finds a stored result or saves the text and posts it once
     * per command. onPostExecute closes the spinner and opens or writes the results. The String
     * result is null on success or a message to show. AsyncTask runs an instance only once, so
     * serverConversion makes a new one each time.
     */
    private inner class ServerTask : AsyncTask<String?, Void?, String?>() {
        // Created with the task, so each conversion has its own progress dialog; onPostExecute
        // dismisses it.
        private val dialog = ProgressDialog(this@ZapsAbc)
        // Copy of the editor text taken on the main thread; doInBackground saves and uploads this
        // copy, never the live editor.
        private var text = ""

        override fun onPreExecute() {
            dialog.setMessage("Converting (this can be slow)...")
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            dialog.show()
            // Runs on the main thread, where the editor text is read for doInBackground, so the
            // uploaded text already has the replacements.
            fiddlePipes()
            text = editor.text.toString()
        }

        // Runs off the main thread. Returns null on success, leaving results in cacheList or
        // serverList, or a JSON object in lastJSONObject. Otherwise returns the message that
        // onPostExecute shows in magenta.
        override fun doInBackground(vararg cmd: String?): String? {
            var answer: Response?
            val cnt = cmd.size
            // Early returns here end up in the status line in magenta, and no request is sent.
            val f = getAbcDir(this@ZapsAbc) ?: return "No directory"
            val fname = currentFile ?: return "No file name"
            var s: String?
            val abcFile = File(f, fname)
            // Only the parent directories are made here; saveAbc creates the file itself before
            // the upload.
            if (!abcFile.exists()) {
                val dirs = abcFile.getParentFile()
                dirs?.mkdirs()
            }
            var cachedFile: File? = null
            var cached = false
            // A stored result is reused only when the editor has no unsaved changes and the pdf or
            // mid file exists and is at least as new as the .abc file.
            if (!unsavedChanges) {
                // Derives the stored result's name by swapping the last three characters. For
                // example ".../Tune.abc" loses "abc" to give ".../Tune." and then becomes
                // ".../Tune.pdf" or ".../Tune.mid". GET_DEMOS sets no cachedFile, so demos always
                // come from the server.
                @Suppress("NAME_SHADOWING") var s = f.toString() + '/' + fname
                if (cmd[0] == GET_PDF) {
                    s = s.substring(0, s.length - 3)
                    s += "pdf"
                    cachedFile = File(s)
                } else if (cmd[0] == GET_MIDI) {
                    s = s.substring(0, s.length - 3)
                    s += "mid"
                    cachedFile = File(s)
                }
                cached = cachedFile != null && cachedFile.exists() && cachedFile.lastModified() >= abcFile.lastModified()
            }
            // Both lists live in the companion object and are emptied on every run, so
            // onPostExecute sees only this run's results.
            serverList.clear()
            cacheList.clear()
            if (cached) {
                //Use cached
                val m: MutableMap<String, String> = HashMap<String, String>()
                // A reused result is one map with the absolute path under "file" and the MIME type
                // under "mime", which onPostExecute turns into a FileProvider Uri.
                m["file"] = cachedFile!!.absolutePath
                m["mime"] = if (cmd[0] == GET_PDF) "application/pdf" else "audio/midi"
                cacheList.add(m)
            } else {
                //Convert on the server
                try {
                    val utf = Charset.forName("UTF-8")
                    val b8 = text.toByteArray(utf)
                    // The copied text is written under currentFile before the upload, and postPage
                    // then sends that file, so the server receives exactly the text shown when the
                    // task started. saveAbc also clears unsavedChanges.
                    saveAbc(b8)
                    for (i in 0 until cnt) {
                        // The "server" preference, with the companion server as default, followed
                        // by the script path, the command and the encoded file name, then
                        // deviceQuery; for example
                        // "...abcconvert2.php?action=pdf&filename=Tune.abc&device=...". The base
                        // must end in '/'.
                        val url = (mPreferences.getString("server", server)
                                + "abcconvert2.php?action=" + cmd[i] + "&filename=" + enc(fname)
                                + deviceQuery)
                        answer = service.postPage(url, abcFile)
                        if (answer == null) {
                            return "Failed to connect. Try later..."
                        }
                        // A non-200 response is closed at once because only its code is read
                        // below; a 200 body is consumed by string().
                        if (answer.code != 200) answer.close()
                        when (answer.code) {
                            200 -> {
                                s = answer.body?.string()
                                if (s == null || s.isEmpty()) {
                                    return "Unexpected empty message from server. Probably due to maintenance - try again later."
                                }
                                // The first character of the body selects the format: an object,
                                // an array of files, or anything else as plain text.
                                when (s[0]) {
                                    '{' -> { //Answer is a JSON object
                                        // A JSON object ends the task at once, skipping any
                                        // commands left, and is kept in the companion
                                        // lastJSONObject; onPostExecute then finds both lists
                                        // empty and shows an empty blue status.
                                        lastJSONObject = JSONObject(s)
                                        return null
                                    }

                                    '[' -> { //JSON Array of names and types of items to cache and present to a viewer
                                        // Every element is an object whose keys become one map;
                                        // onPostExecute reads "name", "type" and a base64 "body".
                                        // For example
                                        // [{"name":"Tune.pdf","type":"application/pdf","body":"..."}]
                                        // adds one map with those three entries.
                                        val items = JSONArray(s)
                                        val len = items.length()
                                        for (j in 0 until len) {
                                            val item = items.getJSONObject(j)
                                            val names = item.names()
                                            // toJSONArray(names) lists values in the same order as
                                            // names, so index k pairs each key with its value. It
                                            // gives null when names is null, and the map then
                                            // stays empty but is still added.
                                            val values = item.toJSONArray(names)
                                            val m: MutableMap<String, String> = HashMap<String, String>()
                                            if (values != null) {
                                                for (k in 0 until values.length()) {
                                                    if (names != null) {
                                                        m.put(names.getString(k), values.getString(k))
                                                    }
                                                }
                                            }
                                            serverList.add(m)
                                        }
                                    }

                                    else ->                                         //Body contains text - present it
                                        return s
                                }
                            }

                            401 -> return "Incorrect authentication from server. Application may need upgrade."
                            else -> return "Unexpected server response. Try upgrading, wait a bit or read Help & Tips.\n" + answer.code
                        }
                    }
                    // Reached when every command answered with an array; all the maps have
                    // collected in serverList.
                    return null //Everything worked
                } catch (e: JSONException) {
                    // A body that starts with '{' or '[' but does not parse ends here, and its
                    // parser message is shown.
                    return e.message
                } catch (e: IOException) {
                    e.printStackTrace()
                    return e.message
                }
            }
            // Reached only on the reuse path, with cacheList already filled.
            return null //Get from cache
        }

        override fun onPostExecute(errMsg: String?) {
            // Runs first because saveAbc in doInBackground may have cleared unsavedChanges off the
            // main thread.
            updateTitle()
            if (this.dialog.isShowing) {
                try {
                    // The dismiss can throw when the activity's window is already gone; the two
                    // exceptions caught below are ignored.
                    this.dialog.dismiss()
                } catch (e: IllegalArgumentException) {
                    //Ignore - informational only
                } catch (e: ArrayIndexOutOfBoundsException) {
                    //Ignore - informational only
                }
            }
            val status = findViewById<View>(R.id.msg) as TextView
            if (errMsg == null) {
                status.setTextColor(Color.BLUE)
                // Shadows the parameter to collect the success message. Each presented item
                // overwrites it, so only the last item's message is shown.
                var errMsg = ""
                for (m in cacheList) { //A map of cached files
                    val intent = Intent(Intent.ACTION_VIEW)
                    val file = if (m.get("file") != null) File(m.get("file")!!)
                    else null
                    val uriForFile = if (file != null) FileProvider.getUriForFile(
                        this@ZapsAbc,
                        application.packageName + ".provider",
                        file
                    )
                    else null
                    intent.setDataAndType(uriForFile, m.get("mime"))
                    intent.putExtra(Intent.EXTRA_STREAM, uriForFile)
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The viewer gets read access to the content Uri; CLEAR_TOP and NO_HISTORY
                    // keep the viewer from staying in the back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    // The shown name is the part after the last '/', for example ".../Tune.pdf"
                    // gives "Tune.pdf".
                    val idx = m.get("file")!!.lastIndexOf("/") + 1
                    errMsg = "Presented " + m.get("file")!!.substring(idx) + " [cached]"
                    try {
                        startActivity(Intent.createChooser(intent, "Select viewer"))
                    } catch (e: Exception) {
                        errMsg = "" + e.message
                    }
                }
                // Counts received demo tunes for the status text.
                var demos = 0
                for (m in serverList) { //A map of received files
                    val n = m["name"]
                    val t = m["type"]
                    val b = m["body"]
                    // Each received name is placed inside the abc directory.
                    val file = File(getAbcDir(this@ZapsAbc).toString() + '/' + n)
                    val intent: Intent
                    try {
                        val dir = File("" + getAbcDir(this@ZapsAbc))
                        // The resolved path must begin with the directory's canonical path plus a
                        // separator. For example "../x.pdf" resolves outside it and is skipped
                        // without a message.
                        if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                            continue
                        }
                        file.createNewFile()
                        val fop = FileOutputStream(file)
                        val writer = DataOutputStream(fop)
                        val utf = Charset.forName("UTF-8")
                        val b8 = b!!.toByteArray(utf)
                        // The body arrives as base64 text and is decoded to raw bytes before
                        // writing; an existing file of the same name is replaced.
                        val d = Base64.decode(b8, Base64.DEFAULT)
                        writer.write(d)
                        writer.close()
                        // Items of this type are demo tunes: they are written and counted but not
                        // opened. For example three such items leave "Fetched 3 demos".
                        if (t == "ext/vnd.abc") {
                            demos++
                            errMsg = "Fetched " + demos + " demos"
                            unsavedChanges = false
                            continue
                        }
                        //Launch downloads
                        intent = Intent(Intent.ACTION_VIEW)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        continue
                    }
                    val uriForFile = FileProvider.getUriForFile(
                        this@ZapsAbc,
                        application.packageName + ".provider",
                        file
                    )
                    intent.setDataAndType(uriForFile, t)
                    intent.putExtra(Intent.EXTRA_STREAM, uriForFile)
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    try {
                        startActivity(Intent.createChooser(intent, "Select viewer"))
                        errMsg = "Presented " + n
                    } catch (se: SecurityException) {
                        errMsg = ("Seems like your program for handling " + t
                                + " is broken - try installing/selecting a different one.\n"
                                + se.message)
                    } catch (a: ActivityNotFoundException) {
                        Toast.makeText(this@ZapsAbc, "Sorry, you have no PDF viewer. Get one and try again", Toast.LENGTH_LONG).show()
                        continue
                    }
                    // Reached after a chooser was started or a SecurityException was reported.
                    unsavedChanges = false
                }
                // Success text is shown in blue, set above.
                status.text = errMsg
            } else {
                status.text = errMsg
                status.setTextColor(Color.MAGENTA)
            }
        }
    }

    /**
     * Every id in shortcutButtons must be a Button in the layout, because of the cast below.
     */
    private fun setupShortcuts() {
        for (id in shortcutButtons) {
            val view = findViewById<View>(id) as Button
            view.isLongClickable = true
            view.setOnLongClickListener(longClicker)
            view.setOnClickListener(shortClicker)
        }
    }

    /**
     * Short press offers length multipliers and divisors, long press offers dots and the ">" and
     * "<" pairs. Each entry's "label" is shown in the list and its "string" is what gets inserted.
     */
    private fun showNum(shortOrLong: Int) {
        val entries: MutableList<Map<String, String>> = ArrayList<Map<String, String>>()
        if (shortOrLong == KEY_SHORT) {
            entries.add(mapOf("label" to "Double 2", "string" to "2"))
            entries.add(mapOf("label" to "Half /2", "string" to "/2"))
            entries.add(mapOf("label" to "Third /3", "string" to "/3"))
            entries.add(mapOf("label" to "Quarter /4", "string" to "/4"))
            entries.add(mapOf("label" to "Eighth /8", "string" to "/8"))
        } else {
            entries.add(mapOf("label" to "Dotted .", "string" to "."))
            entries.add(mapOf("label" to "Double dotted ..", "string" to ".."))
            entries.add(mapOf("label" to "Half n dot >", "string" to ">"))
            entries.add(mapOf("label" to "Dot n half <", "string" to "<"))
        }
        showInsertDialog("Insert timing", entries)
    }

    /**
     * Short press offers rests, spacing, bar lines and repeats; long press offers octave marks,
     * ties, slurs and grace-note brackets.
     */
    private fun showMisc(shortOrLong: Int) {
        val entries: MutableList<Map<String, String>> = ArrayList<Map<String, String>>()
        if (shortOrLong == KEY_SHORT) {
            entries.add(mapOf("label" to "Pause z", "string" to "z"))
            entries.add(mapOf("label" to "Barline |", "string" to "|"))
            entries.add(mapOf("label" to "Space", "string" to " "))
            entries.add(mapOf("label" to "Spacer y", "string" to "y"))
            entries.add(mapOf("label" to "Begin repeat |:", "string" to "|:"))
            entries.add(mapOf("label" to "End repeat :|", "string" to ":|"))
            entries.add(mapOf("label" to "Ending |]", "string" to "|]"))
        } else {
            entries.add(mapOf("label" to "Octave up '", "string" to "'"))
            entries.add(mapOf("label" to "Octave down ,", "string" to ","))
            entries.add(mapOf("label" to "Tie -", "string" to "-"))
            entries.add(mapOf("label" to "Begin slur (", "string" to "("))
            entries.add(mapOf("label" to "End slur )", "string" to ")"))
            entries.add(mapOf("label" to "Begin grace notes {", "string" to "{"))
            entries.add(mapOf("label" to "End grace notes }", "string" to "}"))
        }
        showInsertDialog("Insert ...", entries)
    }

    /**
     * Offers the note with each accidental prefix. For example lbl "c" gives "c", "^c", "_c" and
     * "=c".
     */
    private fun showNotes(lbl: String) {
        val entries: MutableList<Map<String, String>> = ArrayList<Map<String, String>>()
        entries.add(mapOf("label" to "Plain", "string" to lbl))
        entries.add(mapOf("label" to "Sharp ^", "string" to "^" + lbl))
        entries.add(mapOf("label" to "Flat _", "string" to "_" + lbl))
        entries.add(mapOf("label" to "Natural =", "string" to "=" + lbl))
        showInsertDialog("Insert " + lbl + " as", entries)
    }

    /**
     * Lists the labels and puts the chosen "string" at the cursor, replacing any selection.
     */
    private fun showInsertDialog(
        lbl: String?,
        paths: List<Map<String, String>>
    ) {
        // SimpleAdapter copies each map's "label" value into the text1 view of the dialog row.
        val adapter = SimpleAdapter(
            this,
            paths,  // Data for the adapter
            android.R.layout.select_dialog_item,
            arrayOf<String>("label"),  // return values from this key
            intArrayOf(android.R.id.text1)  //and from here
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle(lbl)
        builder.setAdapter(adapter) { dialog: DialogInterface?, which: Int ->
            //Use this as the result
            val s = paths[which]["string"]!!
            // With "ab" selected, start 2 and end 4, the two characters are deleted and the cursor
            // falls to 2, where the string is inserted; with no selection start equals end and
            // nothing is deleted.
            val start = editor.selectionStart
            val end = editor.selectionEnd
            if (end > start) {
                editor.text.delete(start, end)
            }
            editor.text.insert(editor.selectionStart, s)
            if (!unsavedChanges) {
                unsavedChanges = true
                updateTitle()
            }
        }
        builder.show()
    }

    private fun showKeys(b: Button, shortOrLong: Int) {
        //Show a list of insertable variants for the pressed key
        val id = b.getId()
        // Note buttons show their own letter as text, and that text is what gets inserted.
        if (id == R.id.c || id == R.id.d || id == R.id.e || id == R.id.f
            || id == R.id.g || id == R.id.a || id == R.id.b
        ) {
            var s = b.getText().toString()
            if (shortOrLong == KEY_LONG) {
                // Long press turns the note to upper case, for example "c" to "C", so the list
                // offers "C", "^C", "_C" and "=C".
                s = s.uppercase(Locale.getDefault())
            }
            showNotes(s)
        } else if (id == R.id.num) {
            showNum(shortOrLong)
        } else if (id == R.id.misc) {
            showMisc(shortOrLong)
        } else {
            Toast.makeText(this, "Not yet implemented", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateTitle() {
        // For example "Tune.abc [not saved]"; a null currentFile is written as "null".
        setTitle(currentFile + " [" + (if (unsavedChanges) "not saved" else "saved") + "]")
    }

    /**
     * Each item's id is a MENU_ITEM_* constant, matched in onOptionsItemSelected; the list order
     * here is the order of the add calls, not of the ids.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val item = menu.add(0, MENU_ITEM_NEW, 0, R.string.menu_title_add)
        item.setIcon(android.R.drawable.ic_menu_add)
        ZapApp.compat?.prepActionMenu(item)
        val item0 = menu.add(0, MENU_ITEM_SAVE, 0, R.string.menu_title_save)
        item0?.setIcon(android.R.drawable.ic_menu_save)
        ZapApp.compat?.prepActionMenu(item0)
        val item1 = menu.add(0, MENU_ITEM_LOAD, 0, R.string.menu_title_load)
        item1?.setIcon(android.R.drawable.ic_menu_revert)
        ZapApp.compat?.prepActionMenu(item1)
        menu.add(0, MENU_ITEM_ABOUT, 0, R.string.menu_title_about)
            ?.setIcon(android.R.drawable.ic_menu_info_details)
        menu.add(0, MENU_ITEM_HELP, 0, R.string.menu_title_help)
            ?.setIcon(android.R.drawable.ic_menu_help)
        menu.add(0, MENU_ITEM_CHANGES, 0, R.string.menu_title_changes)
            ?.setIcon(android.R.drawable.ic_menu_recent_history)
        menu.add(0, MENU_ITEM_DEMOS, 0, R.string.menu_title_demos)
        menu.add(0, MENU_ITEM_FEEDBACK, 0, R.string.menu_title_feedback)
        menu.add(0, MENU_ITEM_SHARE, 0, R.string.menu_title_share)
        menu.add(0, MENU_ITEM_IMPORT, 0, R.string.menu_title_import)
        menu.add(0, MENU_ITEM_MANAGE, 0, R.string.menu_title_manage)
        menu.add(0, MENU_ITEM_BUNDLE_OUT, 0, R.string.menu_title_bundle_out)
        menu.add(0, MENU_ITEM_BUNDLE_IN, 0, R.string.menu_title_bundle_in)
        return true
    }

    private fun serverConversion(type: String?) {
        // Needs a new task each time, because an AsyncTask instance may execute only once.
        ServerTask().execute(type)
    }

    private fun fiddlePipes() {
        //Working around an odd character from somewhere: looks like the vertical line char
        val t = editor.text ?: return
        // Text without the "¦" character is left untouched. Otherwise every occurrence is
        // replaced, for example "a¦b" becomes "a|b", and setText fires the text watcher, which
        // marks the text unsaved.
        if (t.toString().contains("¦")) {
            val s = t.toString().replace("¦", "|")
            editor.setText(s)
        }
    }

    /**
     * Directory that holds every .abc file and every received result. It is null when external
     * storage is unavailable or the lookup throws.
     */
    fun getAbcDir(context: Context): File? {
        return try {
            context.externalCacheDir
        } catch (e: Exception) {
            null
        }
    }

    private fun loadFileList() {
        val dir = getAbcDir(this) ?: return
        // A plain file where the directory should be is deleted first; if that fails, the method
        // returns and mFileList stays as it was.
        if (dir.isFile && !dir.delete()) {
            Toast.makeText(this, "Unable to remove a blocking file called " + PATH + " from your SD card. Please remove manually!", Toast.LENGTH_LONG).show()
            return
        }
        try {
            dir.mkdirs()
        } catch (e: SecurityException) {
            Toast.makeText(this, "unable to write on the sd card " + e, Toast.LENGTH_LONG).show()
            return
        }
        if (dir.exists()) {
            val filter = FilenameFilter { file: File?, filename: String? ->
                val sel = File(file, filename)
                // Keeps names that contain ".abc" anywhere, so "Tune.abc.bak" is kept too, and
                // keeps every subdirectory.
                filename!!.contains(FTYPE) || sel.isDirectory()
            }
            mFileList = dir.list(filter)
            if (mFileList == null) {
                Toast.makeText(this, "Failed to find any files. Try downloading the demos.", Toast.LENGTH_LONG).show()
                return
            }
            //Sort by base name
            Arrays.sort(mFileList, LoadFileListComparator())
        } else {
            // An absent directory gives an empty list, so the dialogs open with no entries.
            mFileList = arrayOfNulls(0)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateDialog(id: Int): Dialog {
        val builder = AlertDialog.Builder(this)

        when (id) {
            DIALOG_LOAD_FILE -> {
                builder.setTitle("Load file")
                // Refreshes mFileList just before the dialog shows it, so "which" indexes the list
                // on screen.
                loadFileList()
                builder.setItems(
                    mFileList,
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                        mChosenFile = mFileList!![which]
                        // Replaces the editor text with the chosen file, without any check of
                        // unsaved changes.
                        loadAbc(mChosenFile)
                    }
                )
            }

            DIALOG_NEW_FILE -> {
                val input = EditText(this)
                builder.setTitle("New file name")
                builder.setView(input)
                builder.setPositiveButton(
                    android.R.string.ok,
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                        if (input.length() < 1) {
                            Toast.makeText(this, "File name must not be empty", Toast.LENGTH_LONG).show()
                            return@OnClickListener
                        }
                        var newName = input.text.toString()
                        if (newName.contains("/")) {
                            Toast.makeText(this, "File name must not contain the '/' character.", Toast.LENGTH_LONG).show()
                            return@OnClickListener
                        }
                        if (!newName.endsWith(FTYPE)) {
                            newName += FTYPE
                        }
                        // The new name is stored in preferences at once, but no file is written
                        // until a save or a conversion; the editor gets TEMPLATE and the title
                        // shows "not saved".
                        currentFile = newName
                        var edit = mPreferences.edit()
                        edit.putString("currentFile", currentFile)
                        edit.apply()
                        unsavedChanges = true
                        editor.setText(TEMPLATE)
                        updateTitle()
                    }
                )
            }

            DIALOG_MANAGE -> {
                builder.setTitle("Manage file")
                loadFileList()
                // The first entry is preselected so Rename and Remove act on it when no other is
                // picked. With no entry there is none.
                mChosenFile = mFileList?.firstOrNull()
                // Index 0 is shown checked, matching the preselection above.
                builder.setSingleChoiceItems(
                    mFileList, 0,
                    DialogInterface.OnClickListener { dialogInterface: DialogInterface?, reply: Int ->
                        mChosenFile = mFileList!![reply]
                    }
                )
                builder.setPositiveButton(
                    "Rename",
                    DialogInterface.OnClickListener { dialogInterface: DialogInterface?, reply: Int ->
                        renameFrom = mChosenFile
                        showDialog(DIALOG_RENAME)
                    }
                )
                builder.setNegativeButton(
                    "Remove",
                    DialogInterface.OnClickListener { dialogInterface: DialogInterface?, reply: Int ->
                        //Remove
                        val abcFile = File(getAbcDir(this@ZapsAbc).toString() + "/" + mChosenFile)
                        // The file is deleted only when it can be read; otherwise a toast reports
                        // failure and nothing changes.
                        if (abcFile.canRead()) {
                            abcFile.delete()
                            Toast.makeText(this@ZapsAbc.getApplicationContext(), "Removed " + mChosenFile, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@ZapsAbc, "Failed to read file", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }

            DIALOG_RENAME -> {
                // The rename dialog is dropped from the managed-dialog store as it is built, so
                // the next showDialog builds it again with the current renameFrom.
                removeDialog(DIALOG_RENAME)
                val input2 = EditText(this)
                input2.setText(renameFrom)
                // Puts the cursor after the old name so the user can edit its end.
                input2.setSelection(renameFrom?.length ?: 0)
                builder.setTitle("Rename from $renameFrom")
                builder.setView(input2)
                builder.setPositiveButton(
                    android.R.string.ok,
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                        if (input2.length() < 1) {
                            Toast.makeText(this, "File name must not be empty", Toast.LENGTH_LONG).show()
                            return@OnClickListener
                        }
                        var newName = input2.text.toString()
                        if (newName.contains("/")) {
                            Toast.makeText(this, "File name must not contain the '/' character.", Toast.LENGTH_LONG).show()
                            return@OnClickListener
                        }
                        if (!newName.endsWith(FTYPE)) {
                            newName += FTYPE
                        }
                        //Check if new file exists
                        val newFile = File(getAbcDir(this@ZapsAbc).toString() + "/" + newName)
                        // A readable file with the new name counts as already there, and the
                        // rename is refused so it is not overwritten.
                        if (newFile.canRead()) {
                            Toast.makeText(
                                this@ZapsAbc,
                                "File " + newName + " already exists!",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            val abcFile = File(getAbcDir(this@ZapsAbc).toString() + "/" + renameFrom)
                            // renameTo reports failure by returning false, which is shown as a
                            // toast.
                            if (!abcFile.renameTo(newFile)) {
                                Toast.makeText(this@ZapsAbc, "Failed to rename file", Toast.LENGTH_SHORT).show()
                                return@OnClickListener
                            }
                            Toast.makeText(
                                this@ZapsAbc.getApplicationContext(),
                                "Renamed " + renameFrom + " to " + newName,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                )
            }
        }
        return builder.create()
    }

    @Deprecated("Deprecated in Java")
    override fun onPrepareDialog(id: Int, dialog: Dialog?) {
        // When a stored rename dialog is shown again, its title is refreshed to the current
        // renameFrom and it is dropped so that the next showing is built fresh.
        super.onPrepareDialog(id, dialog)
        if (id == DIALOG_RENAME) {
            removeDialog(DIALOG_RENAME)
            dialog?.setTitle("Rename from $renameFrom")
        }
    }

    @Throws(IOException::class)
    private fun saveAbc(bytes: ByteArray) {
        //bytes has the latest code from screen - save it under the current name
        if (currentFile == null || currentFile!!.length == 0) {
            return
        }
        val f = File(getAbcDir(this).toString() + "/" + currentFile)
        // Has no effect when the file already exists; FileOutputStream then truncates it before
        // writing.
        f.createNewFile()
        val fop = FileOutputStream(f)
        val writer = DataOutputStream(fop)
        writer.write(bytes)
        writer.close()
        unsavedChanges = false
    }

    //Load Tune
    private fun loadAbc(s: String?): Boolean {
        val abcFile = File(getAbcDir(this).toString() + "/" + s)
        if (abcFile.canRead()) {
            //Read text from file
            val text = CharArray(abcFile.length().toInt())
            // A UTF-8 file has no more characters than bytes; only those read are kept, and one
            // read may return fewer than there are.
            var count = 0
            var n = 0
            try {
                val fin: InputStream = FileInputStream(abcFile)
                val isr = InputStreamReader(fin, "UTF-8")
                // For example a 10-byte file holding one two-byte UTF-8 letter gives a 10-char
                // buffer and count 9, so only 9 chars are kept.
                while (count < text.size && isr.read(text, count, text.size - count).also { n = it } != -1) count += n
                isr.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return false
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            // Change the text
            val contents = String(text, 0, count)
            editor.setText(contents)
            //Save the new file name in Preferences
            currentFile = s
            val edit = mPreferences.edit()
            edit.putString("currentFile", currentFile)
            edit.apply()
            unsavedChanges = false
            loaded = true
            updateTitle()
            return true
        } else {
            Toast.makeText(this, "Failed to read file", Toast.LENGTH_SHORT).show()
            return false
        }
    }

    private val uniqueID: String?
        get() {
            var id = mPreferences.getString(PREFS_UNIQUE, "")
            if (id == null || id.length == 0) {
                id = UUID.randomUUID().toString()
                mPreferences.edit().putString(PREFS_UNIQUE, id).apply()
            }
            return id
        }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PICK_FILE_RESULT_CODE -> if ((resultCode == RESULT_OK) && data != null) {
                val uri = data.data
                if (uri != null && uri.path != null) {
                    val input = contentResolver.openInputStream(uri)
                    // Reads with the platform default charset; readLine drops the line ends and
                    // "\n" is added after each line, so "a\r\nb" becomes "a\nb\n".
                    val r = BufferedReader(InputStreamReader(input))
                    val total = StringBuilder()
                    var line: String?
                    do {
                        line = r.readLine()
                        if (line != null) total.append(line + "\n")
                    } while (line != null)
                    r.close()
                    editor.setText(total.toString())
                    // The imported text is not written to a file until it is saved or converted,
                    // so it is marked unsaved.
                    unsavedChanges = true
                    val cursor = contentResolver.query(uri, null, null, null, null, null)
                    cursor?.use {
                        cursor.moveToFirst()

                        // Note it's called "Display Name".  This is
                        // provider-specific, and might not necessarily be the file name.
                        val columnIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        // The provider's display name becomes the file name with its last
                        // extension swapped for ".abc": "Tune.txt" gives "Tune.abc", and "Tune"
                        // with no dot gives "Tune.abc".
                        var value: String = cursor.getString(columnIndex)
                        if (!value.endsWith(".abc")) {
                            value = value.substringBeforeLast(".") + ".abc"
                        }
                        currentFile = value
                        val edit = mPreferences.edit()
                        edit.putString("currentFile", currentFile)
                        edit.apply()
                        updateTitle()
                    }
                }
            }

            PICK_ZIP_RESULT_CODE -> if ((resultCode == RESULT_OK) && data != null) {
                val uri = data.data
                val results: MutableList<String?> = ArrayList<String?>()
                if (uri != null && uri.path != null) {
                    val fis = contentResolver.openInputStream(uri)
                    var nRead: Int
                    val zis = ZipInputStream(fis)
                    var ze: ZipEntry?
                    // A bundle cut short ends the loop, and its error is listed with the results.
                    while ((try { zis.nextEntry } catch (e: IOException) { results.add("" + e.message); null }).also { ze = it } != null) {
                        val name = ze!!.name
                        // Directory entries are reported and skipped; file entries go straight
                        // into the abc directory.
                        if (ze!!.isDirectory) {
                            val msg = "Skipping directory $name"
                            results.add(msg)
                            continue
                        } else {
                            var output: FileOutputStream? = null
                            try {
                                //Only write entries that stay inside the abc directory
                                val dir = File("" + getAbcDir(this@ZapsAbc))
                                if (!File(dir, name).canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                                    results.add("$name: skipped")
                                    continue
                                }
                                // An existing file with the same name is replaced. The entry is
                                // copied one byte at a time until the entry ends.
                                output = FileOutputStream("" + getAbcDir(this@ZapsAbc) + '/' + name)
                                while (zis.read().also { nRead = it } != -1) {
                                    output.write(nRead)
                                }
                                zis.closeEntry()
                                output.close()
                                val msg = "$name: imported"
                                results.add(msg)
                            } catch (e: Exception) {
                                output?.close()
                                val msg = name + ": " + e.message
                                results.add(msg)
                            }
                        }
                    }
                    zis.close()
                    // Every entry gets one line in the results, for example "Tune.abc:
                    // imported,\nSkipping directory old/".
                    AlertDialog.Builder(this)
                        .setTitle("Bundle results")
                        .setMessage(results.joinToString(",\n"))
                        .setNeutralButton("OK", DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> })
                        .show()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns false for every item except Share, which returns true.
        val i: Intent?
        when (item.itemId) {
            MENU_ITEM_NEW -> showDialog(DIALOG_NEW_FILE)
            MENU_ITEM_SAVE -> {
                try {
                    // The pipe replacement runs before the text is read, so the saved file has it;
                    // with no current name saveAbc writes nothing.
                    fiddlePipes()

                    val s = editor.text.toString()
                    val utf = Charset.forName("UTF-8")
                    val bytes: ByteArray = s.toByteArray(utf)
                    saveAbc(bytes)
                } catch (e: IOException) {
                    Toast.makeText(this, "Save failed:" + e.message, Toast.LENGTH_LONG).show()
                }
                updateTitle()
            }

            MENU_ITEM_LOAD -> {
                //Remove the previous dialog state but create a new dialog
                removeDialog(DIALOG_LOAD_FILE)
                showDialog(DIALOG_LOAD_FILE)
            }

            // Help and change log open in a WebView dialog.
            MENU_ITEM_HELP -> showWebDialog("https://abc.example/android/abc/index", resString(R.string.menu_title_help))
            MENU_ITEM_CHANGES -> showWebDialog(
                "https://abc.example/android/abc/changelog",
                resString(R.string.menu_title_changes)
            )

            MENU_ITEM_ABOUT -> {
                i = Intent(this, AboutActivity::class.java)
                startActivity(i)
            }

            MENU_ITEM_FEEDBACK -> {
                val rcpt = arrayOf<String?>("feedback@abc.example")
                // The attachment is the saved file on disk, so edits not yet saved are not
                // included.
                val filename = "" + getAbcDir(this) + "/" + currentFile
                val abcFile = File(filename)
                val uriForFile = FileProvider.getUriForFile(
                    this,
                    application.packageName + ".provider",
                    abcFile
                )
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.setDataAndType(uriForFile, "text/vnd.abc")
                emailIntent.putExtra(Intent.EXTRA_EMAIL, rcpt)
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, resString(R.string.mail_subject))
                emailIntent.putExtra(Intent.EXTRA_TEXT, resString(R.string.mail_body))
                emailIntent.putExtra(Intent.EXTRA_STREAM, uriForFile)
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                startActivity(Intent.createChooser(emailIntent, "Zap's SendMail"))
            }

            MENU_ITEM_SHARE -> {
                // Like Feedback, the stream attached is the saved file, while the text extra
                // carries the live editor text.
                val cached = File(getAbcDir(this).toString() + "/" + currentFile)
                val fileUri = FileProvider.getUriForFile(
                    this,
                    application.packageName + ".provider",
                    cached
                )
                val share = Intent(Intent.ACTION_SEND)
                share.setType("text/plain")
                share.putExtra(Intent.EXTRA_SUBJECT, resString(R.string.app_name) + ": " + currentFile)
                try {
                    val s = editor.text.toString()
                    val utf = Charset.forName("UTF-8")
                    val bytes: ByteArray = s.toByteArray(utf)
                    // The editor text goes in as text decoded from its UTF-8 bytes, and the saved
                    // file is attached as a stream.
                    share.putExtra(Intent.EXTRA_TEXT, String(bytes, utf))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                share.putExtra(Intent.EXTRA_STREAM, fileUri)
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                share.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                try {
                    startActivity(Intent.createChooser(share, getText(R.string.menu_title_share)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                }
                return true
            }

            MENU_ITEM_MANAGE -> {
                //Remove the previous dialog state but create a new dialog
                removeDialog(DIALOG_MANAGE)
                showDialog(DIALOG_MANAGE)
            }

            MENU_ITEM_BUNDLE_OUT -> zipAllAbc()
            MENU_ITEM_BUNDLE_IN -> unzipAllAbc()
            MENU_ITEM_IMPORT -> {
                //set up intent
                i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.setType("text/*")
                startActivityForResult(Intent.createChooser(i, "Choose a file"), PICK_FILE_RESULT_CODE)
            }

            // Demos always go to the server, since no stored file matches that command; the editor
            // text is saved under currentFile first.
            MENU_ITEM_DEMOS -> serverConversion(GET_DEMOS)
        }
        return false
    }

    private fun unzipAllAbc() {
        // The chosen zip comes back to onActivityResult under PICK_ZIP_RESULT_CODE.
        val intent: Intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType("application/zip")
        startActivityForResult(Intent.createChooser(intent, "Choose an abc ZIP bundle"), PICK_ZIP_RESULT_CODE)
    }

    //Get a bundle of all abc files to share
    private fun zipAllAbc() {
        // Bundles every name the file filter lists; the bundle's own name has no ".abc", so it is
        // never packed into a later bundle.
        loadFileList()
        val list: Array<out String?>
        if (mFileList.isNullOrEmpty()) {
            Toast.makeText(this, "No abc files to bundle", Toast.LENGTH_SHORT).show()
            return
        } else {
            list = mFileList!!
        }
        // Each bundle replaces the previous one at this fixed path in the abc directory.
        val cached = getAbcDir(this).toString() + "/ZapsAllAbcFile.zip"
        var dest: FileOutputStream? = null
        var origin: BufferedInputStream? = null
        try {
            dest = FileOutputStream(cached)
            val buff = BufferedOutputStream(dest)
            val out = ZipOutputStream(buff)
            val data = ByteArray(BUFFER)
            for (i in list.indices) {
                Log.v("Compress", "Adding: " + list[i])
                val fi = FileInputStream(getAbcDir(this).toString() + "/" + list[i])
                origin = BufferedInputStream(fi, BUFFER)
                val f2 = list[i]!!
                // The entry name is the part after the last '/', so "sub/Tune.abc" is stored as
                // "Tune.abc".
                val entry = ZipEntry(f2.substring(f2.lastIndexOf("/") + 1))
                out.putNextEntry(entry)
                var count: Int
                // Copies in chunks of up to BUFFER bytes; read returns -1 at end of file.
                while ((origin.read(data, 0, BUFFER).also { count = it }) != -1) {
                    out.write(data, 0, count)
                }
                origin.close()
            }
            // Closing the zip stream writes the zip directory and closes the file underneath; any
            // exception above ends the method with a toast, so nothing is shared.
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
            origin?.close()
            dest?.close()
            Toast.makeText(this, "Failed to create bundle", Toast.LENGTH_SHORT).show()
            return
        }
        val cachedFile = File(cached)
        val uri = FileProvider.getUriForFile(this, application.packageName + ".provider", cachedFile)
        val share = Intent(Intent.ACTION_SEND)
        share.setType("application/zip")
        share.putExtra(Intent.EXTRA_SUBJECT, "ZapsAllAbcFile.zip")
        share.putExtra(Intent.EXTRA_STREAM, uri)
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        share.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        try {
            startActivity(Intent.createChooser(share, getText(R.string.menu_title_share)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showWebDialog(url1: String, title: String?) {
        // Shows a web page in a dialog, with a spinning image layered above the WebView.
        val context: Context = this
        val waitImage = ImageView(context)
        waitImage.setImageResource(R.drawable.ic_popup_sync_1)
        // One full turn about the image's centre every 600 ms, repeated without end.
        val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        rotate.setDuration(600)
        rotate.setRepeatMode(Animation.RESTART)
        rotate.setRepeatCount(Animation.INFINITE)
        val l = FrameLayout(context)
        val wv = WebView(context)
        // The suffix adds device, encoded fingerprint and version; spaces in the page address
        // become "%20", so "a b" becomes "a%20b" before the suffix.
        val suffix = ("?device=" + Build.DEVICE + "&finger=" + enc(Build.FINGERPRINT)
                + "&version=" + version)
        val url = url1.replace(" ", "%20") + suffix
        wv.setWebViewClient(SpinnerWebViewClient(l, wv, url, context, this))
        wv.loadUrl(url)
        wv.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The spinner is added before the WebView so that it is child 0, the view
        // SpinnerWebViewClient removes.
        l.addView(waitImage)
        waitImage.startAnimation(rotate)
        l.addView(wv)
        val alert = AlertDialog.Builder(context)
        alert.setTitle(title)
        alert.setView(l)
        // Null texts and listeners give a dialog without buttons; it closes by back press or
        // outside touch.
        alert.setNeutralButton(null, null)
        alert.setPositiveButton(null, null)
        val dlg: AlertDialog? = alert.show()
        // From here on, LinkWebViewClient handles links: other URLs open outside and the dialog
        // is closed.
        wv.setWebViewClient(LinkWebViewClient(context, dlg, url, this))
    }

    internal fun resString(id: Int): String {
        return resources.getString(id)
    }

    private fun sliceAbc(src: String): MutableList<MutableMap<String, String>>? {
        //Split on X: and treat the text after it as reference number of the next tune
        var lbl: String
        var leading: String? = null
        var first = true
        val dst: MutableList<MutableMap<String, String>> = Stack()
        // dropLastWhile removes empty pieces at the end, such as the one left when the text ends
        // with "X:".
        val lines = src.split("X:".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (lines.size < 2) {
            return null
        }
        for (chunk in lines) { //Hit every sub element
            // The piece before the first "X:" is held in leading and not returned as a tune of its
            // own.
            if (first) {
                first = false
                leading = chunk
                continue  //Ignore stuff before first "X:"
            }
            // The first line of a piece is the reference; a piece with no newline is skipped.
            var split = chunk.split("\n".toRegex(), limit = 2).toTypedArray()
            if (split.size != 2) { //Bad formatting or missing "\n" at end - ignore
                continue
            }
            val label = split[0].trim { it <= ' ' }

            //Get Title T:
            split = ("\n" + split[1]).split("\nT:".toRegex(), limit = 2).toTypedArray()
            val t: String =
                if (split.size == 2) split[1].split("\n".toRegex(), limit = 2).toTypedArray()[0] else "Unknown"
            lbl = label + ": " + t.trim { it <= ' ' }
            val body =
                leading + "\nX:" + chunk //Text before the first X: goes with the first tune
            leading = null
            val m: MutableMap<String, String> = HashMap<String, String>()
            m.put("ref", label)
            m.put("title", lbl)
            m.put("body", body)
            dst.add(m)
        }
        return dst
    }

    private fun selectAbc(nextStep: Int) {
        // Asks which tune to act on before the next step runs, based on how many tunes sliceAbc
        // finds.
        val input = findViewById<View>(R.id.editor) as EditText
        val src = input.text.toString()
        val dst = sliceAbc(src)
        if (dst == null || dst.isEmpty()) {
            Toast.makeText(this, "Unable to find any abc references.\nPlease check your X: lines!", Toast.LENGTH_LONG).show()
            return
        } else if (dst.size == 1) {
            ref = null
            nextStep(nextStep)
            return
        }
        val adapter = SimpleAdapter(
            this,
            dst,  // Data for the adapter
            android.R.layout.select_dialog_singlechoice,
            arrayOf<String>("title"),  // return values from this key
            intArrayOf(android.R.id.text1)  //and from here
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select tune")
        builder.setAdapter(adapter) { dialog: DialogInterface?, which: Int ->
            //Use this as the result
            ref = dst[which]["ref"]
            nextStep(nextStep)
        }
        builder.setOnCancelListener {
            Toast.makeText(this, "Cancelled!", Toast.LENGTH_SHORT).show()
        }
        val dlg = builder.create()
        // After an earlier choice, the neutral button runs the next step again with that same ref.
        if (ref != null) {
            dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Same as last: " + ref, DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> nextStep(nextStep) })
        }
        dlg.setCanceledOnTouchOutside(true)
        dlg.show()
    }

    private fun nextStep(nextStep: Int) {
        // Runs the step selected by a button id; an unknown id does nothing.
        if (nextStep == R.id.verifyAbc) {
            verifyAbc()
        } else if (nextStep == R.id.showPdf) {
            serverConversion(GET_PDF)
        } else if (nextStep == R.id.playMidi) {
            serverConversion(GET_MIDI)
        }
    }

    private fun verifyAbc() {
        Toast.makeText(
            this,
            "Not yet implemented. Use the middle 'eye' button to get remote verification for now.",
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onResume() {
        super.onResume()
        // Restores currentFile from preferences before the checks below use it.
        loadPreferences()
        // The stored version starts empty, so the change log also opens on the first run.
        if (mPreferences.getString("version", "") != version) {
            showWebDialog("https://abc.example/android/abc/changelog", resString(R.string.menu_title_changes))
            val edit = mPreferences.edit()
            edit.putString("version", version)
            edit.apply()
        }
        // An empty editor with nothing loaded gets the stored file; an empty name, or a file that
        // fails to load, gives "Demo.abc" with the default tune marked unsaved.
        if (editor.text.toString().length != 0 || loaded) {
            //Ignore preferences - a file already loaded (after a suspend)..
        } else if (currentFile == "" || !loadAbc(currentFile)) {
            //No preference or preference that fails
            currentFile = "Demo.abc"
            val edit = mPreferences.edit()
            edit.putString("currentFile", currentFile)
            edit.apply()
            unsavedChanges = true
            editor.setText(R.string.default_tune)
            loaded = true
        }
        updateTitle()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        //Preferences changed - reload them
        loadPreferences()
    }

    private fun loadPreferences() {
        // Gives "" when the key is absent, which onResume takes as no stored file.
        currentFile = mPreferences.getString("currentFile", "")
    }

    /* This is to move the cursor near to where an error is detected. */
    @Suppress("UnusedPrivateMember")
    private fun moveCursorToError() {
        if (errorLine == -1 || errorCol == -1) {
            return  //Something wrong in the call
        }
        val input = findViewById<View>(R.id.editor) as EditText
        val src = input.text
        //Parse lines until errorLine found then add errorCol
        var offset = 0
        if (ref != null) { //Offset by X: reference
            val tmpDst = sliceAbc(src.toString())
            if (tmpDst!!.size < 2) {
                Toast.makeText(this, "Reference confusion. Giving up on $ref", Toast.LENGTH_LONG).show()
                return
            } else {
                var body: String? = null
                for (m in tmpDst) {
                    if (ref == m["ref"]) {
                        body = m["body"]
                        break
                    }
                    offset += m["body"]!!.length + 1 //Add including newline character
                }
                if (body == null) {
                    Toast.makeText(this, "Failed to find reference: $ref", Toast.LENGTH_LONG).show()
                    return
                }
                val lines = body.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var l = 0
                while (l < lines.size && l + 1 < errorLine) { //moving one for a header line
                    offset += lines[l].length + 1
                    l++
                }
            }
        } else {
            val lines = src.toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var line = 0
            while (line < lines.size && line < errorLine) {
                offset += lines[line].length + 1
                line++
            }
        }
        input.setSelection(offset + errorCol - 1)
    }

    private inner class SpinnerWebViewClient(
        private val l: FrameLayout,
        private val wv: WebView,
        private val url: String,
        private val context: Context,
        private val zapsAbc: ZapsAbc
    ) : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            l.removeViewAt(0) //views are waitimage, WebView
            view.visibility = View.VISIBLE
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Only the starting address loads inside the WebView; any other link is sent to an
            // outside activity and returning true stops the WebView from loading it.
            if (url == this.url) {
                return false
            }
            Toast.makeText(context, "Redirecting to $url", Toast.LENGTH_LONG).show()
            val act = Intent(Intent.ACTION_VIEW)
            act.setData(Uri.parse(url))
            act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            act.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            try {
                zapsAbc.startActivity(act)
            } catch (se: SecurityException) {
                Toast.makeText(
                    context,
                    "Seems like the program is broken ??.\n${se.message}",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    "Sorry. No program installed handling the URI:$url",
                    Toast.LENGTH_LONG
                ).show()
            }
            return true
        }

    }

    private inner class LinkWebViewClient(
        private val context: Context,
        private val dlg: AlertDialog?,
        private val url: String,
        private val zapsAbc: ZapsAbc
    ) : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url == this.url) {
                return false
            }
            Toast.makeText(context, "Redirecting to $url", Toast.LENGTH_LONG).show()
            val act = Intent(Intent.ACTION_VIEW)
            act.setData(Uri.parse(url))
            act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            act.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            view.loadUrl(url)
            try {
                zapsAbc.startActivity(act)
            } catch (se: SecurityException) {
                Toast.makeText(
                    context, "Seems like program is broken!.\n"
                            + (se.message?: "Empty Exception"), Toast.LENGTH_SHORT
                ).show()
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "Sorry. No program installed handling the URI:$url", Toast.LENGTH_LONG)
                    .show()
            }
            dlg?.cancel()
            return true
        }

    }

    private class LoadFileListComparator : Comparator<String?> {
        /**
         * Compares the parts before the last '.', then full names on a tie. For example "a-b.abc"
         * and "a.abc" have bases "a-b" and "a", so "a.abc" comes first, although a plain
         * comparison puts "a-b.abc" first because '-' sorts before '.'.
         */
        override fun compare(a: String?, b: String?): Int {
            val am = a!!.substring(0, a.lastIndexOf('.'))
            val bm = b!!.substring(0, b.lastIndexOf('.'))
            return if (am == bm) a.compareTo(b)
            else am.compareTo(bm)
        }

    }

    companion object {
        /**
         * Holds the last JSON object a conversion returned.
         */
        var lastJSONObject: JSONObject? = null

        /**
         * Text a new file starts with: one tune numbered 1 with title, composer, tempo, meter,
         * default length and key lines.
         */
        private const val TEMPLATE = """% This is a comment - first set song number to 1
X:1
% Now set Title and Composer
T: MyTitle
C: Zap's abc user
% Tempo - visual and playback speed
Q:1/4 = 120
% Meter, Length of default note and Key
M:C
L:1/4
K:C
% Enter the actual notes below here
"""
        private const val PATH = "se.selvalor.abc"
        /**
         * Dialog ids share values with the request codes below, but the two sets are only compared
         * in onCreateDialog and onActivityResult, so they never mix.
         */
        private const val DIALOG_LOAD_FILE = 1000
        private const val DIALOG_NEW_FILE = 1001
        private const val DIALOG_MANAGE = 1002
        private const val DIALOG_RENAME = 1003
        private const val PICK_FILE_RESULT_CODE = 1002
        private const val PICK_ZIP_RESULT_CODE = 1003

        //Preference strings
        private const val PREFS_UNIQUE = "Unique_ID"

        //Menu strings
        private const val MENU_ITEM_SAVE = Menu.FIRST
        /**
         * Menu ids run in sequence from Menu.FIRST; each one must be unique for
         * onOptionsItemSelected to tell the items apart.
         */
        private const val MENU_ITEM_LOAD = Menu.FIRST + 1
        private const val MENU_ITEM_ABOUT = Menu.FIRST + 2
        private const val MENU_ITEM_CHANGES = Menu.FIRST + 3
        private const val MENU_ITEM_HELP = Menu.FIRST + 4
        private const val MENU_ITEM_NEW = Menu.FIRST + 5
        private const val MENU_ITEM_DEMOS = Menu.FIRST + 6
        private const val MENU_ITEM_FEEDBACK = Menu.FIRST + 7
        private const val MENU_ITEM_SHARE = Menu.FIRST + 8
        private const val MENU_ITEM_IMPORT = Menu.FIRST + 9
        private const val MENU_ITEM_MANAGE = Menu.FIRST + 10
        private const val MENU_ITEM_BUNDLE_OUT = Menu.FIRST + 11
        private const val MENU_ITEM_BUNDLE_IN = Menu.FIRST + 12

        /**
         * Suffix added to new and renamed files and the text the file-list filter looks for.
         */
        private const val FTYPE = ".abc"

        /**
         * Chunk size for copying files into a zip bundle, in bytes.
         */
        private const val BUFFER = 100000

        /**
         * Default base address for conversion requests, used when the "server" preference is not
         * set; the script path is appended to it directly.
         */
        private const val server = "https://abc.example/android/abc/"
        /**
         * Chooses which variant list a shortcut button opens: long press versus short tap.
         */
        private const val KEY_LONG = 1
        private const val KEY_SHORT = 0
        /**
         * Sent as the "action" value of a request; GET_PDF and GET_MIDI also choose the extension
         * of the stored result.
         */
        const val GET_PDF = "pdf"
        const val GET_MIDI = "midi"
        const val GET_DEMOS = "demos"
        private val shortcutButtons = intArrayOf(
            R.id.c, R.id.d, R.id.e, R.id.f, R.id.g, R.id.a, R.id.b,
            R.id.num, R.id.misc
        )

        /**
         * Form-encodes UTF-8 text for a query string, for example "a b/c" gives "a+b%2Fc"; null
         * gives "".
         */
        private fun enc(txt: String?): String {
            return if (txt != null) {
                try {
                    URLEncoder.encode(txt, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    ""
                }
            } else {
                ""
            }
        }

        /**
         * Shared by every ServerTask: doInBackground fills these lists and onPostExecute reads
         * them. serverList holds maps from a server array reply, cacheList a reused stored file.
         */
        var serverList: MutableList<MutableMap<String, String>> = ArrayList<MutableMap<String, String>>()
        var cacheList: MutableList<MutableMap<String, String>> = ArrayList<MutableMap<String, String>>()
    }
}
