/*
 * Java-style accessors of the JavaNode family (getName(), setModifiers(x), ...) for the callers written
 * in that form; each one reads or writes the Kotlin property of the same name.
 */
package com.evretor.lang.java.index

import java.io.File
import unnamed.ClassNode2
import unnamed.ConstructorNode
import unnamed.FieldNode
import unnamed.FileIndex
import unnamed.JavaParameter

fun JavaNode.getName(): String = name
fun JavaNode.setName(value: String) { name = value }
fun JavaNode.getParentNode(): JavaNode? = parentNode
fun JavaNode.setParent(value: JavaNode?) { parentNode = value }
fun JavaNode.getQualifiedName(): String = qualifiedName
fun JavaNode.getContext(): JavaContext = context
fun JavaNode.setModifiers(value: Int) { modifiers = value }
fun JavaNode.setDescription(value: String?) { description = value }
fun JavaNode.setExpanded(value: Boolean) { isExpanded = value }
fun JavaNode.setDeprecated(value: Boolean) { isExpanded = value }

fun FieldNode.getType(): JavaType? = type
fun FieldNode.setType(value: JavaType?) { type = value }
fun JavaParameter.setVarargs(value: Boolean) { isVarargs = value }

fun JavaMethod.getParameters(): ArrayList<JavaParameter> = parameters
fun JavaMethod.setParameters(value: ArrayList<JavaParameter>) { parameters = value }
fun JavaMethod.setReturnType(value: JavaType?) { returnType = value }
fun ConstructorNode.setParameters(value: ArrayList<JavaParameter>) { parameters = value }
fun Parameterizable.setTypeParameters(value: ArrayList<TypeParameter>) { typeParameters = value }

fun ClassNode2.setSourceFile(value: File?) { sourceFile = value }
fun ClassNode2.setQualifiedName(value: String) { qualifiedName = value }
val ClassNode2.superClassName: String? get() = getSuperClassName()
val ClassNode2.constructors: List<ConstructorNode> get() = getConstructors()
val ClassNode2.declaredFields: List<FieldNode> get() = getDeclaredFields()
val ClassNode2.declaredMethods: List<JavaMethod> get() = getDeclaredMethods()
val ClassNode2.declaredNestedClasses: List<ClassNode2> get() = getDeclaredNestedClasses()
val ClassNode2.ownedMembers: Set<JavaNode> get() = getOwnedMembers()
val TypeParameter.bounds: List<ClassNode2> get() = getBounds()

val JavaPrimitive.Companion.void: JavaPrimitive get() = getVoid()
val JavaPrimitive.Companion.boolean: JavaPrimitive get() = getBoolean()
val JavaPrimitive.Companion.char: JavaPrimitive get() = getChar()
val JavaPrimitive.Companion.byte: JavaPrimitive get() = getByte()
val JavaPrimitive.Companion.short: JavaPrimitive get() = getShort()
val JavaPrimitive.Companion.int: JavaPrimitive get() = getInt()
val JavaPrimitive.Companion.float: JavaPrimitive get() = getFloat()
val JavaPrimitive.Companion.long: JavaPrimitive get() = getLong()
val JavaPrimitive.Companion.double: JavaPrimitive get() = getDouble()
fun JavaPrimitive.Companion.isPrimitive(name: String): Boolean = isPrimitiveName(name)
fun ClassNode2.isClass(): Boolean = isClass
fun ClassNode2.getFullName(): String = qualifiedName

fun FileIndex.setPackageName(name: Any) { packageName = name.toString() }
fun FileIndex.getPackageName(): String? = packageName
fun FileIndex.getMainClass(): ClassNode2? = firstClass
fun FileIndex.getClasses(): ArrayList<ClassNode2> = classes

val JavaNode.childSet: Set<JavaNode> get() = getChildSet()
val WildcardType.isUpperBound: Boolean get() = isUpperBound()
val WildcardType.isLowerBound: Boolean get() = isLowerBound()
val WildcardType.bound: ClassNode2 get() = getBound()
val ClassNode2.superClass: ClassNode2? get() = getSuperClass()

val FileIndex.rootClass: ClassNode2? get() = firstClass
fun FileIndex.indexOf(node: JavaNode): Int = getColumn(node)
