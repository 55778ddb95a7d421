/*
 * Builds a FileIndex from Java source: the text is parsed into a compilation unit, then non-static
 * imports and the package name are recorded, and each top-level type is converted recursively
 * through convertMember into class, field, method and constructor nodes. Types of fields,
 * parameters, returns, bounds and supertypes go through typeToString and resolveTypeName. These
 * handle primitives, arrays, generics and wildcards, then try the imports, java.lang, a sibling
 * .java file and a declaration in the same source, before the context is asked for the node. The
 * current source, index and file live in fields, so one instance handles one file at a time.
 */
package com.evretor.lang.java.legacy.index

import com.evretor.lang.java.index.DatabaseIndex
import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaImport
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.JavaPrimitive
import com.evretor.lang.java.index.JavaType
import com.evretor.lang.java.index.TypeParameter
import japa.parser.ast.type.PrimitiveType
import unnamed.bounds
import unnamed.extendedTypes
import unnamed.implementedTypes
import unnamed.isLineComment
import unnamed.packageDeclaration
import com.evretor.lang.java.index.getClasses
import com.evretor.lang.java.index.getFullName
import com.evretor.lang.java.index.getMainClass
import com.evretor.lang.java.index.getPackageName
import com.evretor.lang.java.index.isClass
import com.evretor.lang.java.index.setPackageName
import com.evretor.lang.java.index.getQualifiedName
import com.evretor.lang.java.index.isPrimitive
import com.evretor.lang.java.index.setDescription
import com.evretor.lang.java.index.setDeprecated
import com.evretor.lang.java.index.setModifiers
import com.evretor.lang.java.index.setName
import com.evretor.lang.java.index.setParameters
import com.evretor.lang.java.index.setReturnType
import com.evretor.lang.java.index.setSourceFile
import com.evretor.lang.java.index.setType
import com.evretor.lang.java.index.setTypeParameters
import com.evretor.lang.java.index.setVarargs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.lang.reflect.Modifier
import java.util.ArrayList
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

import unnamed.AnnotationDeclaration
import unnamed.AnnotationMemberDeclaration
import unnamed.AstTypeParameter
import unnamed.BodyDeclaration
import unnamed.ClassOrInterfaceDeclaration
import unnamed.ClassOrInterfaceType
import unnamed.CompilationUnit
import unnamed.ConstructorDeclaration
import unnamed.EnumConstantDeclaration
import unnamed.EnumDeclaration
import unnamed.FieldDeclaration
import unnamed.FileIndex
import unnamed.FileUtils
import unnamed.ImportDeclaration
import unnamed.ImportResolver
import unnamed.IndexStore
import unnamed.IndexedClass
import unnamed.IndexedConstructor
import unnamed.IndexedField
import unnamed.JavaParameter
import unnamed.LazyClassNode
import unnamed.MethodDeclaration
import unnamed.Name
import unnamed.PackageDeclaration
import unnamed.Parameter
import unnamed.QualifiedName
import unnamed.ReferenceType
import unnamed.SourceTextUtils
import unnamed.Type
import unnamed.VoidType
import unnamed.AstWildcardType

/**
 * context is handed to every node created here and answers findType for resolved names; by default
 * a new one is made.
 */
class JavaParser(private val context: JavaContext = JavaContext()) {

    /**
     * Raw text of the file being parsed; resolveTypeName searches it with regexes and passes it to
     * ImportResolver, so parse must set it before any type is resolved.
     */
    private var source: String? = null
    /**
     * Index under construction; each convert method registers its node here with addNode, and
     * every parse call replaces it with a new one.
     */
    private var index: FileIndex? = null
    /**
     * Set only by parseFile and read by convertClass and by the sibling-file lookup in
     * resolveTypeName; null until parseFile has run.
     */
    private var file: File? = null

