package com.evretor.lang.java.index

interface JavaType {
    fun getQualifiedName(): String
    fun getName(): String
}
