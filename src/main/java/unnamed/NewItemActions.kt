/*
 * Declares the "New" item actions as annotated methods on a plugin. Each method builds one
 * template dialog with the shared appContext, opens it and returns true, keeping no state of its
 * own between calls. The @UIAction values (label, path string, optional priority) and the
 * @Build identifier lists carry all the per-action metadata, so a new action needs both
 * annotations filled in like its neighbours. The two actions labelled "Project" differ only in their
 * path strings.
 */
package unnamed

import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.templates.android.NewAndroidActivityDialog
import com.evretor.templates.android.NewAndroidLayoutDialog
import com.evretor.templates.android.NewAndroidProjectDialog
import com.evretor.templates.android.NewAndroidServiceDialog
import com.evretor.templates.java.NewJavaProjectDialog
import com.evretor.templates.java.NewJavaTemplateDialog
import com.evretor.templates.web.NewCSSStyleDialog
import com.evretor.templates.web.NewJSScriptDialog
import com.evretor.templates.web.NewWebPageDialog
import com.evretor.templates.web.NewWebProjectDialog

class NewItemActions(appContext: AppContext) : BasePlugin(appContext) {

    @UIAction(
        label = "Project",
        path = "New::Java",
    )
    @Build("com.evretor.ide", "com.evretor.editor.java", "com.evretor.ide.java")
    fun NewJavaProject(): Boolean {
        NewJavaProjectDialog(appContext).open()
        return true
    }

    @UIAction(
        label = "Class",
        path = "New::Java"
    )
    @Build("com.evretor.ide", "com.evretor.editor.java", "com.evretor.ide.java")
    fun NewClass(): Boolean {
        // NewJavaTemplateDialog serves both class and interface creation; templateType is set
        // inside apply so it is in place before open() runs.
        NewJavaTemplateDialog(appContext).apply {
            setTemplateType(NewJavaTemplateDialog.classType)
        }.open()
        return true
    }

    @UIAction(
        label = "Interface",
        path = "New::Java"
    )
    @Build("com.evretor.ide", "com.evretor.editor.java", "com.evretor.ide.java")
    fun NewInterface(): Boolean {
        // Same dialog as NewClass, differing only in the interfaceType value set before open().
        NewJavaTemplateDialog(appContext).apply {
            setTemplateType(NewJavaTemplateDialog.interfaceType)
        }.open()
        return true
    }

    @UIAction(
        label = "Project",
        path = "New::Android"
    )
    @Build("com.evretor.ide", "com.evretor.ide.java")
    fun NewAndroidProject(): Boolean {
        NewAndroidProjectDialog(appContext).open()
        return true
    }

    /**
     * priority is 1 here and 2 on NewService, while NewAndroidProject and NewLayout leave it out
     * and take the annotation's default.
     */
    @UIAction(
        label = "Activity",
        priority = 1,
        path = "New::Android"
    )
    @Build("com.evretor.ide", "com.evretor.ide.java")
    fun NewActivity(): Boolean {
        NewAndroidActivityDialog(appContext).open()
        return true
    }

    @UIAction(
        label = "Service",
        priority = 2,
        path = "New::Android"
    )
    @Build("com.evretor.ide", "com.evretor.ide.java")
    fun NewService(): Boolean {
        NewAndroidServiceDialog(appContext).open()
        return true
    }

    @UIAction(
        label = "Layout",
        path = "New::Android"
    )
    @Build("com.evretor.ide", "com.evretor.ide.java")
    fun NewLayout(): Boolean {
        NewAndroidLayoutDialog(appContext).open()
        return true
    }

    /**
     * The web actions use the plain "New" path string rather than the "New::" form used by the
     * Java and Android actions.
     */
    @UIAction(
        label = "Web Page",
        priority = 2,
        path = "New"
    )
    @Build("com.evretor.ide", "com.evretor.ide.web", "com.evretor.editor.html")
    fun NewPage(): Boolean {
        NewWebPageDialog(appContext).open()
        return true
    }

    @UIAction(
        label = "CSS Style",
        priority = 3,
        path = "New"
    )
    @Build("com.evretor.ide", "com.evretor.ide.web")
    fun NewCSSStyle(): Boolean {
        NewCSSStyleDialog(appContext).open()
        return true
    }

    @UIAction(
        label = "JavaScript",
        priority = 4,
        path = "New"
    )
    @Build("com.evretor.ide", "com.evretor.ide.web")
    fun NewJSScript(): Boolean {
        NewJSScriptDialog(appContext).open()
        return true
    }

    @UIAction(
        label = "Web Project",
        priority = 1,
        path = "New"
    )
    @Build("com.evretor.ide", "com.evretor.ide.web")
    fun NewWebProject(): Boolean {
        NewWebProjectDialog(appContext).open()
        return true
    }
}
