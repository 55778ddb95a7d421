/*
 * The legacy (Java 7) parser is javaparser 1.0.11 (package japa.parser, com.google.code.javaparser:javaparser):
 * the AST names this package uses join its classes here.
 */
package unnamed

/**
 * CompilationUnitParser and LegacyJavaParser are two names for the same parser class, so code
 * written against either one calls the same entry point.
 */
typealias CompilationUnitParser = japa.parser.JavaParser
typealias LegacyJavaParser = japa.parser.JavaParser

/**
 * AstNode and Node are one class, as are AstTypeParameter and TypeParameter below, so values move
 * between the paired names with no conversion.
 */
typealias AstNode = japa.parser.ast.Node
typealias Node = japa.parser.ast.Node
typealias CompilationUnit = japa.parser.ast.CompilationUnit
typealias ImportDeclaration = japa.parser.ast.ImportDeclaration
typealias PackageDeclaration = japa.parser.ast.PackageDeclaration
typealias AstTypeParameter = japa.parser.ast.TypeParameter
typealias TypeParameter = japa.parser.ast.TypeParameter

typealias AnnotationDeclaration = japa.parser.ast.body.AnnotationDeclaration
typealias AnnotationMemberDeclaration = japa.parser.ast.body.AnnotationMemberDeclaration
typealias BodyDeclaration = japa.parser.ast.body.BodyDeclaration
typealias ClassOrInterfaceDeclaration = japa.parser.ast.body.ClassOrInterfaceDeclaration
typealias ConstructorDeclaration = japa.parser.ast.body.ConstructorDeclaration
typealias EnumConstantDeclaration = japa.parser.ast.body.EnumConstantDeclaration
typealias EnumDeclaration = japa.parser.ast.body.EnumDeclaration
typealias FieldDeclaration = japa.parser.ast.body.FieldDeclaration
typealias MethodDeclaration = japa.parser.ast.body.MethodDeclaration
typealias Parameter = japa.parser.ast.body.Parameter

typealias ClassOrInterfaceType = japa.parser.ast.type.ClassOrInterfaceType
typealias ReferenceType = japa.parser.ast.type.ReferenceType
typealias Type = japa.parser.ast.type.Type
typealias VoidType = japa.parser.ast.type.VoidType
typealias AstWildcardType = japa.parser.ast.type.WildcardType

typealias AnnotationExpr = japa.parser.ast.expr.AnnotationExpr
typealias FieldAccessExpr = japa.parser.ast.expr.FieldAccessExpr
typealias Name = japa.parser.ast.expr.NameExpr
/**
 * QualifiedName and QualifiedNameExpr are the same type under two names.
 */
typealias QualifiedName = japa.parser.ast.expr.QualifiedNameExpr
typealias QualifiedNameExpr = japa.parser.ast.expr.QualifiedNameExpr
typealias VariableDeclarationExpr = japa.parser.ast.expr.VariableDeclarationExpr

// member names of the newer javaparser that the callers use, on the 1.0.11 classes (absent lists read as empty)
val japa.parser.ast.CompilationUnit.packageDeclaration: japa.parser.ast.PackageDeclaration? get() = `package`
/**
 * A missing extends or implements list reads as empty here, so "class A implements B" gives
 * extendedTypes [] and implementedTypes [B], and callers can loop without a null check.
 */
val japa.parser.ast.body.ClassOrInterfaceDeclaration.extendedTypes: List<japa.parser.ast.type.ClassOrInterfaceType> get() = extends ?: emptyList()
val japa.parser.ast.body.ClassOrInterfaceDeclaration.implementedTypes: List<japa.parser.ast.type.ClassOrInterfaceType> get() = implements ?: emptyList()
/**
 * The test is on the runtime class, so any comment that is not a LineComment gives false.
 */
val japa.parser.ast.comments.Comment.isLineComment: Boolean get() = this is japa.parser.ast.comments.LineComment
val japa.parser.ast.TypeParameter.bounds: List<japa.parser.ast.type.ClassOrInterfaceType> get() = typeBound ?: emptyList()
/**
 * A null childrenNodes reads as an empty list, so a recursive walk over childNodes simply stops at
 * that node.
 */
val japa.parser.ast.Node.childNodes: List<japa.parser.ast.Node> get() = childrenNodes ?: emptyList()
val japa.parser.ast.Node.begin: Int get() = beginLine
val japa.parser.ast.Node.end: Int get() = endLine
/**
 * Only the spelling differs: the newer isVarargs maps onto this class's isVarArgs.
 */
val japa.parser.ast.body.Parameter.isVarargs: Boolean get() = isVarArgs