    /**
     * The whole file is read into memory before parsing, and the stream is closed in finally even
     * when reading or parsing throws.
     */
    fun parseFile(file: File): FileIndex {
        this.file = file
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(file)
            val out = ByteArrayOutputStream()
            FileUtils.copyStream(fis, out)
            // ByteArrayOutputStream.toString() decodes the bytes with the platform default
            // charset.
            val text = out.toString()
            return parse(text)
        } finally {
            fis?.close()
        }
    }

    /**
     * The parser's result is passed on as is; the next overload treats a null unit as a source
     * with no classes.
     */
    fun parse(text: String): FileIndex {
        val cu = ErrorTolerantParser.parseText(text)
        return parse(cu, text)
    }

    /**
     * Source and index are replaced first, so any index returned by an earlier call is left
     * untouched.
     */
    fun parse(unit: CompilationUnit?, text: String): FileIndex {
        source = text
        index = FileIndex(context, text)
        // a source the parser gave up on yields no classes
        val cu = unit ?: return index!!
        addImports(cu.imports)
        // The package must be set before types are converted, since the sibling-file lookup in
        // resolveTypeName prefixes names with it.
        setPackage(cu.packageDeclaration)
        for (type in cu.types ?: emptyList()) {
            // a type declaration always yields a single class node
            index!!.addClass(convertMember(type)[0] as IndexedClass)
        }
        return index!!
    }

    /**
     * A file with no package declaration gets the literal name "default", which then also prefixes
     * types found beside it on disk.
     */
    private fun setPackage(pkg: PackageDeclaration?) {
        if (pkg != null) {
            index!!.setPackageName(pkg.name)
        } else {
            index!!.setPackageName("default")
        }
    }

    /**
     * Static imports are skipped; an on-demand import keeps a trailing ".*", so import java.util.*
     * is stored as "java.util.*".
     */
    private fun addImports(imports: List<ImportDeclaration>?) {
        if (imports == null) {
            return
        }

        for (imp in imports) {
            if (imp.isStatic) {
                continue
            }

            var name = qualifiedName(imp.name)
            if (imp.isAsterisk) {
                name += ".*"
            }

            index!!.addImport(JavaImport(name))
        }
    }

    /**
     * Dispatches on the declaration kind: a field declaration yields one node per declared
     * variable, every other handled kind yields one node, and an unhandled kind is reported on
     * stderr and yields an empty list.
     */
    private fun convertMember(member: BodyDeclaration): List<JavaNode> {
        val nodes = ArrayList<JavaNode>()
        when (member) {
            is ClassOrInterfaceDeclaration -> nodes.add(convertClass(member))
            is AnnotationDeclaration -> nodes.add(convertAnnotationType(member))
            is AnnotationMemberDeclaration -> nodes.add(convertAnnotationMethod(member))
            is EnumDeclaration -> nodes.add(convertEnum(member))
            is EnumConstantDeclaration -> nodes.add(convertEnumConstant(member))
            is FieldDeclaration -> nodes.addAll(convertField(member))
            is ConstructorDeclaration -> nodes.add(convertConstructor(member))
            is MethodDeclaration -> nodes.add(convertMethod(member))
            else -> {
                System.err.println("Can't parse " + member.javaClass.simpleName)
                return emptyList()
            }
        }

        // Any comment that isn't a line comment is trimmed and copied to every node made here, so
        // both fields of int a, b; get the same description.
        val comment = member.comment
        if (comment != null && !comment.isLineComment) {
            nodes.forEach {
                    it.setDescription(comment.content.trim())
            }
        }

        // Only an annotation whose name prints exactly as Deprecated marks the nodes deprecated.
        val deprecated = (member.annotations ?: emptyList())
                .any { it.name.toString() == "Deprecated" }
        if (deprecated) {
            nodes.forEach {
                it.setDeprecated(true)
            }
        }

        return nodes
    }

    /**
     * The first extends entry becomes the superclass only when isClass holds; every later extends
     * entry and every implements entry becomes an interface. So class D extends E implements F
     * gives superclass E and interface F, while interface A extends B, C gives interfaces B and C.
     */
    private fun convertClass(cd: ClassOrInterfaceDeclaration): IndexedClass {
        val cls = IndexedClass(context)
        cls.setSourceFile(file)
        cls.setName(cd.name)
        cls.setModifiers(cd.modifiers)
        // japa keeps the interface flag apart from the modifiers
        if (cd.isInterface) cls.modifiers = cls.modifiers or Modifier.INTERFACE
        cls.setTypeParameters(convertTypeParameters(cd.typeParameters))

        val superClasses = cd.extendedTypes
        for (i in 0 until superClasses.size) {
            val astType = superClasses[i]
            if (i == 0 && cls.isClass()) {
                cls.setSuperClass(resolveClass(astType))
            } else {
                cls.addInterface(resolveClass(astType))
            }
        }

        for (astType in cd.implementedTypes) {
            cls.addInterface(resolveClass(astType))
        }

        // Members are converted recursively, so nested types, fields and methods are indexed
        // before the enclosing class is added below.
        for (member in cd.members ?: emptyList()) {
            cls.addChildren(convertMember(member))
        }

        index!!.addNode(cls, cd)
        return cls
    }

    /**
     * Each type parameter keeps its name and every bound resolved as a class, so <T extends
     * Comparable<T>> gives T with one bound; a null list gives an empty result.
     */
    private fun convertTypeParameters(list: List<AstTypeParameter>?): ArrayList<TypeParameter> {
        val result = ArrayList<TypeParameter>()
        for (param in list ?: emptyList()) {
            val parameter = TypeParameter(context)
            parameter.setName(param.name)
            for (bound in param.bounds) {
                parameter.addBound(resolveClass(bound))
            }
            result.add(parameter)
        }
        return result
    }

    /**
     * The declared type is resolved once and shared by all variables; private int x, y; gives two
     * fields with the same modifiers and type, both registered against the same declaration fd.
     */
    private fun convertField(fd: FieldDeclaration): Collection<IndexedField> {
        val fields = ArrayList<IndexedField>(2)

        val modifiers = fd.modifiers
        val type = resolveType(fd.type)

        for (variable in fd.variables) {
            val field = IndexedField(context)
            field.setName(variable.id.name)
            field.setModifiers(modifiers)
            field.setType(type)
            fields.add(field)

            index!!.addNode(field, fd)
        }

        return fields
    }

    /**
     * A constructor node gets modifiers, type parameters and parameters, but no return type.
     */
    private fun convertConstructor(cd: ConstructorDeclaration): IndexedConstructor {
        val method = IndexedConstructor(context)
        method.setModifiers(cd.modifiers)
        method.setTypeParameters(convertTypeParameters(cd.typeParameters))
        method.setParameters(convertParameters(cd.parameters))

        index!!.addNode(method, cd)
        return method
    }

    /**
     * Parameter types and the return type go through resolveType, so they are qualified against
     * this file's imports and package.
     */
    private fun convertMethod(md: MethodDeclaration): JavaMethod {
        val method = JavaMethod(context)
        method.setName(md.name)
        method.setModifiers(md.modifiers)
        method.setTypeParameters(convertTypeParameters(md.typeParameters))
        method.setParameters(convertParameters(md.parameters))

        val type = resolveType(md.type)
        method.setReturnType(type)

        index!!.addNode(method, md)

        return method
    }

    /**
     * Parameters keep declaration order, each with its name, resolved type and varargs flag; a
     * null list yields none.
     */
    private fun convertParameters(list: List<Parameter>?): ArrayList<JavaParameter> {
        val parameters = ArrayList<JavaParameter>()
        for (param in list ?: emptyList()) {
            val parameter = JavaParameter(context)
            parameter.setName(param.id.name)
            parameter.setType(resolveType(param.type))
            parameter.setVarargs(param.isVarArgs)
            parameters.add(parameter)
        }
        return parameters
    }

    /**
     * Annotation types get java.lang.annotation.Annotation as a lazily resolved superclass, and
     * their members become children through convertMember.
     */
    private fun convertAnnotationType(ad: AnnotationDeclaration): IndexedClass {
        val cls = IndexedClass(context)
        cls.setName(ad.name)
        cls.setModifiers(ad.modifiers)
        cls.setSuperClass(LazyClassNode(context, "java.lang.annotation.Annotation"))

        for (member in ad.members ?: emptyList()) {
            cls.addChildren(convertMember(member))
        }

        index!!.addNode(cls, ad)
        return cls
    }

    /**
     * An annotation element becomes a public method returning the element's declared type; no
     * parameters and no default value are recorded.
     */
    private fun convertAnnotationMethod(amd: AnnotationMemberDeclaration): JavaMethod {
        val method = JavaMethod(context)
        method.setName(amd.name)
        method.setReturnType(resolveType(amd.type))
        method.setModifiers(Modifier.PUBLIC)

        index!!.addNode(method, amd)
        return method
    }

    private fun convertEnum(ed: EnumDeclaration): IndexedClass {
        val cls = IndexedClass(context)
        cls.setSuperClass(LazyClassNode(context, "java.lang.Enum"))
        cls.setName(ed.name)
        cls.setModifiers(ed.modifiers)

        for (ecd in ed.entries ?: emptyList()) {
            cls.addChild(convertEnumConstant(ecd))
        }

        for (member in ed.members ?: emptyList()) {
            cls.addChildren(convertMember(member))
        }

        index!!.addNode(cls, ed)
        return cls
    }

    private fun convertEnumConstant(ecd: EnumConstantDeclaration): IndexedField {
        val field = IndexedField(context)
        field.setName(ecd.name)

        // The parent must be an EnumDeclaration or the cast throws; the constant's type is a lazy
        // node named by the enum's simple name, not its qualified name.
        val enumName = (ecd.parentNode as EnumDeclaration).name
        val type = LazyClassNode(context, enumName)
        field.setType(type)
        field.setModifiers(Modifier.PUBLIC or Modifier.STATIC)

        index!!.addNode(field, ecd)
        return field
    }

    /**
     * Builds the dotted name by recursing into the qualifier, so the name java.util.List yields
     * "java" + ".util" + ".List".
     */
    private fun qualifiedName(name: Name): String {
        var result = name.name
        if (name is QualifiedName) {
            val q = name
            result = qualifiedName(q.qualifier) + "." + result
        }

        return result
    }

    private fun resolveType(type: Type): JavaType {
        val name = typeToString(type)
        return context.findType(name)
    }

    /**
     * Used for supertypes and bounds; a ClassCastException is thrown if the context returns a type
     * node that isn't an IndexedClass.
     */
    private fun resolveClass(type: Type): IndexedClass {
        return resolveType(type) as IndexedClass
    }

    /**
     * Checks run in order and the first that applies wins, so an array of a generic such as
     * "List<String>[]" is handled as an array first.
     */
    private fun resolveTypeName(typeName: String): String {
        var typeName = typeName
        if (JavaPrimitive.isPrimitive(typeName)) {
            return typeName
        } else if (typeName.matches(".*?\\[.*?\\]".toRegex())) {
            val lastBracket = typeName.lastIndexOf('[')
            val type = typeName.substring(0, lastBracket)
            return resolveTypeName(type) + "[]"
        } else if (typeName.matches(".+<.+>".toRegex())) {
            val firstLt = typeName.indexOf('<')
            val type = typeName.substring(0, firstLt)
            val genericList = typeName.substring(typeName.indexOf('<') + 1, typeName.lastIndexOf('>')).trim { it <= ' ' }
            val builder = StringBuilder()
            builder.append(resolveTypeName(type))
            builder.append('<')
            if (!genericList.isEmpty()) {
                for (generic in SourceTextUtils.splitIgnoring(genericList, " *, *", "<>")) {
                    builder.append(resolveTypeName(generic)).append(", ")
                }
                // Removes the ", " left after the last argument.
                builder.delete(builder.length - 2, builder.length)
            }

            return builder.append('>')
                    .toString()
        } else if (typeName.matches("\\?( +.+)?".toRegex())) {
            val matcher = Pattern.compile("\\? +(extends|super) +(.+)").matcher(typeName)
            if (matcher.find()) {
                val kind = matcher.group(1)
                val type = matcher.group(2)
                typeName = "? $kind " + resolveTypeName(type)
            } else {
                typeName = "?"
            }

            return typeName
        }

        // A plain or dotted name is tried against the imports of the source first.
        val newTypeName = ImportResolver.resolveImport(context, source!!, typeName)
        if (newTypeName != null) {
            return newTypeName
        }

        // java.lang is tried only when the database already holds a node of that name.
        if (DatabaseIndex.getInstance().containsNode("java.lang.$typeName")) {
            return "java.lang.$typeName"
        }

        // A file of that name in the same directory is taken to be in this file's package, e.g.
        // Helper beside a file in package p gives "p.Helper".
        if (file != null) {
            if (File(file!!.parent, "$typeName.java").exists()) {
                return index!!.getPackageName() + '.' + typeName
            }
        }

        // type declared inside this source file
        if (Pattern.compile("(class|interface) +$typeName")
                .matcher(source!!)
                .find()) {
            // The name is prefixed by the main class's full name or, lacking one, by the package
            // and class name read from the text, so Inner in class Outer of package p gives
            // "p.Outer.Inner".
            if (index!!.getMainClass() != null) {
                typeName = index!!.getMainClass()!!.getFullName() + '.' + typeName
            } else {
                typeName = SourceTextUtils.getPackageName(source!!) + '.' + SourceTextUtils.getClassName(source!!) + '.' + typeName
            }
        }

        // When no lookup matched, the name comes back unchanged.
        return typeName
    }

    /**
     * Class, interface and wildcard types are resolved from their printed form, primitives map to
     * their keywords, and a ReferenceType is turned into its element type plus "[]" when it has an
     * array count.
     */
    private fun typeToString(type: Type): String {
        if (type is ClassOrInterfaceType || type is AstWildcardType) {
            return resolveTypeName(type.toString())
        } else if (type is PrimitiveType) {
            return when (type.type!!) {
                PrimitiveType.Primitive.Byte -> "byte"
                PrimitiveType.Primitive.Short -> "short"
                PrimitiveType.Primitive.Int -> "int"
                PrimitiveType.Primitive.Long -> "long"
                PrimitiveType.Primitive.Float -> "float"
                PrimitiveType.Primitive.Double -> "double"
                PrimitiveType.Primitive.Boolean -> "boolean"
                PrimitiveType.Primitive.Char -> "char"
            }
        } else if (type is VoidType) {
            return "void"
        } else if (type is ReferenceType) {
            val name = typeToString(type.type)
            if (type.arrayCount != 0) {
                return "$name[]"
            }
            return name
        }

        // Any other kind of type falls back to its printed form without resolution.
        return type.toString()
    }

    companion object {

        // args: source files to index, followed by the database path
        @JvmStatic
        fun main(args: Array<String>) {
            // With fewer than two arguments the process exits with status 1 before touching any
            // database.
            if (args.size < 2) {
                System.err.println("Invalid length of args")
                System.exit(1)
            }
            val database = IndexStore.openDatabase(args[args.size - 1], 512 * 1024 * 1024)
            // One parser and one JavaContext serve every file, and each parseFile call replaces
            // the parser's source, index and file.
            val parser = JavaParser(JavaContext())

            for (i in 0 until args.size - 1) {
                // Each class of each file is saved on its own; a file that can't be read throws
                // out of main and stops the run.
                for (cls in parser.parseFile(File(args[i])).getClasses()) {
                    IndexStore.saveClass(cls, database)
                }
            }
        }
    }
}
