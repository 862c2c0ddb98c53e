/*
 * Holds an answer string and a mutable list of students that starts empty.
 */
package com.obnerio.pick.model

class VoteResult (val answer: String) {

    val studentList = ArrayList<Student>()

}
