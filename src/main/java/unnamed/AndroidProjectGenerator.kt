/*
 * Scaffolds an Android project and adds Activity or Service classes to an existing one.
 * generateProject copies a template tree, then writes the manifest, resource XML, a main Activity
 * and its layout, all indented from editor settings read through SettingsService.
 * addActivityToManifest and addServiceToManifest each write a Java stub, then search upward from
 * it for AndroidManifest.xml. They parse that manifest with DOM, append a component element under
 * the first application element and write the whole manifest back. Each template is a raw string
 * passed through trimMargin: lines that start with a margin bar lose it, while lines that start
 * with an interpolated indent keep that indent.
 */
package unnamed

import android.text.TextUtils
import com.evretor.app.core.AppContext
import com.evretor.filemanager.FileManager
import java.io.ByteArrayOutputStream
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

object AndroidProjectGenerator {
    /**
     * Namespace URI given to each android:-prefixed attribute created in the manifest edits, so
     * new attributes share the namespace of the existing android: attributes.
     */
    private var androidNamespace = "http://schemas.android.com/apk/res/android"
    /**
     * Template root under the app's data path, computed once when the object is first used;
     * generateProject copies its android/project subtree.
     */
    private val templatesDir = AppContext.dataPath + "/templates"

    fun generateProject(
        appContext: AppContext,
        appName: String,
        pakage: String,
        mainActivityName: String,
        mainLayoutName: String,
        targetSdk: String,
        minSdk: String,
        output: File
    ): Boolean {
        // The template supplies every file not written below; when the copy fails, nothing else is
        // written and the caller gets false.
        val copied = FileManager.copy(File(templatesDir, "android/project"), output)
        if (!copied) return false

        val settings = appContext.getService(SettingsService::class.java)
        val builder = StringBuilder()
        // Builds one indentation unit of spaces from the XML indentation setting; a value of 4
        // gives four spaces. The !! and the cast throw if the setting is absent or not an Int.
        // Deeper lines pass this unit to SourceTextUtils.repeatText with their nesting level.
        for (i in 0 until settings.getSetting("Editor.Html/Xml.Indentation")!! as Int) builder.append(' ')

        // The activity is named as package plus class, so com.example.app with MainActivity gives
        // com.example.app.MainActivity, which matches the source path built below. app_name and
        // AppTheme are defined by the next two files, while ic_launcher must come from the copied
        // template.
        FileUtils.writeText(
            """
|<?xml version="1.0" encoding="utf-8"?>
|<manifest xmlns:android="http://schemas.android.com/apk/res/android"
${builder}package="$pakage"
${builder}android:versionCode="1"
${builder}android:versionName="1.0" >
$builder
${builder}<uses-sdk android:minSdkVersion="$minSdk" android:targetSdkVersion="$targetSdk" />
${builder}<application
${SourceTextUtils.repeatText(builder, 2)}android:label="@string/app_name"
${SourceTextUtils.repeatText(builder, 2)}android:icon="@drawable/ic_launcher"
${SourceTextUtils.repeatText(builder, 2)}android:theme="@style/AppTheme" >
${SourceTextUtils.repeatText(builder, 2)}<activity android:name="$pakage.$mainActivityName"
${SourceTextUtils.repeatText(builder, 3)}android:label="@string/app_name" >
${SourceTextUtils.repeatText(builder, 3)}<intent-filter>
${SourceTextUtils.repeatText(builder, 4)}<action android:name="android.intent.action.MAIN" />
${SourceTextUtils.repeatText(builder, 4)}<category android:name="android.intent.category.LAUNCHER" />
${SourceTextUtils.repeatText(builder, 3)}</intent-filter>
${SourceTextUtils.repeatText(builder, 2)}</activity>
${builder}</application>
|</manifest>
        """.trimMargin() + "\n", File(output, "AndroidManifest.xml")
        )
        // Defines app_name for the manifest labels; appName is XML-escaped, so "Tom & Jerry" stays
        // well-formed.
        FileUtils.writeText(
            """
|<?xml version="1.0" encoding="utf-8"?>
|<resources>
|<string name="app_name">${TextUtils.htmlEncode(appName)}</string>
|</resources>
        """.trimMargin() + "\n", File(output, "res/values/strings.xml")
        )
        // Defines the AppTheme style that the manifest's application element refers to.
        FileUtils.writeText(
            """
|<resources>
$builder
${builder}<!-- Base application theme. -->
${builder}<style name="AppTheme" parent="@android:style/Theme.Holo">
${SourceTextUtils.repeatText(builder, 2)}
${builder}</style>
${builder}
|</resources>
        """.trimMargin() + "\n", File(output, "res/values/styles.xml")
        )
        // Dots in the package become directories: com.example.app and MainActivity give
        // src/com/example/app/MainActivity.java.
        val mainClassFile =
            File(output, "src/" + pakage.replace(".", "/") + "/" + mainActivityName + ".java")
        // Creates the package directories, which the write needs when the copied template lacks
        // them.
        mainClassFile.parentFile.mkdirs()
        // The generated onCreate loads R.layout.<mainLayoutName>, so the layout written next has
        // to use the same name.
        writeMainActivity(appContext, pakage, mainActivityName, mainLayoutName, mainClassFile)
        writeLayoutFile(appContext, File(output, "res/layout/$mainLayoutName.xml"))
        return true
    }

