/*
 * Pairs a student with a submitted answer string and its date value.
 */
package com.obnerio.pick.model

class StudentCommitData(
        val student: Student,
        val answer: String,
        val date: Long)
