/*
 * Command-line tool that zips or unzips files through ZipExtractor. Help text and argument checks
 * run first, then the arguments are split into an option, input files and an output. Each error
 * path prints to stderr and exits with status 1.
 */
package com.evretor.filemanager.zip

import unnamed.ZipExtractor
import java.io.File
import java.io.FileOutputStream

object ZipTool {
    
    @JvmStatic
    fun main(args: Array<String>) {
        if(args.size == 0 || args[0] == "-help") {
            System.out.println("Zips files.\nUsage ziptool [option] [file]...")
            System.out.println("Where options is one of the following")
            System.out.println("-z [file]... [output file] Zip file(s) and store it at the specified output file")
            System.out.println("-u [file]... [dest] Unzip file(s) and store it at the specified destination.\nNote: The destination should be a directory.")
            System.exit(0)
        }
        
        if(args.size < 2) {
            System.err.println("ziptool needs at least 2 arguments.")
            System.exit(1)
        }
        
        var zip:Boolean = false
        if(args[0] == "-z") zip = true
        else if(args[0] == "-u") zip = false
        else {
            System.err.println("Unknown option")
            System.exit(1)
        }
        
        var files = mutableListOf<File>()
        // Only with more than three arguments is everything between the option and the last
        // argument an input: "-z a b out.zip" zips a and b, while "-z a out" zips only a into out.
        if(args.size > 3) {
            for (i in 1 until (args.size - 1)) {
            files.add(File(args[i]))
        }
        } else {
            files.add(File(args[1]))
        }
        
        var output:File
        // With two arguments the output is derived: "-z notes" writes notes.zip, "-u pack.zip"
        // extracts into pack, and a name without a dot exits.
        if(args.size > 2) output = File(args[args.size - 1])
        else {
            if(zip) output = File(args[1] + ".zip")
            else {
                if(!args[1].contains('.')) {
                    System.err.println("Error enter an output")
                    System.exit(1)
                }
                output = File(args[1].substring(0,(args[1].lastIndexOf('.'))))
            }
        }
        
        if(zip) ZipExtractor.zipToStream(files, FileOutputStream(output))
        else ZipExtractor.unzipAll(files, output)
        
    }
}
