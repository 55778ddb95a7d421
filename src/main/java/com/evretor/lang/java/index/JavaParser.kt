package com.evretor.lang.java.index

import android.annotation.TargetApi
import android.os.Build
import com.github.javaparser.ast.CompilationUnit
import com.github.javaparser.ast.Modifier as AstModifier
import com.github.javaparser.ast.NodeList
import com.github.javaparser.ast.body.AnnotationDeclaration
import com.github.javaparser.ast.body.AnnotationMemberDeclaration
import com.github.javaparser.ast.body.BodyDeclaration
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration
import com.github.javaparser.ast.body.ConstructorDeclaration
import com.github.javaparser.ast.body.EnumConstantDeclaration
import com.github.javaparser.ast.body.EnumDeclaration
import com.github.javaparser.ast.body.FieldDeclaration
import com.github.javaparser.ast.body.MethodDeclaration
import com.github.javaparser.ast.body.Parameter
import com.github.javaparser.ast.comments.LineComment
import com.github.javaparser.ast.type.Type
import com.github.javaparser.ast.type.TypeParameter as AstTypeParameter
import java.io.File
import java.lang.reflect.Modifier
import java.util.regex.Pattern
import unnamed.FileUtils
import unnamed.ImportResolver
import unnamed.IndexedClass
import unnamed.IndexedConstructor
import unnamed.IndexedField
import unnamed.JavaParameter
import unnamed.JavaSourceIndex
import unnamed.LazyClassNode
import unnamed.SourceTextUtils

/**
 * Reads a source file with javaparser 3 ([ErrorTolerantParser]) into a [JavaSourceIndex] of its
 * classes, as the legacy JavaParser does with the Java 7 parser.
 */
@TargetApi(Build.VERSION_CODES.N)
class JavaParser(private val context: JavaContext = JavaContext()) {

    private var source: String? = null
    private var index: JavaSourceIndex? = null
    private var file: File? = null

    fun parseFile(file: File): JavaSourceIndex {
        this.file = file
        val text = file.inputStream().use { input ->
            val out = java.io.ByteArrayOutputStream()
            FileUtils.copyStream(input, out)
            out.toString()
        }
        return parse(text)
    }

    fun parse(text: String): JavaSourceIndex {
        source = text
        index = JavaSourceIndex(context, text)
        val cu: CompilationUnit = ErrorTolerantParser.parseText(text)
                ?: throw IllegalArgumentException("The source can't be parsed")
        index!!.packageName = cu.packageDeclaration.map { it.nameAsString }.orElse("default")
        for (imp in cu.imports) {
            if (imp.isStatic) continue
            index!!.addImport(JavaImport(if (imp.isAsterisk) imp.nameAsString + ".*" else imp.nameAsString))
        }
        for (type in cu.types) {
            // a type declaration always yields a single class node
            index!!.addClass(convertMember(type)[0] as IndexedClass)
        }
        return index!!
    }

    private fun convertMember(member: BodyDeclaration<*>): List<JavaNode> {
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

        val comment = member.comment.orElse(null)
        if (comment != null && comment !is LineComment) {
            nodes.forEach {
                it.description = comment.content.trim()
            }
        }

        val deprecated = member.annotations
                .any { it.nameAsString == "Deprecated" }
        if (deprecated) {
            nodes.forEach {
                it.isDeprecated = true
            }
        }

        return nodes
    }

    private fun convertClass(cd: ClassOrInterfaceDeclaration): IndexedClass {
        val cls = IndexedClass(context)
        cls.sourceFile = file
        cls.name = cd.nameAsString
        cls.modifiers = modifiers(cd.modifiers)
        if (cd.isInterface) cls.modifiers = cls.modifiers or Modifier.INTERFACE
        cls.typeParameters = convertTypeParameters(cd.typeParameters)

        val superClasses = cd.extendedTypes
        for (i in 0 until superClasses.size) {
            val astType = superClasses[i]
            if (i == 0 && cls.isClass) {
                cls.setSuperClass(resolveClass(astType))
            } else {
                cls.addInterface(resolveClass(astType))
            }
        }

        for (astType in cd.implementedTypes) {
            cls.addInterface(resolveClass(astType))
        }

        for (member in cd.members) {
            cls.addChildren(convertMember(member))
        }

        index!!.putNode(cls, cd)
        return cls
    }

    private fun convertTypeParameters(list: List<AstTypeParameter>): ArrayList<TypeParameter> {
        val result = ArrayList<TypeParameter>()
        for (param in list) {
            val parameter = TypeParameter(context)
            parameter.name = param.nameAsString
            for (bound in param.typeBound) {
                parameter.addBound(resolveClass(bound))
            }
            result.add(parameter)
        }
        return result
    }

    private fun convertField(fd: FieldDeclaration): Collection<IndexedField> {
        val fields = ArrayList<IndexedField>(2)

        val modifiers = modifiers(fd.modifiers)
        for (variable in fd.variables) {
            val field = IndexedField(context)
            field.name = variable.nameAsString
            field.modifiers = modifiers
            field.type = resolveType(variable.type)
            fields.add(field)

            index!!.putNode(field, fd)
        }

        return fields
    }

    private fun convertConstructor(cd: ConstructorDeclaration): IndexedConstructor {
        val method = IndexedConstructor(context)
        method.modifiers = modifiers(cd.modifiers)
        method.typeParameters = convertTypeParameters(cd.typeParameters)
        method.parameters = convertParameters(cd.parameters)

        index!!.putNode(method, cd)
        return method
    }

    private fun convertMethod(md: MethodDeclaration): JavaMethod {
        val method = JavaMethod(context)
        method.name = md.nameAsString
        method.modifiers = modifiers(md.modifiers)
        method.typeParameters = convertTypeParameters(md.typeParameters)
        method.parameters = convertParameters(md.parameters)
        method.returnType = resolveType(md.type)

        index!!.putNode(method, md)
        return method
    }

