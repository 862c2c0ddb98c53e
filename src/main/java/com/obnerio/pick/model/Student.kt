/*
 * Describes a student in a class, with an index, name, id, gender and optional image bytes.
 */
package com.obnerio.pick.model

class Student(
        val urid: String,
        var index: Int,
        var name: String,
        val classUrid: String,
        var id: String,
        var gender: Int) {

    var imageBytes: ByteArray? = null
}
