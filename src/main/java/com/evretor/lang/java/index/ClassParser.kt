/*
 * Reads compiled Java classes from .class files or jar archives with a bytecode visitor and writes
 * their declarations into an SQLite index. parseFile chooses the input kind, and parseStream runs
 * the reader, which calls visit once per class and then visitField and visitMethod for its
 * members, each attaching nodes to currentClass. Types come from generic signatures via
 * SignatureParser when present, otherwise from descriptors via parseType and parseParameters.
 * Classes are buffered and written in one transaction after each stream. visit must run before any
 * member callback, since those use currentClass.
 */
package com.evretor.lang.java.index

import android.database.sqlite.SQLiteDatabase
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.regex.Pattern
import java.util.zip.ZipInputStream
import unnamed.AnnotationVisitor
import unnamed.ArrayType
import unnamed.ClassReader
import unnamed.ClassReference
import unnamed.ClassVisitor
import unnamed.ConstructorNode
import unnamed.FieldNode
import unnamed.FieldVisitor
import unnamed.IndexStore
import unnamed.JavaClass
import unnamed.MethodVisitor
import unnamed.ParameterVariable
import unnamed.SignatureParser
import org.objectweb.asm.Opcodes

// the bytecode visitor API version 9 (nest members and records need at least 7)
class ClassParser(private val db: SQLiteDatabase) : ClassVisitor(Opcodes.ASM9) {

    /**
     * Only main turns this on; it makes visit print each class name as it is added.
     */
    private var verbose = false

    /**
     * One context shared by every type, class and member node this parser creates.
     */
    private val context = JavaContext()
    private var currentFile: File? = null
    // Classes not yet added to the database
    private val classes = ArrayList<JavaClass>()
    /**
     * Assigned in visit; member and annotation callbacks before that would throw because it is
     * uninitialized.
     */
    private lateinit var currentClass: JavaClass

    @Throws(IOException::class)
    fun parseFile(file: File) {
        // Each class gets this as its source file, so entries of a jar all point at the jar
        // itself.
        currentFile = file

        if (file.name.endsWith(".class")) {
            FileInputStream(file).use { parseStream(it) }
        } else if (file.name.endsWith(".jar")) {
            val zipInput = ZipInputStream(BufferedInputStream(FileInputStream(file)))

            try {
                var entry = zipInput.nextEntry
                while (entry != null) {
                    if (entry.name.endsWith(".class")) {
                        // Until nextEntry is called, the zip stream yields only the current
                        // entry's bytes, so the reader sees exactly one class; non-class entries
                        // are skipped.
                        parseStream(zipInput)
                    }
                    entry = zipInput.nextEntry
                }
            } finally {
                // A failure while closing is ignored so it cannot replace an exception thrown by
                // the loop.
                try {
                    zipInput.close()
                } catch (e: IOException) {
                }

            }
        } else {
            // The suffix check is case-sensitive, so a name ending in ".JAR" lands here.
            throw IllegalArgumentException("Only jar and class files can be parsed")
        }
    }