    private fun convertParameters(list: List<Parameter>): ArrayList<JavaParameter> {
        val parameters = ArrayList<JavaParameter>()
        for (param in list) {
            val parameter = JavaParameter(context)
            parameter.name = param.nameAsString
            parameter.type = resolveType(param.type)
            parameter.isVarargs = param.isVarArgs
            parameters.add(parameter)
        }
        return parameters
    }

    private fun convertAnnotationType(ad: AnnotationDeclaration): IndexedClass {
        val cls = IndexedClass(context)
        cls.sourceFile = file
        cls.name = ad.nameAsString
        cls.modifiers = modifiers(ad.modifiers)
        cls.setSuperClass(LazyClassNode(context, "java.lang.annotation.Annotation"))

        for (member in ad.members) {
            cls.addChildren(convertMember(member))
        }

        index!!.putNode(cls, ad)
        return cls
    }

    private fun convertAnnotationMethod(amd: AnnotationMemberDeclaration): JavaMethod {
        val method = JavaMethod(context)
        method.name = amd.nameAsString
        method.returnType = resolveType(amd.type)
        method.modifiers = Modifier.PUBLIC

        index!!.putNode(method, amd)
        return method
    }

    private fun convertEnum(ed: EnumDeclaration): IndexedClass {
        val cls = IndexedClass(context)
        cls.sourceFile = file
        cls.setSuperClass(LazyClassNode(context, "java.lang.Enum"))
        cls.name = ed.nameAsString
        cls.modifiers = modifiers(ed.modifiers)

        for (astType in ed.implementedTypes) {
            cls.addInterface(resolveClass(astType))
        }

        for (ecd in ed.entries) {
            cls.addChild(convertEnumConstant(ecd))
        }

        for (member in ed.members) {
            cls.addChildren(convertMember(member))
        }

        index!!.putNode(cls, ed)
        return cls
    }

    private fun convertEnumConstant(ecd: EnumConstantDeclaration): IndexedField {
        val field = IndexedField(context)
        field.name = ecd.nameAsString

        val enumName = (ecd.parentNode.get() as EnumDeclaration).nameAsString
        field.type = LazyClassNode(context, resolveTypeName(enumName))
        field.modifiers = Modifier.PUBLIC or Modifier.STATIC

        index!!.putNode(field, ecd)
        return field
    }

    private fun modifiers(list: NodeList<AstModifier>): Int {
        var modifiers = 0
        for (modifier in list) {
            modifiers = modifiers or when (modifier.keyword) {
                AstModifier.Keyword.PUBLIC -> Modifier.PUBLIC
                AstModifier.Keyword.PROTECTED -> Modifier.PROTECTED
                AstModifier.Keyword.PRIVATE -> Modifier.PRIVATE
                AstModifier.Keyword.STATIC -> Modifier.STATIC
                AstModifier.Keyword.FINAL -> Modifier.FINAL
                AstModifier.Keyword.ABSTRACT -> Modifier.ABSTRACT
                AstModifier.Keyword.SYNCHRONIZED -> Modifier.SYNCHRONIZED
                AstModifier.Keyword.NATIVE -> Modifier.NATIVE
                AstModifier.Keyword.TRANSIENT -> Modifier.TRANSIENT
                AstModifier.Keyword.VOLATILE -> Modifier.VOLATILE
                AstModifier.Keyword.STRICTFP -> Modifier.STRICT
                else -> 0
            }
        }
        return modifiers
    }

    private fun resolveType(type: Type): JavaType {
        return context.resolveType(resolveTypeName(type.asString()))
    }

    private fun resolveClass(type: Type): IndexedClass {
        return resolveType(type) as IndexedClass
    }

    // Qualifies the class names in a type text: imports, java.lang, the same package, the file's own classes
    private fun resolveTypeName(typeName: String): String {
        var typeName = typeName.trim()
        if (JavaPrimitive.isPrimitiveName(typeName) || typeName == "?") {
            return typeName
        } else if (typeName.endsWith("[]")) {
            return resolveTypeName(typeName.substring(0, typeName.length - 2)) + "[]"
        } else if (typeName.startsWith("?")) {
            val matcher = Pattern.compile("\\? +(extends|super) +(.+)").matcher(typeName)
            return if (matcher.find()) "? " + matcher.group(1) + " " + resolveTypeName(matcher.group(2)) else "?"
        } else if (typeName.matches(".+<.*>".toRegex())) {
            val type = typeName.substring(0, typeName.indexOf('<'))
            val genericList = typeName.substring(typeName.indexOf('<') + 1, typeName.lastIndexOf('>')).trim()
            val arguments = if (genericList.isEmpty()) emptyList() else SourceTextUtils.splitIgnoring(genericList, " *, *", "<>").map { resolveTypeName(it) }
            return resolveTypeName(type) + "<" + arguments.joinToString(", ") + ">"
        }

        ImportResolver.resolveImport(context, source!!, typeName)?.let { return it }

        if (context.containsClass("java.lang.$typeName")) {
            return "java.lang.$typeName"
        }

        val file = file
        if (file != null && File(file.parent, "$typeName.java").exists()) {
            return index!!.packageName + '.' + typeName
        }

        // type declared inside this source file
        if (Pattern.compile("(class|interface|enum|@interface) +$typeName\\b").matcher(source!!).find()) {
            val firstClass = index!!.getFirstClass()
            typeName = if (firstClass != null) {
                firstClass.qualifiedName + '.' + typeName
            } else {
                index!!.packageName + '.' + typeName
            }
        }

        return typeName
    }
}
