/*
 * Builds a tree of settings by reflection over @Setting fields and methods, and keeps their values
 * in a preference store named "settings". loadFromClass or loadFromObject scans fields, then
 * methods, then a companion instance. Each match becomes a leaf that addByPath hangs under nodes
 * named by its dotted path, and nodes with equal names are merged. A node's dotted path is its
 * storage key and its findByPath address, and setValue calls the nearest listener above the
 * changed node.
 */
package com.evretor.settings

import android.content.Context
import java.lang.reflect.AnnotatedElement
import unnamed.AnnotationUtils
import unnamed.PreferenceStore
import unnamed.SettingBinder
import unnamed.SettingBinder.getCompanionInstance
import unnamed.SettingBinder.getCompanionInstanceOf
import unnamed.SettingBinder.getSetting
import unnamed.SettingBinder.getSettingName
import unnamed.SettingBinder.getValueType
import unnamed.SettingBinder.readElementValue
import unnamed.toSettingType

class SettingObject(private val context: Context) : Comparable<SettingObject> {

    /**
     * Each node opens its own PreferenceStore named "settings"; values are keyed by path, not by
     * node.
     */
    private val storage = PreferenceStore(context, "settings")
    /**
     * Stays null on a node built with the context-only constructor until assigned, such as a root;
     * path leaves out a null-named parent.
     */
    private var name: String? = null
    private var type: SettingType? = null
    /**
     * Read once at construction; setValue writes only to storage and leaves this unchanged.
     */
    private var value: Any? = null
    private var priority = 0
    private var possibleValues: Array<out Any>? = null
    /**
     * Only the nearest listener found above a changed node is called.
     */
    private var listener: OnSettingChangedListener? = null
    /**
     * 获取此设置的所有子设置
     */
    private val subSettings = ArrayList<SettingObject>()
    /**
     * 获取此设置的父设置
     */
    private var parent: SettingObject? = null

    constructor(context: Context, element: AnnotatedElement, o: Any?) : this(context) {
        val setting = element.getAnnotation(Setting::class.java)
        name = element.getSettingName()
        this.type = if (setting.type == SettingType.AUTO) toSettingType(element.getValueType()) else setting.type
        val possibleValues = element.getAnnotation(PossibleValues::class.java)
        priority = setting.priority
        value = element.readElementValue(o)
        val typeName = element.getValueType().name
        when (typeName) {
            "boolean" -> {
            }
            "int" -> possibleValues?.apply { setPossibleValues(intValues) }
            "double" -> possibleValues?.apply { setPossibleValues(doubleValues) }
            "float" -> possibleValues?.apply { setPossibleValues(floatValues) }
            "java.lang.String" -> possibleValues?.apply { this@SettingObject.possibleValues = stringValues }
            else -> throw IllegalArgumentException("Unknown type encountered $typeName")
        }
    }

    fun setListener(listener: OnSettingChangedListener?) {
        this.listener = listener
    }

    val settingName: String?
        get() = name

    /**
     * Example: root (null) > editor > font > size gives "editor.font.size"; a node whose own name
     * is null throws.
     */
    val path: String
        get() = if (parent != null && parent!!.name != null) "${parent!!.path}.$name" else name!!

    val settingType: SettingType?
        get() = type

    val settingValue: Any?
        get() = value

    fun loadValue(): Any? {
        return SettingBinder.loadSettingValue(context, this)
    }

    /**
     * The root, having no parent, cannot be set. The value is stored as toString() (null becomes
     * "null") and committed at once; the first listener found upward gets this node, not its own
     * owner.
     */
    fun setValue(o: Any?) {
        if (parent == null) {
            throw IllegalStateException("Can't set a new value without a parent")
        }
        storage.put(path, o.toString())
        storage.commit()
        var setting: SettingObject? = this
        while (setting != null) {
            if (setting.listener != null) {
                setting.listener!!.onSettingChanged(this)
                break
            }
            setting = setting.parent
        }
    }

    fun loadFromObject(o: Any) {
        val c = o.javaClass
        if (!AnnotationUtils.isAvailable(c)) {
            return
        }
        // fields gives public members including inherited ones, declaredFields all own ones;
        // distinct drops public own fields seen twice.
        for (element in (c.fields + c.declaredFields).distinct()) {
            if (!AnnotationUtils.isAvailable(element)) {
                continue
            }
            val setting = element.getAnnotation(Setting::class.java)
            if (setting != null) {
                addByPath(SettingObject(context, element, o), setting.path)
            }
        }
        for (method in (c.methods + c.declaredMethods).distinct()) {
            if (AnnotationUtils.isAvailable(method)) {
                val setting = method.getAnnotation(Setting::class.java)
                if (setting != null) {
                    addByPath(SettingObject(context, method, o), setting.path)
                }
            }
        }
        // A companion instance, if found, is loaded into the same tree recursively.
        val nested = o.getCompanionInstanceOf() ?: return
        loadFromObject(nested)
    }