    @Throws(IOException::class)
    private fun parseStream(stream: InputStream) {
        // accept drives the visitor callbacks synchronously, so when it returns the parsed class
        // sits in classes.
        ClassReader(stream).accept(this, 0)

        // Write the class definitions to the database
        db.beginTransaction()
        // If addClass throws, endTransaction runs without success being set and the writes are
        // rolled back.
        try {
            for (clas in classes) {
                IndexStore.addClass(clas, false, db)
            }
            // Clearing here keeps classes already written from being added again by the next
            // stream.
            classes.clear()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Turns a field descriptor into a type, recursing once per array bracket: "[[I" becomes an
     * array of an array of int.
     */
    private fun parseType(type: String): JavaType {
        if (type.length == 1) {
            when (type[0]) {
                'V' -> return JavaPrimitive.void
                'Z' -> return JavaPrimitive.boolean
                'C' -> return JavaPrimitive.char
                'B' -> return JavaPrimitive.byte
                'S' -> return JavaPrimitive.short
                'I' -> return JavaPrimitive.int
                'F' -> return JavaPrimitive.float
                'J' -> return JavaPrimitive.long
                'D' -> return JavaPrimitive.double
                else -> throw IllegalArgumentException("Unknown type $type")
            }
        } else if (type.startsWith("[")) {
            val subtype = parseType(type.substring(1))
            return ArrayType(context, subtype)
        } else if (type.startsWith("L")) {
            // The greedy group runs to the last ';', so this expects the string to hold a single
            // class descriptor.
            val matcher = Pattern.compile("L(.*);").matcher(type)
            matcher.find()
            var className = matcher.group(1)
            // Slashes and dollar signs both become dots, so "java/util/Map$Entry" yields
            // "java.util.Map.Entry".
            className = className.replace("/|\\$".toRegex(), ".")
            return ClassReference(context, className)
        } else {
            throw IllegalArgumentException("Unknown type $type")
        }
    }

    override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<String>) {
        currentClass = JavaClass(context)
        currentClass.setSourceFile(currentFile)
        currentClass.setModifiers(access)

        var className = name.replace('/', '.').replace('$', '.')
        // For example "Foo" becomes "default.Foo".
        if (!className.contains(".")) {
            // Classes without a package are put under "default"
            className = "default." + name
        }
        currentClass.setQualifiedName(className)

        if (verbose) println("Adding $className")

        // Keeps only the text after the last dot: "java.util.Map.Entry" gives the simple name
        // "Entry".
        if (className.lastIndexOf('.') != -1) {
            className = className.substring(className.lastIndexOf('.') + 1)
        }
        currentClass.setName(className)

        // A generic signature also carries the superclass and interfaces, so the raw names are
        // used only without one.
        if (signature != null) {
            SignatureParser.parseClassSignature(signature, currentClass)
        } else {
            if (superName != null) {
                currentClass.setSuperClass(ClassReference(context, superName.replace('/', '.').replace('$', '.')))
            }
            for (intf in interfaces) {
                currentClass.addInterface(ClassReference(context, intf.replace('/', '.').replace('$', '.')))
            }
        }
        // Buffered here and written to the database by parseStream once the stream is done.
        classes.add(currentClass)
    }

    override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? {
        val type = parseType(descriptor)
        // Only the Deprecated annotation is recorded; returning null means the annotation's values
        // are not visited.
        if ((type as JavaClass).name == "Deprecated") {
            currentClass.setDeprecated(true)
        }
       return null
    }

    /**
     * Nesting information is ignored; the name itself already has '$' turned into '.'.
     */
    override fun visitInnerClass(name: String, outerName: String?, innerName: String?, access: Int) {}
    override fun visitField(access: Int, name: String, desc: String, signature: String?, value: Any?): FieldVisitor? {
        val field = FieldNode(context)
        field.setName(name)
        field.setModifiers(access)
        if (signature != null) {
            SignatureParser.parseFieldSignature(signature, field)
        } else {
            field.setType(parseType(desc))
        }
        currentClass.addField(field)

        // The returned visitor reacts only to annotations, marking this field deprecated when it
        // sees Deprecated.
        return object : FieldVisitor(Opcodes.ASM9) {
            override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? {
                val type = parseType(descriptor)
                if ((type as JavaClass).name == "Deprecated") {
                    field.setDeprecated(true)
                }
               return null
            }
        }
    }

    override fun visitSource(source: String, debug: String?) {}
    /**
     * "<init>" goes to the constructor path; any other name starting with '<' is skipped.
     */
    override fun visitMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
        if (name == "<init>") {
            return newConstructorVisitor(access, name, desc, signature, exceptions)
        } else if (name.startsWith("<")) {
            // Static initializer
            return null
        } else {
            val method = JavaMethod(context)
            method.setName(name)
            method.setModifiers(access)
            if (signature != null) {
                SignatureParser.parseMethodSignature(signature, method)
            } else {
                method.setParameters(parseParameters(desc))
                // The return type follows the closing parenthesis: "(ILjava/lang/String;)[J" gives
                // "[J".
                val returnType = desc.substring(desc.indexOf(')') + 1)
                method.setReturnType(parseType(returnType))
            }
            currentClass.addMethod(method)

            return object : MethodVisitor(Opcodes.ASM9) {
                override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? {
                    val type = parseType(descriptor)
                    if ((type as JavaClass).name == "Deprecated") {
                        method.setDeprecated(true)
                    }
                   return null
                }
            }
        }
    }

    /**
     * Builds a constructor node on currentClass; name and exceptions are not read.
     */
    fun newConstructorVisitor(access: Int, name: String, desc: String,
                              signature: String?, exceptions: Array<out String?>?): MethodVisitor? {
        val constructor = ConstructorNode(context)
        constructor.setModifiers(access)
        if (signature != null) {
            SignatureParser.parseConstructorSignature(signature, constructor)
        } else {
            constructor.setParameters(parseParameters(desc))
        }
        currentClass.addConstructor(constructor)

        return object : MethodVisitor(Opcodes.ASM9) {
            override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? {
                val type = parseType(descriptor)
                if ((type as JavaClass).name == "Deprecated") {
                    constructor.setDeprecated(true)
                }
               return null
            }
        }
    }

    /**
     * Example: "(I[Ljava/lang/String;J)V" gives the text "I[Ljava/lang/String;J", which the
     * pattern splits into "I", "[Ljava/lang/String;" and "J"; the lazy ".*?" stops at the first
     * ';'.
     */
    private fun parseParameters(descriptor: String): ArrayList<ParameterVariable> {
        val params = descriptor.substring(descriptor.indexOf('(') + 1, descriptor.indexOf(')'))
        val paramMatcher = Pattern.compile("\\[*(L.*?;|\\w)").matcher(params)
        val parameters = ArrayList<ParameterVariable>()
        while (paramMatcher.find()) {
            val paramType = paramMatcher.group()
            val type = parseType(paramType)
            // Descriptors carry no parameter names, so each parameter gets a null name.
            parameters.add(ParameterVariable(context, null, type))
        }
        return parameters
    }

    companion object {
        // The last argument is the database path, the others are the files to parse
        @JvmStatic
        @Throws(IOException::class)
        fun main(args: Array<String>) {
            // With fewer than two arguments there is no file to parse, so the process exits with
            // status 1.
            if (args.size < 2) {
                System.err.println("Invalid length of args")
                System.exit(1)
            }
            val database = IndexStore.openDatabase(args[args.size - 1], 1 shl 29)
            val parser = ClassParser(database)
            parser.verbose = true
            // Every argument but the last is a file, parsed in order into the same database.
            for (index in 0 until args.size - 1)
                parser.parseFile(File(args[index]))

            // Closed only after all files are parsed; an exception from parseFile skips this.
            database.close()
        }
    }
}
