/*
 * Builds JavaNode, JavaMethod, JavaParameter and JavaClass objects on one JavaContext, with no
 * index file. It checks method lookup by a call's argument count, hashing of a parameter without a
 * type, and the parent of a class in the default package.
 */
package com.evretor.lang.java.index

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.JavaClass
import unnamed.JavaParameter

/** The rules of the index's node tree that completion and the index rest on. */
@RunWith(RobolectricTestRunner::class)
class JavaNodeTest {

	private val context = JavaContext()

	/**
	 * Each parameter gets a null name and the given type; every method made here is named area and
	 * returns double.
	 */
	private fun method(vararg types: JavaType) = JavaMethod(context).apply {
		name = "area"
		returnType = JavaPrimitive.getDouble()
		parameters = ArrayList(types.map { JavaParameter(context, null, it) })
	}

	@Test
	fun aMethodIsFoundByItsCallWithTheSameNumberOfArguments() {
		val node = JavaNode(context)
		node.addChild(method())
		node.addChild(method(JavaPrimitive.getInt(), JavaPrimitive.getInt()))
		assertEquals(0, (node.findChild("area()") as JavaMethod).parameters.size)
		assertEquals(2, (node.findChild("area(1, 2)") as JavaMethod).parameters.size)
	}

	@Test
	fun aParameterWithoutItsTypeYetCanBeHashed() {
		assertTrue(HashSet<JavaNode>().add(JavaParameter(context)))
	}

	@Test
	fun aClassOfTheDefaultPackageHasNoParent() {
		val clazz = JavaClass(context)
		clazz.qualifiedName = "Draft"
		assertNull(clazz.parentNode)
	}
}
