/*
 * Contract for elements that hold a mutable list of generic type parameters.
 */
package com.evretor.lang.java.index

interface Parameterizable {
    var typeParameters: ArrayList<TypeParameter>
}
