/*
 * Kinds of setting value; AUTO makes SettingObject infer the kind from the element's type.
 */
package com.evretor.settings

enum class SettingType {

    AUTO,
    BOOLEAN,

    INTEGER,
    DOUBLE,
    FLOAT,
    STRING,

    FILE,
    COLOR
}
