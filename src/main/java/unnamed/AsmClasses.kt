/*
 * The class-file reader and visitors that ClassParser uses are ASM's (org.ow2.asm:asm 9.x).
 */
package unnamed

typealias ClassReader = org.objectweb.asm.ClassReader
typealias ClassVisitor = org.objectweb.asm.ClassVisitor
typealias FieldVisitor = org.objectweb.asm.FieldVisitor
typealias MethodVisitor = org.objectweb.asm.MethodVisitor
typealias AnnotationVisitor = org.objectweb.asm.AnnotationVisitor