    /**
     * Same scan with no receiver, so values are read with a null instance; the companion instance
     * is then loaded as an object.
     */
    fun loadFromClass(c: Class<*>) {
        if (!AnnotationUtils.isAvailable(c)) {
            return
        }
        for (element in (c.fields + c.declaredFields).distinct()) {
            if (!AnnotationUtils.isAvailable(element)) {
                continue
            }
            val setting = element.getAnnotation(Setting::class.java)
            if (setting != null) {
                addByPath(SettingObject(context, element, null), setting.path)
            }
        }
        for (method in (c.methods + c.declaredMethods).distinct()) {
            if (AnnotationUtils.isAvailable(method)) {
                val setting = method.getAnnotation(Setting::class.java)
                if (setting != null) {
                    addByPath(SettingObject(context, method, null), setting.path)
                }
            }
        }
        val o = c.getCompanionInstance() ?: return
        loadFromObject(o)
    }

    override fun compareTo(other: SettingObject): Int {
        return compareSettings(other)
    }

    // Positive priorities first (ascending), then zero, then negative ones;
    // equal priorities are ordered by name, ignoring case
    fun compareSettings(so: SettingObject): Int {
        // Example: priorities 3, -1, 0, 1, -5 sort as 1, 3, 0, -5, -1, so the negative group is
        // also ascending.
        return when {
            priority == so.priority -> String.CASE_INSENSITIVE_ORDER.compare(name, so.name)
            priority > 0 && so.priority > 0 -> if (priority < so.priority) -1 else 1
            priority < 0 && so.priority < 0 -> if (priority <= so.priority) -1 else 1
            priority == 0 -> if (so.priority <= 0) -1 else 1
            so.priority == 0 -> if (priority > 0) -1 else 1
            priority > so.priority -> -1
            priority < so.priority -> 1
            else -> 0
        }
    }

    fun addSubSettings(subSettings: List<SettingObject>) {
        for (setting in subSettings) {
            addSubSetting(setting)
        }
    }

    /**
     * Names are unique among children: for a name already present, only the newcomer's children
     * are merged in, recursively, and the newcomer is dropped, so the first-added node keeps its
     * value. Otherwise the newcomer is re-parented here and appended.
     */
    fun addSubSetting(setting: SettingObject) {
        for (ss in subSettings) {
            if (ss.name == setting.name) {
                ss.addSubSettings(setting.subSettings)
                return
            }
        }
        setting.parent = this
        for (ss in subSettings) {
            // 元素已经在集合中，不需要添加它
            if (ss.name == setting.name) {
                return
            }
        }
        subSettings.add(setting)
    }

    /**
     * Splits at the first dot and builds a fresh chain ending in subSetting, then merges it in by
     * name. Example: "editor.font" yields editor > font > leaf; with an existing "editor" child,
     * font and the leaf go under it.
     */
    fun addByPath(subSetting: SettingObject, path: String) {
        var name: String
        var newPath: String
        val i = path.indexOf('.')
        if (i != -1) {
            name = path.substring(0, i)
            newPath = path.substring(i + 1)
        } else {
            name = path.substring(0)
            newPath = ""
        }
        val so = SettingObject(context)
        so.name = name
        if (newPath.isNotEmpty()) {
            so.addByPath(subSetting, newPath)
        } else {
            so.addSubSetting(subSetting)
        }
        addSubSetting(so)
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    fun getSubSettings(): List<SettingObject> {
        return subSettings
    }

    /**
     * Resolves a dotted path from this node's children, taking the first name match per segment;
     * returns null as soon as a segment is missing.
     */
    fun findByPath(path: String): SettingObject? {
        var name: String
        var newPath: String
        val i = path.indexOf('.')
        if (i != -1) {
            name = path.substring(0, i)
            newPath = path.substring(i + 1)
        } else {
            name = path.substring(0)
            newPath = ""
        }
        for (so in subSettings) {
            if (so.name == name) {
                return if (newPath.isNotEmpty()) so.findByPath(newPath) else so
            }
        }
        return null
    }

    fun hasSubSettings(): Boolean {
        return subSettings.isNotEmpty()
    }

    /**
     * True only when the element's setting name equals this node's and its annotation path matches
     * this node's ancestors.
     */
    fun matchesElement(element: AnnotatedElement): Boolean {
        // 验证所需的注解是否存在
        val setting = element.getSetting()
                ?: return false
        val name = element.getSettingName()
        if (this.name != name) {
            return false
        }
        // 验证所有父级是否正确
        val dirs = setting.path.split("\\.".toRegex()).dropLastWhile(String::isEmpty).toTypedArray()
        var parent: SettingObject? = this.parent
        for (i in dirs.indices.reversed()) {
            val dir = dirs[i]
            if (parent != null && parent.name == dir) {
                parent = parent.parent
            } else {
                return false
            }
        }
        return true
    }

    /**
     * Each overload boxes the primitive array so getPossibleValues returns one array type for all
     * kinds.
     */
    fun setPossibleValues(possibleValues: IntArray) {
        this.possibleValues = possibleValues.toTypedArray()
    }

    fun setPossibleValues(possibleValues: DoubleArray) {
        this.possibleValues = possibleValues.toTypedArray()
    }

    fun setPossibleValues(possibleValues: FloatArray) {
        this.possibleValues = possibleValues.toTypedArray()
    }

    fun getPossibleValues(): Array<out Any>? {
        return possibleValues
    }

    fun getParent(): SettingObject? {
        return parent
    }

    /**
     * Receives the node whose value changed, not the node holding the listener.
     */
    interface OnSettingChangedListener {

        fun onSettingChanged(setting: SettingObject)
    }

    companion object
}
