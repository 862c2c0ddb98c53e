/*
 * Holds a class's identifier, editable name and student count.
 */
package com.obnerio.pick.model

class Class(
        val urid: String,
        var name: String,
        var studentCount: Int)
