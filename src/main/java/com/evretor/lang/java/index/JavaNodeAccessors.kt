/*
 * Java-style accessors of the JavaNode family (getName(), setModifiers(x), ...) for the callers written
 * in that form; each one reads or writes the Kotlin property of the same name.
 */
package com.evretor.lang.java.index

import java.io.File
import unnamed.JavaClass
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
fun JavaNode.setDeprecated(value: Boolean) { isDeprecated = value }

fun FieldNode.getType(): JavaType? = type
fun FieldNode.setType(value: JavaType?) { type = value }
fun JavaParameter.setVarargs(value: Boolean) { isVarargs = value }

fun JavaMethod.getParameters(): ArrayList<JavaParameter> = parameters
fun JavaMethod.setParameters(value: ArrayList<JavaParameter>) { parameters = value }
fun JavaMethod.setReturnType(value: JavaType?) { returnType = value }
fun ConstructorNode.setParameters(value: ArrayList<JavaParameter>) { parameters = value }
fun Parameterizable.setTypeParameters(value: ArrayList<TypeParameter>) { typeParameters = value }

fun JavaClass.setSourceFile(value: File?) { sourceFile = value }
fun JavaClass.setQualifiedName(value: String) { qualifiedName = value }
val JavaClass.superClassName: String? get() = getSuperClassName()
val JavaClass.constructors: List<ConstructorNode> get() = getConstructors()
val JavaClass.declaredFields: List<FieldNode> get() = getDeclaredFields()
val JavaClass.declaredMethods: List<JavaMethod> get() = getDeclaredMethods()
val JavaClass.declaredNestedClasses: List<JavaClass> get() = getDeclaredNestedClasses()
val JavaClass.ownedMembers: Set<JavaNode> get() = getOwnedMembers()
val TypeParameter.bounds: List<JavaClass> get() = getBounds()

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
fun JavaClass.isClass(): Boolean = isClass
fun JavaClass.getFullName(): String = qualifiedName

fun FileIndex.setPackageName(name: Any) { packageName = name.toString() }
fun FileIndex.getPackageName(): String? = packageName
fun FileIndex.getMainClass(): JavaClass? = firstClass
fun FileIndex.getClasses(): ArrayList<JavaClass> = classes

val JavaNode.childSet: Set<JavaNode> get() = getChildSet()
val WildcardType.isUpperBound: Boolean get() = isUpperBound()
val WildcardType.isLowerBound: Boolean get() = isLowerBound()
val WildcardType.bound: JavaClass get() = getBound()
val JavaClass.superClass: JavaClass? get() = getSuperClass()

val FileIndex.rootClass: JavaClass? get() = firstClass
fun FileIndex.indexOf(node: JavaNode): Int = getColumn(node)