    /**
     * Indentation here comes from the Java editor settings, not the XML ones used for the resource
     * files.
     */
    private fun writeMainActivity(
        appContext: AppContext, pakage: String,
        mainActivityName: String, mainLayoutName: String, output: File
    ) {
        val settings = appContext.getService(SettingsService::class.java)
        val indentationType = settings.getSetting("Editor.Java.Indentation type")!! as String
        // Any indentation type other than "Spaces" yields tabs; with type "Tabs" and a count of 1,
        // each level is one tab.
        val s = if (indentationType == "Spaces") ' ' else '\t'
        val builder = StringBuilder()
        for (i in 0 until settings.getSetting("Editor.Java.Indentation")!! as Int) {
            builder.append(s)
        }

        FileUtils.writeText(
            """
|package $pakage;
|
|import android.app.Activity;
|import android.os.Bundle;
|
|public class $mainActivityName extends Activity {
$builder
${builder}@Override
${builder}protected void onCreate(Bundle savedInstanceState) {
${SourceTextUtils.repeatText(builder, 2)}super.onCreate(savedInstanceState);
${SourceTextUtils.repeatText(builder, 2)}setContentView(R.layout.$mainLayoutName);
$builder}
|
|}
        """.trimMargin() + "\n", output
        )
    }

    /**
     * Writes a minimal Activity source to output before touching the manifest, so the source stays
     * even when no manifest is found or the edit throws. Those cases end silently, with exceptions
     * only printed. label is used only in the manifest entry.
     */
    fun addActivityToManifest(
        appContext: AppContext,
        pkg: String,
        name: String,
        label: String,
        output: File
    ) {
        val settings = appContext.getService(SettingsService::class.java)
        val indentationType = settings.getSetting("Editor.Java.Indentation type")!! as String
        val s = if (indentationType == "Spaces") ' ' else '\t'
        val builder = StringBuilder()
        for (i in 0 until settings.getSetting("Editor.Java.Indentation")!! as Int) {
            builder.append(s)
        }

        FileUtils.writeText(
            """
|package $pkg;
|
|import android.app.Activity;
|import android.os.Bundle;
|
|public class $name extends Activity {
$builder
${builder}@Override
${builder}protected void onCreate(Bundle savedInstanceState) {
$builder${builder}super.onCreate(savedInstanceState);
${builder}}
|
|}
        """.trimMargin() + "\n", output
        )

        // Read before the search, although only the manifest rewrite uses it.
        val k = settings.getSetting("Editor.Html/Xml.Indentation")!! as Int
        // Walk up from the output file to the directory that holds AndroidManifest.xml
        var file: File? = output.parentFile
        while (file != null && !File(file, "AndroidManifest.xml").exists()) {
            file = file.parentFile
        }
        // No ancestor of output holds AndroidManifest.xml, so the stub stays on disk and no
        // manifest is changed.
        if (file == null) return
        file = File(file, "AndroidManifest.xml")
        try {
            val docBuilderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = docBuilderFactory.newDocumentBuilder()
            val doc = docBuilder.parse(file)
            val activityElement = doc.createElement("activity")
            // The name is fully qualified, for example com.example.app.SecondActivity, because pkg
            // and name are joined here.
            activityElement.setAttributeNS(androidNamespace, "android:name", "$pkg.$name")
            activityElement.setAttributeNS(androidNamespace, "android:label", label)
            // Appends to the first application element in document order. If there is none,
            // item(0) returns null and the resulting exception is caught below, like a parse
            // failure.
            doc.getElementsByTagName("application").item(0).appendChild(activityElement)

            val source = DOMSource(doc)

            val transFactory = TransformerFactory.newInstance()
            val transformer = transFactory.newTransformer()
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")
            // Indents the rewritten manifest at twice the XML indentation setting, so a setting of
            // 4 gives an indent-amount of 8.
            transformer.setOutputProperty(
                "{http://xml.apache.org/xslt}indent-amount",
                (k * 2).toString()
            )

            // Serializes the entire modified DOM first, so the old manifest is removed and
            // replaced only once that succeeded; the file becomes the original manifest plus the
            // new element, reformatted.
            val result = ByteArrayOutputStream()
            transformer.transform(source, StreamResult(result))
            file.delete()
            file.writeBytes(result.toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Follows the same flow as addActivityToManifest, but for a Service. The stub returns
     * START_STICKY from onStartCommand and null from onBind, and the appended service element
     * carries only android:name. Unlike the activity path, the manifest is overwritten in place
     * without being deleted first.
     */
    fun addServiceToManifest(appContext: AppContext, pkg: String, name: String, output: File) {
        val settings = appContext.getService(SettingsService::class.java)
        val indentationType = settings.getSetting("Editor.Java.Indentation type")!! as String
        val s = if (indentationType == "Spaces") ' ' else '\t'
        val builder = StringBuilder()
        for (i in 0 until settings.getSetting("Editor.Java.Indentation")!! as Int) {
            builder.append(s)
        }

        FileUtils.writeText(
            """
|package $pkg;
|
|import android.app.Service;
|import android.content.Intent;
|import android.os.IBinder;
|
|public class $name extends Service {
|
${builder}@Override
${builder}public void onCreate() {
${SourceTextUtils.repeatText(builder, 2)}
${builder}}
$builder
${builder}@Override
${builder}public int onStartCommand(Intent intent, int flags, int startId) {
${SourceTextUtils.repeatText(builder, 2)}return START_STICKY;
${builder}}
$builder
${builder}@Override
${builder}public IBinder onBind(Intent intent) {
${SourceTextUtils.repeatText(builder, 2)}return null;
${builder}}
$builder
$builder
${builder}@Override
${builder}public void onDestroy() {
${SourceTextUtils.repeatText(builder, 2)}
$builder}
$builder
|}
        """.trimMargin() + "\n", output
        )

        // Walk up from the output file to the directory that holds AndroidManifest.xml
        var parent: File? = output.parentFile
        while (parent != null && !File(parent, "AndroidManifest.xml").exists()) {
            parent = parent.parentFile
        }
        // With no manifest above output, only the Java stub is written.
        if (parent == null) {
            return
        }
        // Here the XML indentation is read only after a manifest has been found.
        val k = settings.getSetting("Editor.Html/Xml.Indentation")!! as Int
        val file = File(parent, "AndroidManifest.xml")
        try {
            val docBuilderFactory = DocumentBuilderFactory.newInstance()
            val docBuilder = docBuilderFactory.newDocumentBuilder()
            val doc = docBuilder.parse(file)
            val activityElement = doc.createElement("service")
            activityElement.setAttributeNS(androidNamespace, "android:name", "$pkg.$name")
            // As with activities, the element goes under the first application element and is
            // named pkg.name.
            doc.getElementsByTagName("application").item(0).appendChild(activityElement)

            val source = DOMSource(doc)
            val transFactory = TransformerFactory.newInstance()
            val transformer = transFactory.newTransformer()
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")
            transformer.setOutputProperty(
                "{http://xml.apache.org/xslt}indent-amount",
                (k * 2).toString()
            )
            val result = ByteArrayOutputStream()
            transformer.transform(source, StreamResult(result))
            // Overwrites the manifest with the re-indented document once it is serialized.
            file.writeBytes(result.toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes a vertical LinearLayout holding one TextView, indented with spaces from the XML
     * setting; generateProject uses it as the layout the main activity loads.
     */
    fun writeLayoutFile(appContext: AppContext, output: File) {
        val settings = appContext.getService(SettingsService::class.java)
        val builder = StringBuilder()
        for (i in 0 until settings.getSetting("Editor.Html/Xml.Indentation")!! as Int) builder.append(
            ' '
        )

        FileUtils.writeText(
            """
|<?xml version="1.0" encoding="utf-8"?>
|
|<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"
${builder}android:layout_width="match_parent"
${builder}android:layout_height="wrap_content"
${builder}android:orientation="vertical" >
$builder
${builder}<TextView
${SourceTextUtils.repeatText(builder, 2)}android:layout_width="wrap_content"
${SourceTextUtils.repeatText(builder, 2)}android:layout_height="wrap_content"
${SourceTextUtils.repeatText(builder, 2)}android:text="Hello, World!" />
$builder
|</LinearLayout>
        """.trimMargin() + "\n", output
        )
    }
}
