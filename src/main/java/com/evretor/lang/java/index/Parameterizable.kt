package com.evretor.lang.java.index

interface Parameterizable
